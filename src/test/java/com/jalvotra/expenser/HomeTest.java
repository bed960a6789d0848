package com.jalvotra.expenser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;

import java.time.Duration;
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

	/** A device with its storage card in: pictures are downloaded to and taken into it. */
	@org.junit.Rule
	public org.junit.rules.TestName name = new org.junit.rules.TestName();

	@Before
	public void mountStorage() {
		System.out.println("== " + name.getMethodName());
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
	}

	/** Logs out as SettingsActivity does, so the next test starts signed out. */
	@After
	public void signOut() {
		if (Frame.getInstance().getAccountId() > 0) {
			Frame.getInstance().reset(true);
		}
	}

	/** Lets the sliding centre's scroll animation run to its end (the host draws no frames, so its computeScroll is called here). */
	static void slide(Activity home) {
		View door = home.findViewById(R.id.RelativeLayout_Home);
		door = ((android.view.ViewGroup) door).getChildAt(((android.view.ViewGroup) door).getChildCount() - 1);
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			door.computeScroll();
		}
	}

	/** The centre badge (the menu rows hold tv_count too). */
	static TextView centerBadge(Activity home) {
		return (TextView) ((View) home.findViewById(R.id.Button_Home_Menu).getParent()).findViewById(R.id.tv_count);
	}

	static void back(Activity home) {
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		slide(home);
	}

	static void clickMenuEntry(Activity home, int position) throws Exception {
		ListView menu = (ListView) home.findViewById(R.id.mainMenu);
		menu.performItemClick(menu.getChildAt(position), position, position);
		AppStart.settle();
		slide(home);
	}

	/** A finger pulling the view down from near its top and letting go. */
	static void pull(Activity home, View v) {
		long t = android.os.SystemClock.uptimeMillis();
		float y = 10;
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, y, 0));
		y += 60;
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
		for (int i = 0; i < 12; i++) {
			y += 40;
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40 + 20 * i, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400, android.view.MotionEvent.ACTION_UP, 100, y, 0));
	}

	/** A finger slowly dragging the content up by dy pixels (down if negative), in strokes of 300 px: too slow to fling. */
	static void drag(View v, int dy) {
		long t = android.os.SystemClock.uptimeMillis();
		for (int done = 0; done < Math.abs(dy); done += 300, t += 10000) {
			float y = dy > 0 ? 400 : 50;
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, y, 0));
			for (int i = 1; i <= 15; i++) {
				y += dy > 0 ? -20 : 20;
				v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 500 * i, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
			}
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 8000, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 8500, android.view.MotionEvent.ACTION_UP, 100, y, 0));
		}
	}

	/** A horizontal swipe by dx pixels over the view, in steps of 30 px every 10 ms. */
	static void swipe(View v, int dx) {
		long t = android.os.SystemClock.uptimeMillis();
		float x = dx > 0 ? 20 : 300;
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 200, 0));
		for (int i = 1; i <= Math.abs(dx) / 30; i++) {
			x += dx > 0 ? 30 : -30;
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i, android.view.MotionEvent.ACTION_MOVE, x, 200, 0));
		}
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * (Math.abs(dx) / 30) + 5,
				android.view.MotionEvent.ACTION_UP, x, 200, 0));
	}

	/** A short tap at (x, y) of the view. */
	static void tap(View v, float x, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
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

	@Test
	public void menuSignedInShowsUserAndBadgesAndEachEntryLeadsOn() throws Exception {
		Activity home = signedInHome();
		// the server greets a new account with a notification: the centre badge counts it
		assertEquals(View.VISIBLE, centerBadge(home).getVisibility());
		assertEquals("1", centerBadge(home).getText().toString());

		home.findViewById(R.id.Button_Home_Menu).performClick();
		slide(home);
		AppStart.settle();
		assertEquals(View.VISIBLE, home.findViewById(R.id.LinearLayout_Menu).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.layoutLogin).getVisibility());
		assertTrue(((TextView) home.findViewById(R.id.tvNickname)).getText().toString().startsWith("微博用户"));
		// back closes the menu
		back(home);
		assertEquals(View.GONE, home.findViewById(R.id.LinearLayout_Menu).getVisibility());

		// opened again, the menu asks for the counters: the information centre's row shows the badge
		home.findViewById(R.id.Button_Home_Menu).performClick();
		slide(home);
		AppStart.settle();
		ListView menu = (ListView) home.findViewById(R.id.mainMenu);
		assertEquals(6, menu.getChildCount());
		View infoRow = menu.getChildAt(3);
		assertEquals("消息中心", ((TextView) infoRow.findViewById(R.id.item_title)).getText().toString());
		assertEquals(View.VISIBLE, infoRow.findViewById(R.id.count_layout).getVisibility());
		assertEquals("1", ((TextView) infoRow.findViewById(R.id.tv_count)).getText().toString());

		// information centre: opens it and clears the centre badge
		clickMenuEntry(home, 3);
		assertEquals(InformationCenterActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.GONE, centerBadge(home).getVisibility());
		// settings
		clickMenuEntry(home, 4);
		assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// own zone from the header
		home.findViewById(R.id.titel_bar).performClick();
		Intent zone = shadowOf(home).getNextStartedActivity();
		assertEquals(UserZoneActivity.class.getName(), zone.getComponent().getClassName());
		assertEquals(Frame.getInstance().getAccountId(), zone.getLongExtra("user_id", 0));
		// software page
		home.findViewById(R.id.soft_layout).performClick();
		assertEquals(SoftIntroduceActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// hot share: the topic list with the hot tab checked, back at the centre
		clickMenuEntry(home, 1);
		assertNotNull(home.findViewById(R.id.list_topics));
		assertTrue(((RadioButton) home.findViewById(R.id.rb_hot)).isChecked());
		home.findViewById(R.id.Button_Home_Menu).performClick();
		slide(home);
		AppStart.settle();
		// home page: the attention feed again
		clickMenuEntry(home, 0);
		assertNotNull(home.findViewById(R.id.myExpenser));
		assertTrue(((RadioButton) home.findViewById(R.id.rb_attention)).isChecked());
		assertEquals(View.GONE, home.findViewById(R.id.LinearLayout_Menu).getVisibility());

		// update: the server holds a newer version, offered in a dialog
		home.findViewById(R.id.Button_Home_Menu).performClick();
		slide(home);
		AppStart.settle();
		clickMenuEntry(home, 5);
		AppStart.settle();
		assertNotNull(ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void menuSignedOutOffersLogin() throws Exception {
		Activity home = AppStart.launch();
		home.findViewById(R.id.Button_Home_Menu).performClick();
		slide(home);
		assertEquals(View.VISIBLE, home.findViewById(R.id.LinearLayout_Menu).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.layoutLogin).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.titel_bar).getVisibility());
		home.findViewById(R.id.btnLogin).performClick();
		Intent login = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
	}

	@Test
	public void newestSharingsWaterfallPagesRefreshesAndOpensDetail() throws Exception {
		Activity home = signedInHome();
		for (int i = 1; i <= 11; i++) {
			assertTrue(post("分享" + i, i == 11 ? "http://www.site.example/img/topic1.png" : null));
		}
		home.findViewById(R.id.Button_Home_Menu).performClick();
		slide(home);
		ListView menu = (ListView) home.findViewById(R.id.mainMenu);
		menu.performItemClick(menu.getChildAt(2), 2, 2);
		// the frame after the click lays the new panel out, then the first page arrives
		shadowOf(Looper.getMainLooper()).idle();
		AppStart.settle();
		slide(home);
		assertEquals("最新分享", ((TextView) home.findViewById(R.id.homelogintextview)).getText().toString());
		assertEquals(View.GONE, home.findViewById(R.id.login_title).getVisibility());
		com.jalvotra.expenser.widget.WaterfallView fall = (com.jalvotra.expenser.widget.WaterfallView) home
				.findViewById(R.id.waterfall);
		// the first page of 10; scrolled down to the last two screens, the next page comes
		assertEquals(10, fall.getDataSize());
		drag(fall, 1500);
		AppStart.settle();
		assertEquals(11, fall.getDataSize());
		drag(fall, -3000);

		// a card opens the sharing's detail: the newest, with the picture, comes first
		assertEquals(null, shadowOf(home).getNextStartedActivity());
		tap(fall, 20, 30);
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(SharingDetailActivity.class.getName(), detail.getComponent().getClassName());
		Sharing s = detail.getParcelableExtra("sharing");
		assertEquals("分享11", s.getContent());
		assertEquals("http://www.site.example/img/topic1.png", s.getSharingImages().get(0).getUrl());
		assertEquals("hot", detail.getStringExtra("fromWhere"));

		// pulled down, the waterfall reloads and shows the newer sharing
		assertTrue(post("分享12", null));
		pull(home, home.findViewById(R.id.Refresh_Waterfall));
		AppStart.settle();
		slide(home);
		// the first page again, now starting with the newer one
		assertEquals(10, fall.getDataSize());
		tap(fall, 20, 30);
		assertEquals("分享12", ((Sharing) shadowOf(home).getNextStartedActivity().getParcelableExtra("sharing")).getContent());
		// the second card, atop the other column, tells the detail its position, which its result comes back with
		tap(fall, fall.getWidth() - 20, 30);
		detail = shadowOf(home).getNextStartedActivity();
		assertEquals("分享11", ((Sharing) detail.getParcelableExtra("sharing")).getContent());
		assertEquals(1, detail.getIntExtra("extra_position", -1));
	}

	/** Follows a user through the app's own request 7, as a user zone or a result row does. */
	static void follow(long userId) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		TaskFactory tf = TaskFactory.getInstance();
		tf.createFollowTask(userId, true, new ITaskCallback() {
			public void onStart(Task task) {
			}

			public boolean onFinish(Task task, Response res) {
				assertTrue(res.isSucceeded());
				done.countDown();
				return true;
			}
		});
		tf.run();
		done.await(20, TimeUnit.SECONDS);
	}

	@Test
	public void friendPanelListsFollowsAndFansWithCountersAndSearchEntry() throws Exception {
		long friend = AppStart.signIn();
		assertTrue(post("朋友的分享", null));
		AppStart.signIn();
		follow(friend);
		Activity home = AppStart.launch();
		// the followed user's sharing is in the attention feed
		assertEquals("朋友的分享", rowText((ListView) home.findViewById(R.id.myExpenser), 0, R.id.sharingContent));

		home.findViewById(R.id.Button_Home_Search_Friend).performClick();
		slide(home);
		AppStart.settle();
		assertEquals(View.VISIBLE, home.findViewById(R.id.LinearLayout_Friend).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.LinearLayout_Menu).getVisibility());
		ListView follows = (ListView) home.findViewById(R.id.AutoRefreshListView_Friend);
		// one follow besides the footer
		assertEquals(2, follows.getAdapter().getCount());
		assertTrue(rowText(follows, 0, R.id.TextView_Name).startsWith("微博用户"));
		assertEquals("关注(1)", ((TextView) home.findViewById(R.id.rb_follows)).getText().toString());
		assertEquals("粉丝(0)", ((TextView) home.findViewById(R.id.rb_fans)).getText().toString());
		// a row opens that user's zone
		follows.performItemClick(follows.getChildAt(0), 0, follows.getItemIdAtPosition(0));
		assertEquals(friend, shadowOf(home).getNextStartedActivity().getLongExtra("user_id", 0));

		// fans: none yet, the hint says so
		home.findViewById(R.id.rb_fans).performClick();
		AppStart.settle();
		TextView hint = (TextView) home.findViewById(R.id.LinearLayout_Friend).findViewById(R.id.view_hint);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals("还没有粉丝", hint.getText().toString());

		// the search entry opens the nickname search
		home.findViewById(R.id.RelativeLayout_Search_Title).performClick();
		Intent search = shadowOf(home).getNextStartedActivity();
		assertEquals(SearchFriendsResultActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(4, search.getIntExtra("result_type", 0));

		// back closes the panel
		back(home);
		assertEquals(View.GONE, home.findViewById(R.id.LinearLayout_Friend).getVisibility());
	}

	/** The gallery's stand-in: one picture, its file path in column 1 as in MediaStore's images table. */
	public static class Gallery extends android.content.ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) {
			android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] { "_id", "_data" });
			c.addRow(new Object[] { 7, "/sdcard/DCIM/photo7.jpg" });
			return c;
		}

		public String getType(android.net.Uri uri) {
			return "image/jpeg";
		}

		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) {
			return null;
		}

		public int delete(android.net.Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** The media scanner's stand-in: Android hands a camera's file:// output to it before starting the camera. */
	public static class Media extends Gallery {
		static String sScanned;

		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			sScanned = arg;
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, android.net.Uri.parse("content://media/external/images/media/1"));
			return out;
		}
	}

	@Test
	public void newSharingFromCameraOrGalleryOpensCreateSharingWithThePicture() throws Exception {
		Activity home = signedInHome();
		org.robolectric.Robolectric.setupContentProvider(Media.class, "media");
		// camera: the picture is written where the app asked, then CreateSharing gets that path
		home.findViewById(R.id.Button_Create_Sharing).performClick();
		org.robolectric.shadows.ShadowAlertDialog dialog = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("拍照", dialog.getItems()[0].toString());
		dialog.clickOnItem(0);
		Intent camera = shadowOf(home).getNextStartedActivity();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertNotNull(camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
		shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
		Intent create = shadowOf(home).getNextStartedActivity();
		assertEquals(CreateSharing.class.getName(), create.getComponent().getClassName());
		String path = create.getStringExtra("initImage");
		assertTrue(path.startsWith(com.jalvotra.expenser.frame.data.MultimediaFile.FILE_PATH + "/") && path.endsWith(".jpg"));

		// gallery: the picked picture's path
		org.robolectric.Robolectric.setupContentProvider(Gallery.class, "gallery");
		home.findViewById(R.id.Button_Create_Sharing).performClick();
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.parse("content://gallery/images/7")));
		create = shadowOf(home).getNextStartedActivity();
		assertEquals(CreateSharing.class.getName(), create.getComponent().getClassName());
		assertEquals("/sdcard/DCIM/photo7.jpg", create.getStringExtra("initImage"));

		// a cancelled pick opens nothing
		home.findViewById(R.id.Button_Create_Sharing).performClick();
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void launcherShortcutReturnsIntentNameAndIcon() throws Exception {
		Intent ask = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		// the launcher finds the home screen among the shortcut makers
		android.content.pm.ResolveInfo ri = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(ask, 0);
		assertEquals(HomeActivity.class.getName(), ri.activityInfo.name);
		ask.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		AppStart.startServer();
		Activity home = org.robolectric.Robolectric.buildActivity(HomeActivity.class, ask).setup().get();
		assertTrue(home.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
		Intent result = shadowOf(home).getResultIntent();
		assertEquals("Expenser", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent open = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals(home.getResources().getResourceName(R.drawable.ic_launcher), icon.resourceName);
	}

	@Test
	public void backAtTheCentreWarnsThenExits() throws Exception {
		Activity home = AppStart.launch();
		back(home);
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		// a second back within two seconds ends the process (kept from ending the test JVM here)
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		String exit = null;
		try {
			back(home);
		} catch (SecurityException e) {
			exit = e.getMessage();
		} finally {
			System.setSecurityManager(before);
		}
		assertEquals("exit 0", exit);
	}

	@Test
	public void attentionFeedPagesAtTheEndRefreshesOnPullAndTakesDetailEdits() throws Exception {
		String[] contents = new String[12];
		for (int i = 0; i < 12; i++) {
			contents[i] = "分享" + (i + 1);
		}
		Activity home = signedInHome(contents);
		ListView list = (ListView) home.findViewById(R.id.myExpenser);
		// the first page of 10 leaves the list's end on screen (the host's rows are short), so the next
		// page comes at once: all 12 plus the footer
		assertEquals(13, list.getAdapter().getCount());
		assertEquals("分享1", rowText(list, 11, R.id.sharingContent));
		// past the end nothing more comes
		list.setSelection(0);
		AppStart.settle();
		list.setSelection(12);
		AppStart.settle();
		assertEquals(13, list.getAdapter().getCount());

		// an edited sharing back from its detail replaces its row; a position out of range is ignored
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		Intent detail = shadowOf(home).getNextStartedActivity();
		Sharing s = detail.getParcelableExtra("sharing");
		s.setContent("改过的分享");
		shadowOf(home).receiveResult(detail, Activity.RESULT_OK, new Intent().putExtra("sharing", s).putExtra("extra_position", 2));
		list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
		detail = shadowOf(home).getNextStartedActivity();
		shadowOf(home).receiveResult(detail, Activity.RESULT_OK, new Intent().putExtra("sharing", s).putExtra("extra_position", 40));
		AppStart.settle();
		assertEquals(13, list.getAdapter().getCount());
		assertEquals("改过的分享", rowText(list, 2, R.id.sharingContent));

		// pulled down at the top, the feed starts again from the newest
		assertTrue(post("分享13", null));
		list.setSelection(0);
		AppStart.settle();
		pull(home, home.findViewById(R.id.pullFrame));
		AppStart.settle();
		assertEquals("分享13", rowText(list, 0, R.id.sharingContent));
		// the first page replaces the list
		assertEquals(11, list.getAdapter().getCount());
	}

	@Test
	public void swipeOpensTheMenuAndSignedOutNoFlingReachesTheFriendSide() throws Exception {
		Activity home = AppStart.launch();
		View door = ((android.view.ViewGroup) home.findViewById(R.id.RelativeLayout_Home)).getChildAt(1);
		// signed out there is no friend panel and no way to create a sharing
		assertEquals(null, home.findViewById(R.id.LinearLayout_Friend));
		assertEquals(View.GONE, home.findViewById(R.id.Button_Create_Sharing).getVisibility());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.Button_Home_Search_Friend).getVisibility());
		// a fling to the left stays at the centre
		swipe(door, -240);
		slide(home);
		assertEquals(2, ((com.jalvotra.expenser.widget.SlidingDoorLayout) door).getCurrentPosition());
		assertEquals(0, door.getScrollX());
		// then the menu button still opens the menu
		home.findViewById(R.id.Button_Home_Menu).performClick();
		slide(home);
		assertTrue(door.getScrollX() < 0);
		back(home);
		assertEquals(0, door.getScrollX());
		// a swipe to the right opens the menu
		swipe(door, 240);
		slide(home);
		assertTrue(door.getScrollX() < 0);
		assertEquals(View.VISIBLE, home.findViewById(R.id.LinearLayout_Menu).getVisibility());
	}

	@Test
	public void hotTopicsSignedOutRefreshOnPull() throws Exception {
		Activity home = AppStart.launch();
		ListView topics = (ListView) home.findViewById(R.id.list_topics);
		int shown = topics.getAdapter().getCount();
		assertTrue(shown > 1);
		String first = rowText(topics, 0, R.id.tv_topicName);
		// back at the top of the list, pulled down
		topics.setSelection(0);
		AppStart.settle();
		pull(home, home.findViewById(R.id.refresh_topic));
		assertEquals("正在刷新…", ((TextView) home.findViewById(R.id.refresh_topic).findViewById(R.id.TextView_Msg)).getText().toString());
		AppStart.settle();
		assertEquals(shown, topics.getAdapter().getCount());
		assertEquals(first, rowText(topics, 0, R.id.tv_topicName));
		assertEquals("下拉刷新", ((TextView) home.findViewById(R.id.refresh_topic).findViewById(R.id.TextView_Msg)).getText().toString());

		// a refresh that fails keeps the shown topics, through the next layout
		serverDown(() -> pull(home, home.findViewById(R.id.refresh_topic)));
		topics.requestLayout();
		AppStart.settle();
		assertEquals(shown, topics.getAdapter().getCount());
		assertEquals(first, rowText(topics, 0, R.id.tv_topicName));
	}

	interface Step {
		void run() throws Exception;
	}

	/** Runs the step, and lets its requests finish, with the stand-in server out of reach: the proxy points at a closed port. */
	static void serverDown(Step step) throws Exception {
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			step.run();
			AppStart.settle();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}
}
