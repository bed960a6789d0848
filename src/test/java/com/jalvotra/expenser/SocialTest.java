package com.jalvotra.expenser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.jalvotra.expenser.frame.data.Comment;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * People and messages: user zone, follow, follows and fans, people search, information center, tell friends.
 * The signed-in home screen (friend panel, menu) is another area's, so the app is launched signed out, then the
 * accounts sign in through the app's request 2 and the screens open with the Intents the home screen builds.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	@Test
	public void userZoneShowsProfileCountsAndTabsAndFollows() throws Exception {
		Activity home = AppStart.launch();
		long a = AppStart.signIn();
		Sharing s = post("A的第一条分享");
		comment(s, "A自己的评论");
		call(cb -> TaskFactory.getInstance().createSetMoodTask(s, 1, cb));
		AppStart.signIn();

		// a row's avatar (SharingDetailAdapter) or a relation row opens the zone with user_id
		Activity zone = open(home, new Intent(home, UserZoneActivity.class).putExtra("user_id", a));
		assertEquals("微博用户", text(zone, R.id.TextView_NickName).substring(0, 4));
		assertEquals("1", text(zone, R.id.sharing_count));
		assertEquals("1", text(zone, R.id.comment_count));
		assertEquals("1", text(zone, R.id.like_count));
		assertEquals("(0)", text(zone, R.id.TextView_Fans));
		ListView list = (ListView) zone.findViewById(R.id.AutoRefreshListView_User_Zone);
		assertEquals("A的第一条分享", rowText(list, R.id.sharingContent));

		// comments tab, then liked sharings
		zone.findViewById(R.id.CB_Comment_Count).performClick();
		AppStart.settle();
		assertEquals("A自己的评论", rowText(list, R.id.sharingContent));
		zone.findViewById(R.id.CB_Like_Count).performClick();
		AppStart.settle();
		assertEquals("A的第一条分享", rowText(list, R.id.sharingContent));

		// follow, then unfollow
		TextView btnOK = (TextView) zone.findViewById(R.id.btnOK);
		assertEquals(zone.getString(R.string.search_friend_result_follows), btnOK.getText().toString());
		btnOK.performClick();
		AppStart.settle();
		assertEquals(zone.getString(R.string.search_friend_unfollows), btnOK.getText().toString());
		assertEquals(1, fansOf(a));
		btnOK.performClick();
		AppStart.settle();
		assertEquals(zone.getString(R.string.search_friend_result_follows), btnOK.getText().toString());
		assertEquals(0, fansOf(a));
	}

	// ------------------------------------------------------------------ helpers

	/** Runs one of the app's requests as the signed-in account and waits for it. */
	static Response call(Consumer<ITaskCallback> make) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		final Response[] out = new Response[1];
		make.accept(new ITaskCallback() {
			public void onStart(Task task) {
			}

			public boolean onFinish(Task task, Response res) {
				out[0] = res;
				done.countDown();
				return true;
			}
		});
		TaskFactory.getInstance().run();
		done.await(20, TimeUnit.SECONDS);
		assertTrue(out[0].note, out[0].isSucceeded());
		return out[0];
	}

	/** Posts a sharing with text only (request 14) and returns it as the server lists it. */
	static Sharing post(String text) throws InterruptedException {
		Sharing s = new Sharing();
		s.setContent(text);
		call(cb -> TaskFactory.getInstance().createPublishSharingTask(s, cb));
		ArrayList<Sharing> mine = new ArrayList<Sharing>();
		long me = com.jalvotra.expenser.frame.Frame.getInstance().getAccountId();
		call(cb -> TaskFactory.getInstance().createGetSharingTask(new PageInfo(1, 1), me, mine, cb));
		return mine.get(0);
	}

	static void comment(Sharing s, String text) throws InterruptedException {
		Comment c = new Comment();
		c.setSharing(s);
		c.setContent(text);
		call(cb -> TaskFactory.getInstance().createCommentTask(c, cb));
	}

	static int fansOf(long userId) throws InterruptedException {
		com.jalvotra.expenser.frame.data.UserStatistics st = new com.jalvotra.expenser.frame.data.UserStatistics();
		call(cb -> TaskFactory.getInstance().createGetUserStatistics(userId, st, cb));
		return st.getFansCount();
	}

	static Activity open(Activity from, Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		AppStart.settle();
		return activity;
	}

	/** The activity the given one started last, opened with that Intent. */
	static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return open(from, intent);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of the view with the given id in the list's first data row (after any headers). */
	static String rowText(ListView list, int id) {
		int first = list.getHeaderViewsCount();
		View row = list.getAdapter().getView(first, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
