/*
 * Tests the app's task layer end to end. Each test first asserts that sign-in returns a positive
 * account id, then queues tasks on the shared TaskFactory singleton. An Answer callback is
 * attached to each task and blocks the test until the response arrives. Answer pairs a one-shot
 * latch with the response it receives, and get() drains the factory's queue before waiting up to
 * 20 s. Tasks put their results into the lists and PageInfo objects the test passes in, so the
 * assertions read those objects after get() returns.
 */
package com.jalvotra.expenser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The app's own tasks (TaskFactory, HttpTask, TranEncoder) against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	private TaskFactory tf;

	@Before
	public void signIn() throws Exception {
		assertTrue(AppStart.signIn() > 0);
		// All tasks go through this one factory instance, and Answer.get() drains its queue.
		tf = TaskFactory.getInstance();
	}

	/** The callback of one task: get() runs the queue and waits for the answer. */
	static class Answer implements ITaskCallback {
		private final CountDownLatch mDone = new CountDownLatch(1);
		private Response mRes;

		public void onStart(Task task) {
		}

		public boolean onFinish(Task task, Response res) {
			mRes = res;
			mDone.countDown();
			return true;
		}

		Response get() throws InterruptedException {
			TaskFactory.getInstance().run();
			// A task that never calls onFinish makes this assertion fail after 20 s, so the test
			// does not hang.
			assertTrue(mDone.await(20, TimeUnit.SECONDS));
			return mRes;
		}
	}

	private void publish(String text) throws InterruptedException {
		Sharing sharing = new Sharing();
		sharing.setContent(text);
		Answer a = new Answer();
		tf.createPublishSharingTask(sharing, a);
		assertTrue(a.get().isSucceeded());
	}

	@Test
	public void postedSharingsComeBackPagedInTheFeed() throws Exception {
		publish("一");
		publish("二");
		publish("三");
		// The first argument acts as a 1-based start position, which the second query below bears
		// out.
		PageInfo page = new PageInfo(1, 2);
		ArrayList<Sharing> feed = new ArrayList<Sharing>();
		Answer a = new Answer();
		tf.createGetSharingTask(page, feed, a);
		assertTrue(a.get().isSucceeded());
		assertEquals(2, feed.size());
		// The task updates the PageInfo it was given with the server's total, here the three
		// sharings just published.
		assertEquals(3, page.getTotalSize());

		// Starting at item 3 with room for 2, only one of the three sharings remains.
		PageInfo next = new PageInfo(3, 2);
		ArrayList<Sharing> rest = new ArrayList<Sharing>();
		a = new Answer();
		tf.createGetSharingTask(next, rest, a);
		// Only the number of rows is checked here, not whether the request succeeded.
		a.get();
		assertEquals(1, rest.size());
	}

	@Test
	public void wrongPasswordAndUnknownSharingAreRefused() throws Exception {
		Sharing missing = new Sharing();
		Answer a = new Answer();
		tf.createGetSharingByIdTask("no-such-sharing", missing, a);
		Response res = a.get();
		assertFalse(res.isSucceeded());
		// When a request fails, result carries a positive code.
		assertTrue(res.result > 0);

		// Changes the password held in the shared Frame, so the next task runs with a wrong
		// credential and fails with a non-empty note.
		Frame.getInstance().setAccountPWD("wrong");
		a = new Answer();
		tf.createFeedbackTask("好用", a);
		res = a.get();
		assertFalse(res.isSucceeded());
		assertTrue(res.note.length() > 0);
	}
}
