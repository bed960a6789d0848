package com.jalvotra.expenser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.data.Topic;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Topics, sharing search and medals (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class TopicsMedalsTest {

	@Test
	public void hotTopicOnHomeOpensItsPageWithItsSharingsPagedAndItsStoresMap() throws Exception {
		Activity home = AppStart.launch();
		ListView topics = (ListView) home.findViewById(R.id.list_topics);
		Topic topic = (Topic) topics.getAdapter().getItem(0);
		// sharings that name the topic belong to it (the server's rule), posted by a signed-in user
		AppStart.signIn();
		for (int i = 1; i <= 12; i++) {
			publish("第" + i + "条 " + topic.getName());
		}

		topics.performItemClick(topics.getChildAt(0), 0, 0);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(DetailTopicActivity.class.getName(), intent.getComponent().getClassName());
		DetailTopicActivity page = Robolectric.buildActivity(DetailTopicActivity.class, intent).setup().get();
		AppStart.settle();
		assertEquals(topic.getName(), ((TextView) page.findViewById(R.id.title)).getText().toString());
		ListView list = (ListView) page.findViewById(R.id.AutoRefreshListView_Topic_Sharing);
		// the map header, the first page of 10 (newest first) and the footer
		assertEquals(12, list.getAdapter().getCount());
		assertEquals("第12条 " + topic.getName(), ((Sharing) list.getAdapter().getItem(1)).getContent());
		// the store grid under the map: "A: <store>"
		TextView store = (TextView) ((ViewGroup) ((ViewGroup) page.findViewById(R.id.storeTargetLocations)).getChildAt(0)).getChildAt(0);
		assertTrue(store.getText().toString().startsWith("A: "));
		assertTrue(store.getWidth() > 0);

		// scrolling to the end loads the next page
		list.setSelection(list.getAdapter().getCount() - 1);
		AppStart.settle();
		assertEquals(14, list.getAdapter().getCount());
		assertEquals("第1条 " + topic.getName(), ((Sharing) list.getAdapter().getItem(12)).getContent());

		// a sharing opens its detail
		list.performItemClick(null, 3, 0);
		Intent detail = shadowOf(page).getNextStartedActivity();
		assertEquals(SharingDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("第10条 " + topic.getName(), ((Sharing) detail.getParcelableExtra("sharing")).getContent());

		// the map opens the stores' map, where a pin shows the store's name
		MapView map = (MapView) page.findViewById(R.id.bmapsView);
		assertTrue(map.performClick());
		Intent mapIntent = shadowOf(page).getNextStartedActivity();
		assertEquals(TopicMapActivity.class.getName(), mapIntent.getComponent().getClassName());
		TopicMapActivity mapPage = Robolectric.buildActivity(TopicMapActivity.class, mapIntent).setup().get();
		AppStart.settle();
		MapView big = (MapView) mapPage.findViewById(R.id.bmapsView);
		draw(mapPage);
		GeoPoint pin = mapIntent.getParcelableExtra(TopicMapActivity.POINT_CENTER);
		android.graphics.Point px = big.getProjection().toPixels(pin, null);
		tap(big, px.x, px.y - 10);
		TextView bubble = (TextView) mapPage.findViewById(R.id.map_bubbleTitle);
		assertTrue(bubble.isShown());
		assertEquals(store.getText().toString().substring(3), bubble.getText().toString());
		mapPage.findViewById(R.id.closeBtn).performClick();
		assertTrue(mapPage.isFinishing());
	}

	/** Posts a sharing through the app's own request 14, as the signed-in user. */
	static void publish(String content) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final Response[] out = new Response[1];
		Sharing s = new Sharing();
		s.setContent(content);
		s.setCity("杭州市");
		TaskFactory tf = TaskFactory.getInstance();
		tf.createPublishSharingTask(s, new ITaskCallback() {
			public void onStart(Task task) {
			}

			public boolean onFinish(Task task, Response res) {
				out[0] = res;
				done.countDown();
				return true;
			}
		});
		tf.run();
		done.await(20, TimeUnit.SECONDS);
		assertTrue(out[0].isSucceeded());
	}

	static void draw(Activity a) {
		View root = a.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static void tap(View v, float x, float y) throws Exception {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppStart.settle();
	}
}
