package com.jalvotra.expenser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The home screen: feeds, topics, tabs, waterfall, side menu, friend panel, new sharing, shortcut, back. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** Posts a sharing through the app's own request 14, as CreateSharing does; true if the server took it. */
	static boolean post(String content, String image) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		final boolean[] ok = new boolean[1];
		Sharing s = new Sharing();
		s.setContent(content);
		s.setCity(MyApp.s_city);
		if (image != null) {
			s.setImage(image);
			s.setImageRatio(0.75);
		}
		TaskFactory tf = TaskFactory.getInstance();
		tf.createPublishSharingTask(s, new ITaskCallback() {
			public void onStart(Task task) {
			}

			public boolean onFinish(Task task, Response res) {
				ok[0] = res.isSucceeded();
				done.countDown();
				return true;
			}
		});
		tf.run();
		done.await(20, TimeUnit.SECONDS);
		return ok[0];
	}

	/** Signs in, posts the given sharings, launches the app; returns the home screen. */
	static Activity signedInHome(String... contents) throws Exception {
		AppStart.signIn();
		for (String c : contents) {
			assertTrue(post(c, null));
		}
		return AppStart.launch();
	}

	static String rowText(ListView list, int pos, int id) {
		View row = list.getAdapter().getView(pos, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void attentionFeedShowsOwnSharingsAndDetailResultRemovesRow() throws Exception {
		Activity home = signedInHome("第一条分享", "第二条分享");
		assertEquals(HomeActivity.class, home.getClass());
		assertEquals(View.VISIBLE, home.findViewById(R.id.login_title).getVisibility());
		assertTrue(((RadioButton) home.findViewById(R.id.rb_attention)).isChecked());
		ListView list = (ListView) home.findViewById(R.id.myExpenser);
		// two sharings besides the footer, newest first
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("第二条分享", rowText(list, 0, R.id.sharingContent));
		assertEquals(View.GONE, home.findViewById(R.id.RelativeLayout_Panel_Center).findViewById(R.id.view_hint).getVisibility());

		// a row opens the sharing's detail
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(SharingDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("extra_position", -1));
		Sharing s = detail.getParcelableExtra("sharing");
		assertEquals("第一条分享", s.getContent());

		// the detail comes back with the sharing deleted: the row goes away
		s.setDelete(true);
		Intent back = new Intent().putExtra("sharing", s).putExtra("extra_position", 1);
		shadowOf(home).receiveResult(detail, Activity.RESULT_OK, back);
		AppStart.settle();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("第二条分享", rowText(list, 0, R.id.sharingContent));
	}

	@Test
	public void tabsSwitchBetweenAttentionAndHotTopics() throws Exception {
		Activity home = signedInHome();
		// no sharings yet: the hint shows instead of the list
		View center = home.findViewById(R.id.RelativeLayout_Panel_Center);
		assertEquals(View.VISIBLE, center.findViewById(R.id.view_hint).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.myExpenser).getVisibility());

		home.findViewById(R.id.rb_hot).performClick();
		AppStart.settle();
		assertFalse(((RadioButton) home.findViewById(R.id.rb_attention)).isChecked());
		ListView topics = (ListView) home.findViewById(R.id.list_topics);
		assertNotNull(topics);
		assertTrue(topics.getAdapter().getCount() > 1);
		assertEquals(null, home.findViewById(R.id.myExpenser));

		// a topic row opens the topic's page
		topics.performItemClick(topics.getChildAt(0), 0, 0);
		Intent topic = shadowOf(home).getNextStartedActivity();
		assertEquals(DetailTopicActivity.class.getName(), topic.getComponent().getClassName());
		assertNotNull(topic.getStringExtra("topic_id"));
		assertEquals(rowText(topics, 0, R.id.tv_topicName), topic.getStringExtra("topic_name"));

		home.findViewById(R.id.rb_attention).performClick();
		AppStart.settle();
		assertFalse(((RadioButton) home.findViewById(R.id.rb_hot)).isChecked());
		assertEquals(null, home.findViewById(R.id.list_topics));
		assertNotNull(home.findViewById(R.id.myExpenser));
	}
}
