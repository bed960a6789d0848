/*
 * Robolectric tests that drive the account and settings screens end to end and then check the
 * server's copy of the data. Each test launches home with AppStart.launch and moves on by opening
 * the intent the previous screen started (open). After a click that starts background work it
 * calls AppStart.settle. Static app state in Frame, MyApp and WeiboCenter is reset before each
 * test, and Frame.exit runs after it. Helpers sign in and reach Settings, finish a weibo authorize
 * page by following its HTTP 302 by hand, and run the app's own TaskFactory tasks, waiting on a
 * CountDownLatch.
 */
package com.jalvotra.expenser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.Register;
import com.jalvotra.expenser.frame.UserProfile;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.frame.data.UserExt;
import com.jalvotra.expenser.frame.multimedia.ImageUtil;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.frame.weibo.WeiboCenter;
import com.jalvotra.expenser.manager.HomeMenuManager;
import com.jalvotra.expenser.util.HelpUtil;

import java.lang.reflect.Field;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.TimeUnit;

/** Account and settings: sign in, the profile wizard, personal info, weibo binding, city, log out, about, feedback, update. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/** Frame, MyApp and WeiboCenter keep static state from the previous test in this JVM: start signed out, on this test's files. */
	@Before
	public void signedOut() {
		// Ends whatever the previous test left running before the static fields below are cleared,
		// so the reset does not race with live threads.
		Frame.exit();
		// Clears the MyApp statics these tests depend on; s_city is the value the city test later
		// checks after a pick.
		MyApp.s_bIsInit = false;
		MyApp.s_city = "";
		// reset(true) is the same call the refusals test uses to log a user out, so every test
		// begins signed out.
		Frame.getInstance().reset(true);
		// Drops the in-memory weibo bindings of the previous test; the sign-in test calls reset
		// again before reading a binding, so what it reads then comes from what was stored.
		WeiboCenter.getInstance().reset();
	}

	/** As the app's exit does (MyApp.exit without System.exit): the image loader's threads end with it. */
	@After
	public void exit() {
		Frame.exit();
	}

	/** Opens the activity the given one started last (for a result or not), as the system would. */
	static <T extends Activity> T open(Activity from, Class<T> cls) {
		// Consumes the next started intent from the shadow's queue, so each started activity can
		// be opened once; callers that also need the request code use
		// peekNextStartedActivityForResult first, because it leaves the intent in place for this
		// call.
		Intent i = shadowOf(from).getNextStartedActivity();
		// Failing here on the class name shows at once that a click led to the wrong screen,
		// instead of a later findViewById returning null.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// Building from the recorded intent hands its extras to the new activity; setup takes it
		// through create, start and resume, so its views exist on return.
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Signs in on the signed-out home and opens Settings as the home menu's settings item does (request 4). */
	static SettingsActivity settings(HomeActivity home) throws Exception {
		// home was launched signed out and only now signs in, so the login follow-up that a real
		// login screen triggers is called by hand below.
		AppStart.signIn();
		// after a login the app syncs places and tags (LoginActivity.java:214)
		MyApp.onLogin();
		AppStart.settle();
		// mHomeMenuManager is private, so reflection reaches it and calls onShowSetting directly
		// instead of opening the menu UI.
		Field f = HomeActivity.class.getDeclaredField("mHomeMenuManager");
		f.setAccessible(true);
		((HomeMenuManager) f.get(home)).onShowSetting();
		// The settings item starts SettingsActivity, and open consumes that intent, so a second
		// call to settings on the same home needs a fresh start.
		return open(home, SettingsActivity.class);
	}

	/** Ends a WeiboLogin the way its web page would: the stand-in authorize page's redirect, handed to onPageFinished. */
	static void finishAuthorizePage(WeiboLogin weibo) throws Exception {
		// Settles first, so WeiboLogin has already put its authorize URL into the WebView before
		// getLastLoadedUrl reads it.
		AppStart.settle();
		WebView web = (WebView) weibo.findViewById(R.id.webView);
		// The shadow WebView fetches nothing, so the authorize URL is requested over real HTTP to
		// learn where it redirects.
		HttpURLConnection conn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// With redirects followed, the response code and headers would be those of the target
		// page; turned off, the 302 and its Location header stay visible.
		conn.setInstanceFollowRedirects(false);
		assertEquals(302, conn.getResponseCode());
		// Handing the redirect target to the WebView client as a finished page is what makes
		// WeiboLogin read the callback and complete the login or binding.
		shadowOf(web).getWebViewClient().onPageFinished(web, conn.getHeaderField("Location"));
		AppStart.settle();
	}

	/** The user the server holds, fetched with the app's own request 5. */
	static User fetchUser(long id) throws Exception {
		// The task finishes off the test thread, so onFinish counts this latch down and the caller
		// blocks on it below.
		final CountDownLatch done = new CountDownLatch(1);
		// The task fills this object in place; the method returns it once the latch opens or the
		// wait ends.
		User user = new User();
		TaskFactory tf = TaskFactory.getInstance();
		tf.createGetUserInfoTask(id, user, new ITaskCallback() {
			public void onStart(Task task) {
			}

			public boolean onFinish(Task task, Response res) {
				done.countDown();
				return true;
			}
		});
		tf.run();
		// Waits at most 20 seconds for onFinish before returning.
		done.await(20, TimeUnit.SECONDS);
		return user;
	}

	/** Another account shares content with the app's own request 15 (its tags come from the content). */
	static void shareAsAnotherUser(String content) throws Exception {
		// Signs in as a separate account, which becomes the current one; callers read Frame's
		// account id right after to keep that user's id.
		AppStart.signIn();
		final CountDownLatch done = new CountDownLatch(1);
		Sharing sharing = new Sharing();
		sharing.setContent(content);
		TaskFactory tf = TaskFactory.getInstance();
		tf.createPublishSharingTask(sharing, new ITaskCallback() {
			public void onStart(Task task) {
			}

			public boolean onFinish(Task task, Response res) {
				// Fails with the server's note as the message if publishing was refused.
				assertTrue(res.note, res.isSucceeded());
				done.countDown();
				return true;
			}
		});
		tf.run();
		// Waits at most 20 seconds, as fetchUser does.
		done.await(20, TimeUnit.SECONDS);
	}

	/**
	 * Clicks by view id and then settles, for buttons whose handlers start background tasks or
	 * open dialogs.
	 */
	static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		AppStart.settle();
	}

	@Test
	public void sinaSignInFromHomeMenuMakesANewAccountAndGoesOnToRecommendedUsers() throws Exception {
		// launch returns the first activity; these tests expect it to be HomeActivity and cast it.
		HomeActivity home = (HomeActivity) AppStart.launch();
		assertFalse(home.isLogin());
		home.findViewById(R.id.btnLogin).performClick();
		// Peeks without consuming, so open below still finds the same LoginActivity intent;
		// request code 1 is the one home uses for login.
		ShadowActivity.IntentForResult req = shadowOf(home).peekNextStartedActivityForResult();
		assertEquals(1, req.requestCode);
		LoginActivity login = open(home, LoginActivity.class);
		login.findViewById(R.id.login_sina_weibo).performClick();
		AppStart.settle();

		// Login finishes itself with RESULT_OK and, in the same step, starts the recommended-users
		// screen.
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(SearchFriendsResultActivity.class.getName(), next.getComponent().getClassName());
		// result_type 5 selects the list SearchFriendsResultActivity shows after a weibo sign-in;
		// the Tencent test checks the same value.
		assertEquals(5, next.getIntExtra("result_type", 0));
		// signed in: the account the server made, the Sina binding stored, the wizard waiting at step 1
		assertTrue(home.isLogin());
		// A new account made from a weibo sign-in gets a name that begins with its provider's
		// prefix, here "sina_".
		assertTrue(Frame.getInstance().getAccountName().startsWith("sina_"));
		// Resetting before the read makes getItemByType reflect the stored binding rather than
		// only the in-memory one.
		WeiboCenter.getInstance().reset();
		assertTrue(WeiboCenter.getInstance().getItemByType(1).isActivated());
		// The newAccount test later sees this value become -1 once the last wizard step is passed.
		assertEquals(1L, UserProfile.getConfig("CompleteInfoStep", 0L));
	}

	@Test
	public void tencentSignInThroughTheAuthorizePageLogsInAndLoginReturnsOk() throws Exception {
		HomeActivity home = (HomeActivity) AppStart.launch();
		home.findViewById(R.id.btnLogin).performClick();
		LoginActivity login = open(home, LoginActivity.class);
		login.findViewById(R.id.login_tencent_weibo).performClick();
		// Unlike open, this consumes the for-result entry and keeps it, because req.intent is
		// passed back to login at the end of the test.
		ShadowActivity.IntentForResult req = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(0, req.requestCode);
		// WeiboLogin is built by hand from req.intent, since the started-activity queue is not
		// read for it here.
		WeiboLogin weibo = Robolectric.buildActivity(WeiboLogin.class, req.intent).setup().get();
		AppStart.settle();
		WebView web = (WebView) weibo.findViewById(R.id.webView);
		String authorize = shadowOf(web).getLastLoadedUrl();
		assertTrue(authorize.startsWith("http://open.t.qq.com/cgi-bin/oauth2/authorize"));
		// the WebView loads nothing here: ask the stand-in page where it redirects, and finish that page
		HttpURLConnection conn = (HttpURLConnection) new URL(authorize).openConnection();
		conn.setInstanceFollowRedirects(false);
		// 302 shows that the authorize URL redirects straight to the app's callback; its Location
		// is what the WebView would have reached.
		assertEquals(302, conn.getResponseCode());
		String callback = conn.getHeaderField("Location");
		shadowOf(web).getWebViewClient().onPageFinished(web, callback);
		AppStart.settle();

		assertTrue(weibo.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(weibo).getResultCode());
		assertEquals(5, shadowOf(weibo).getNextStartedActivity().getIntExtra("result_type", 0));
		assertTrue(Frame.getInstance().getAccountName().startsWith("tencent_"));
		assertTrue(WeiboCenter.getInstance().getItemByType(2).isActivated());
		// The success toast comes from WeiboLogin itself, before it returns to login.
		assertEquals(ShadowToast.getTextOfLatestToast(), weibo.getString(R.string.login_succeed));
		// LoginActivity passes the result on to home
		shadowOf(login).receiveResult(req.intent, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	@Test
	public void browsingWithoutSigningInOpensHomeAndBackLeavesTheLoginScreen() throws Exception {
		HomeActivity home = (HomeActivity) AppStart.launch();
		home.findViewById(R.id.btnLogin).performClick();
		LoginActivity login = open(home, LoginActivity.class);
		login.findViewById(R.id.nologin).performClick();
		// The nologin button starts HomeActivity but leaves login open, as the next assertion
		// checks.
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertFalse(login.isFinishing());
		login.findViewById(R.id.btnBack).performClick();
		assertTrue(login.isFinishing());
		// Leaving login with its back button reports RESULT_CANCELED, and home stays signed out.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		assertFalse(home.isLogin());
	}

	@Test
	public void logOutFromSettingsClearsTheAccountAndTheWeiboBindings() throws Exception {
		HomeActivity home = (HomeActivity) AppStart.launch();
		SettingsActivity settings = settings(home);
		assertTrue(home.isLogin());
		settings.findViewById(R.id.Button_Logout).performClick();
		// Logging out first asks for confirmation; the test checks that it is the logout dialog
		// before confirming it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.logout_msg), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.settle();

		// Confirming finishes Settings with RESULT_OK, clears the login and deactivates the weibo
		// binding made by settings().
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertFalse(home.isLogin());
		assertFalse(WeiboCenter.getInstance().getItemByType(1).isActivated());
	}

	@Test
	public void aboutShowsTheVersionAndFeedbackIsSentUnlessEmpty() throws Exception {
		HomeActivity home = (HomeActivity) AppStart.launch();
		SettingsActivity settings = settings(home);
		settings.findViewById(R.id.Button_About).performClick();
		AboutActivity about = open(settings, AboutActivity.class);
		// The about screen prefixes the version name with a Chinese label; this expects version
		// name 1.0.
		assertEquals("版本：1.0", ((TextView) about.findViewById(R.id.tvAboutVersion)).getText().toString());

		settings.findViewById(R.id.Button_Feedback).performClick();
		FeedbackActivity feedback = open(settings, FeedbackActivity.class);
		EditText text = (EditText) feedback.findViewById(R.id.input_text);
		TextView counter = (TextView) feedback.findViewById(R.id.reminderText);
		// Input of only spaces counts as empty: a toast is shown and the screen stays.
		text.setText("   ");
		feedback.findViewById(R.id.btnOK).performClick();
		assertEquals(feedback.getString(R.string.input_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
		text.setText("发布分享时希望能选更多标签");
		// The counter shows what is left of 500 by the same length rule; for example, a length of
		// 13 would show 487.
		assertEquals(feedback.getString(R.string.characterCanInput, 500 - HelpUtil.getShareContentLength(
				text.getText().toString())), counter.getText().toString());
		feedback.findViewById(R.id.btnOK).performClick();
		AppStart.settle();
		// Sending runs in the background, so the success toast and the finish only appear after
		// settling.
		assertEquals(feedback.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void feedbackOverTheLimitIsRefused() throws Exception {
		HomeActivity home = (HomeActivity) AppStart.launch();
		SettingsActivity settings = settings(home);
		settings.findViewById(R.id.Button_Feedback).performClick();
		FeedbackActivity feedback = open(settings, FeedbackActivity.class);
		StringBuilder sb = new StringBuilder();
		// 501 repetitions of one character exceed 500 under the counter's rule even if each counts
		// as just one.
		for (int i = 0; i < 501; i++) {
			sb.append('好');
		}
		((EditText) feedback.findViewById(R.id.input_text)).setText(sb);
		// Over the limit the counter is disabled, and pressing OK is refused with its own toast.
		assertFalse(feedback.findViewById(R.id.reminderText).isEnabled());
		feedback.findViewById(R.id.btnOK).performClick();
		assertEquals(feedback.getString(R.string.txtCountOutBound), ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void changingTheCitySetsItAndReturnsOkThroughSettings() throws Exception {
		HomeActivity home = (HomeActivity) AppStart.launch();
		SettingsActivity settings = settings(home);
		settings.findViewById(R.id.Button_Change_City).performClick();
		// Peeked so the request survives open and can be returned to settings below.
		ShadowActivity.IntentForResult req = shadowOf(settings).peekNextStartedActivityForResult();
		ChangeCityActivity city = open(settings, ChangeCityActivity.class);
		ListView list = city.getListView();
		// The shadow ListView has no rows until populateItems; the count then equals the list of
		// open cities.
		shadowOf(list).populateItems();
		assertEquals(MyApp.getOpenCitys().size(), list.getCount());
		// The row index is looked up in the same list the adapter shows, so the click lands on
		// that city.
		int row = MyApp.getOpenCitys().indexOf("上海市");
		shadowOf(list).performItemClick(row);
		assertEquals("上海市", MyApp.s_city);
		assertTrue(city.isFinishing());
		// Hands the city screen's result code back to Settings; Settings then finishes with
		// RESULT_OK, as it does after logout.
		shadowOf(settings).receiveResult(req.intent, shadowOf(city).getResultCode(), null);
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}

	@Test
	public void bindingTencentThroughItsPageAndUnbindingSina() throws Exception {
		HomeActivity home = (HomeActivity) AppStart.launch();
		SettingsActivity settings = settings(home);
		settings.findViewById(R.id.Button_Bind_Weibo).performClick();
		// The controller is kept so the test can later pause and resume the activity, which makes
		// it redraw the checkboxes from the new bindings.
		ActivityController<BindWeiboActivity> ctl = Robolectric.buildActivity(BindWeiboActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup();
		BindWeiboActivity bind = ctl.get();
		CheckBox sina = (CheckBox) bind.findViewById(R.id.CheckBox_Sina);
		CheckBox tencent = (CheckBox) bind.findViewById(R.id.CheckBox_Tencent);
		// The account settings() signs in with already has the type-1 binding, so its box starts
		// ticked and its nick is shown.
		assertTrue(sina.isChecked());
		String nick = WeiboCenter.getInstance().getItemByType(1).mSnsNick;
		assertEquals(bind.getString(R.string.setting_weibo_accout, nick),
				((TextView) bind.findViewById(R.id.TextView_Nick_Sina)).getText().toString());
		assertFalse(tencent.isChecked());
		// An unbound weibo's row stays GONE until it is bound.
		assertEquals(View.GONE, bind.findViewById(R.id.RelativeLayout_Tencent_Bind).getVisibility());

		// Ticking the unbound box starts WeiboLogin to authorize that weibo for the signed-in
		// account.
		tencent.performClick();
		WeiboLogin weibo = open(bind, WeiboLogin.class);
		finishAuthorizePage(weibo);
		assertTrue(weibo.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(weibo).getResultCode());
		// The binding screen reads the new state only when resumed, so the checks below need this
		// pause and resume.
		ctl.pause().resume();
		assertTrue(tencent.isChecked());
		assertTrue(((TextView) bind.findViewById(R.id.TextView_Nick_Tencent)).getText().toString().contains("腾讯用户"));

		sina.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Unticking a bound weibo asks for confirmation; the positive button unbinds it and hides
		// its row.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.settle();
		assertFalse(sina.isChecked());
		assertFalse(WeiboCenter.getInstance().getItemByType(1).isActivated());
		assertEquals(View.GONE, bind.findViewById(R.id.RelativeLayout_Sina_Bind).getVisibility());
	}

	@Test
	public void newAccountCompletesTheProfileWizardStepByStep() throws Exception {
		// Mounts external storage and creates the image folder, so the cropped avatar can be
		// written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ImageUtil.createFolder();
		HomeActivity home = (HomeActivity) AppStart.launch();
		// Another account publishes a post first, so step 3 has a tag to offer and step 4 a user
		// with that tag to follow.
		shareAsAnotherUser("湖边的美食");
		// Captures that user's id now, because the sign-in below replaces the current account.
		long other = Frame.getInstance().getAccountId();
		home.findViewById(R.id.btnLogin).performClick();
		LoginActivity login = open(home, LoginActivity.class);
		click(login, R.id.login_sina_weibo);
		AppStart.settle();
		// the recommended users' "next" opens home anew (SearchFriendsResultActivity.java:185-190); home opens the wizard first
		Intent again = new Intent(login, HomeActivity.class).putExtra("isHot", false);
		// Only create runs; that is enough for home to start the wizard, which open then takes
		// from the queue.
		HomeActivity home2 = Robolectric.buildActivity(HomeActivity.class, again).create().get();
		CompleteInfoActivity wizard = open(home2, CompleteInfoActivity.class);
		AppStart.settle();

		// step 1: the nickname, prefilled with the weibo nick
		EditText nick = (EditText) wizard.findViewById(R.id.nickname);
		assertTrue(nick.getText().toString().startsWith("微博用户"));
		// An empty nickname is refused at step 1 with a toast, and the wizard stays on the step.
		nick.setText("");
		click(wizard, R.id.nextStep);
		assertEquals(wizard.getString(R.string.personal_info_nickname_null), ShadowToast.getTextOfLatestToast());
		nick.setText("小明");
		// The edit refuses this text with a space, so it keeps the previous value, as the
		// assertion shows.
		nick.setText("小明 你好");
		assertEquals("小明", nick.getText().toString());
		// Back at step 1 is refused with a toast instead of leaving the wizard.
		wizard.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("不能再后退啦!", ShadowToast.getTextOfLatestToast());
		click(wizard, R.id.nextStep);

		// step 2: email (checked), gender; back goes to step 1 and forth again
		EditText email = (EditText) wizard.findViewById(R.id.EditText_Email);
		email.setText("abc");
		click(wizard, R.id.nextStep);
		// An address without a domain is refused at step 2.
		assertEquals(wizard.getString(R.string.personal_info_email_err), ShadowToast.getTextOfLatestToast());
		email.setText("xm@example.com");
		wizard.findViewById(R.id.RadioButton_Female).performClick();
		// an avatar from the gallery: the wizard hands the picker and crop results to this step (the camera item's
		// file:// output fails inside the host's Instrumentation, MediaStore.scanFile, before the app sees anything)
		wizard.findViewById(R.id.Button_Modify_Avatar).performClick();
		// Item 1 of the avatar dialog is the gallery; the wizard then starts the picker for a
		// result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppStart.settle();
		ShadowActivity.IntentForResult pick = shadowOf(wizard).getNextStartedActivityForResult();
		// Returns a content URI as the picked image; the wizard answers by starting the crop
		// request read next.
		shadowOf(wizard).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/2")));
		ShadowActivity.IntentForResult crop = shadowOf(wizard).getNextStartedActivityForResult();
		Bitmap cropped = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.BLUE);
		// The crop result carries the bitmap in the "data" extra, and that becomes the new avatar.
		shadowOf(wizard).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		click(wizard, R.id.nextStep);

		// step 3: interest tags, two a row
		ListView tags = (ListView) wizard.findViewById(R.id.lvTags);
		shadowOf(tags).populateItems();
		assertTrue(tags.getCount() > 0);
		View row = tags.getChildAt(0);
		String tagName = ((TextView) row.findViewById(R.id.TextView_Tag_Name)).getText().toString();
		// Each row holds two tags, and the two slots of the first row show different tags.
		assertFalse(tagName.equals(((TextView) row.findViewById(R.id.TextView_Tag_Name_1)).getText().toString()));
		row.findViewById(R.id.LinearLayout_Tag).performClick();
		// Repopulated so the row is rebound and shows the selected state the click set.
		shadowOf(tags).populateItems();
		assertTrue(tags.getChildAt(0).findViewById(R.id.LinearLayout_Tag).isSelected());
		click(wizard, R.id.nextStep);

		// step 4: users with that tag, all ticked; following them leads to step 5
		ListView users = (ListView) wizard.findViewById(R.id.lvTags);
		// Step 4 reuses the lvTags list for the users to follow.
		assertTrue(users.getAdapter().getCount() > 0);
		click(wizard, R.id.nextStep);
		// After the users are followed the stored step becomes -1, meaning the wizard is complete;
		// back is refused with another toast.
		assertEquals(-1L, UserProfile.getConfig("CompleteInfoStep", 0L));
		wizard.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("你已经完成注册，不能再后退咯!", ShadowToast.getTextOfLatestToast());
		click(wizard, R.id.nextStep);
		assertTrue(wizard.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

		User me = fetchUser(Frame.getInstance().getAccountId());
		assertEquals("小明", me.getNickname());
		assertEquals("xm@example.com", me.getEmail());
		// Gender 2 is what the female button saves; the personal-info test gets 1 from the male
		// button.
		assertEquals(2, me.getGender());
		assertTrue(me.getAvatar().getUrl().contains("avatar"));
		// The first tag offered is the one from the other account's post.
		assertEquals("美食", tagName);
		assertEquals(tagName, me.getInterest().get(0).getName());
		// Following at step 4 made the signed-in user follow the account that posted.
		assertTrue(fetchUser(other).isFollow());
	}

	@Test
	public void personalInfoFromSettingsLoadsChecksAndSavesWithANewAvatar() throws Exception {
		// a device with its SD card in: the avatar is kept there
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HomeActivity home = (HomeActivity) AppStart.launch();
		SettingsActivity settings = settings(home);
		settings.findViewById(R.id.Button_Personal_Info).performClick();
		// Settings finishes itself as soon as it starts the personal-info screen.
		assertTrue(settings.isFinishing());
		PersonalInfoActivity info = open(settings, PersonalInfoActivity.class);
		AppStart.settle();
		EditText nick = (EditText) info.findViewById(R.id.EditText_Nickname);
		EditText email = (EditText) info.findViewById(R.id.EditText_Email);
		assertTrue(nick.getText().toString().startsWith("微博用户"));
		// A fresh weibo account has no gender set, so the unknown option starts checked.
		assertTrue(((RadioButton) info.findViewById(R.id.RadioButton_Unknow)).isChecked());

		// the input checks, in order
		info.findViewById(R.id.ImageView_Nickname_Delete).performClick();
		assertEquals("", nick.getText().toString());
		info.findViewById(R.id.btnOK).performClick();
		assertEquals(info.getString(R.string.personal_info_nickname_null), ShadowToast.getTextOfLatestToast());
		nick.setText("阿花");
		// The text with a trailing mark is refused and the edit keeps the previous value.
		nick.setText("阿花!");
		assertEquals("阿花", nick.getText().toString());
		email.setText("ah@");
		info.findViewById(R.id.btnOK).performClick();
		assertEquals(info.getString(R.string.personal_info_email_err), ShadowToast.getTextOfLatestToast());
		assertFalse(info.isFinishing());
		email.setText("ah@example.com");
		info.findViewById(R.id.RadioButton_Male).performClick();

		// birthday and district: the pickers open at today and at the first province, confirmed as shown
		info.findViewById(R.id.Button_Date).performClick();
		// Confirms each picker unchanged, so the button shows today's date and then the first
		// province's district.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.settle();
		Calendar today = Calendar.getInstance();
		assertEquals(today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月" + today.get(Calendar.DAY_OF_MONTH) + "日",
				((Button) info.findViewById(R.id.Button_Date)).getText().toString());
		info.findViewById(R.id.Button_Location).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.settle();
		String district = ((Button) info.findViewById(R.id.Button_Location)).getText().toString();
		// The district label is the country word followed by one or two space-separated parts, so
		// it has at least three words.
		assertTrue(district, district.startsWith("中国 ") && district.split(" ").length >= 3);

		// a new avatar: gallery, then crop (into the media folder the app's image cache makes, FileStorage.java:305)
		ImageUtil.createFolder();
		info.findViewById(R.id.Button_Modify_Avatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppStart.settle();
		ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
		// Checks that the gallery item asks for content, and below that the crop uses the camera
		// app's crop action.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
		ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		Bitmap cropped = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.RED);
		shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

		info.findViewById(R.id.btnOK).performClick();
		AppStart.settle();
		// Saving runs in the background; after settling, the success toast is shown and the screen
		// finishes.
		assertEquals(info.getString(R.string.update_user_info_success), ShadowToast.getTextOfLatestToast());
		assertTrue(info.isFinishing());
		User me = fetchUser(Frame.getInstance().getAccountId());
		assertEquals("阿花", me.getNickname());
		assertEquals("ah@example.com", me.getEmail());
		assertEquals(1, me.getGender());
		// Rebuilds the label from the server's fields; the region part is added only when regionId
		// is above 0, matching a district with two parts.
		assertEquals(district, "中国 " + me.getStateName() + " " + me.getCityName() + (me.getRegionId() > 0 ? " " + me.getRegionName() : ""));
		assertTrue(me.getUserExt().getBirthday() > 0);
		assertTrue(me.getAvatar() != null && me.getAvatar().getUrl().contains("avatar"));

		// the profile's extra fields read back the same from JSON and from a Parcel, as in an intent
		UserExt ext = me.getUserExt();
		ext.setEducation(UserExt.Education.EDUCATE_Master);
		ext.setRealName("王阿花");
		Parcel parcel = Parcel.obtain();
		ext.writeToParcel(parcel, 0);
		// Rewinds the parcel; without this, createFromParcel would read from the end of what was
		// written.
		parcel.setDataPosition(0);
		// Both round trips, through JSON and through a Parcel, must give back the education, real
		// name and birthday.
		for (UserExt back : new UserExt[] { new UserExt(ext.generateJSON()), UserExt.CREATOR.createFromParcel(parcel) }) {
			assertEquals(UserExt.Education.EDUCATE_Master, back.getEducation());
			assertEquals("王阿花", back.getRealName());
			assertEquals(ext.getBirthday(), back.getBirthday());
		}
	}

	@Test
	public void softwarePageLoadsTheStandInPageAndHandsDownloadsOn() throws Exception {
		HomeActivity home = (HomeActivity) AppStart.launch();
		home.findViewById(R.id.soft_layout).performClick();
		SoftIntroduceActivity soft = open(home, SoftIntroduceActivity.class);
		WebView web = (WebView) soft.findViewById(R.id.webView);
		String url = shadowOf(web).getLastLoadedUrl();
		// The page URL carries platform 2 and an mc value, which the download link is checked
		// against below.
		assertTrue(url, url.startsWith(Frame.SITE_URL + "/wap/softRecommend.jsp?platform=2&mc="));
		// the WebView loads nothing here: read the page the stand-in serves, and hand its link to the download listener
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, conn.getResponseCode());
		String page = new String(conn.getInputStream().readAllBytes(), "UTF-8");
		// Takes the first href that contains .apk, including any query after it.
		Matcher apk = Pattern.compile("href=\"([^\"]+\\.apk[^\"]*)\"").matcher(page);
		assertTrue(page, apk.find());
		// The hint shows while the page loads and is hidden when onPageFinished arrives.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		AppStart.settle();
		assertEquals(View.VISIBLE, soft.findViewById(R.id.hint).getVisibility());
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		AppStart.settle();
		assertEquals(View.GONE, soft.findViewById(R.id.hint).getVisibility());
		// Links in HTML escape & as &amp;, so it is turned back before the link is handed to the
		// download listener.
		shadowOf(web).getDownloadListener().onDownloadStart(apk.group(1).replace("&amp;", "&"), "", "", "application/vnd.android.package-archive", 0);
		Intent view = shadowOf(soft).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view intent opens the link itself; it ends either in .apk or in .apk followed by the
		// page's own mc value, for example "...apk?mc=abc" when the page URL ends in "mc=abc".
		assertTrue(view.getDataString().endsWith(".apk?mc=" + url.substring(url.indexOf("mc=") + 3)) || view.getDataString().endsWith(".apk"));
		soft.findViewById(R.id.btnBack).performClick();
		assertTrue(soft.isFinishing());
	}

	@Test
	public void updateCheckAtStartOffersTheNewVersionAndDownloadsIt() throws Exception {
		// the new version is saved on the SD card
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HomeActivity home = (HomeActivity) AppStart.launch();
		// the silent check at start found the server's newer version
		assertEquals(1L, Register.getRegister("hasNewVersion", 0L));
		Dialog offer = ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		TextView content = (TextView) offer.findViewById(R.id.tv_content);
		assertTrue(content.getText().toString(), content.getText().toString().contains("2.0.0"));
		assertTrue(offer.findViewById(R.id.btn_cancel).isShown());
		offer.findViewById(R.id.btn_cancel).performClick();
		assertFalse(offer.isShowing());
		// a silent check within the week does nothing; the menu's check (HomeMenuManager.onShowDownload) asks again
		DownloadManager.checkUpdate(home, false);
		AppStart.settle();
		// A silent check shows no new dialog, so the latest one is still the offer.
		assertTrue(ShadowDialog.getLatestDialog() == offer);
		DownloadManager.checkUpdate(home, true);
		AppStart.settle();
		Dialog again = ShadowDialog.getLatestDialog();
		assertTrue(again != offer && again.isShowing());
		// Clears earlier toasts so the loop below waits for the toast that the download itself
		// produces.
		ShadowToast.reset();
		again.findViewById(R.id.btn_download).performClick();
		// The download may take several settle rounds; the loop stops at the first toast or after
		// 10 rounds.
		for (int i = 0; i < 10 && ShadowToast.getTextOfLatestToast() == null; i++) {
			AppStart.settle();
		}
		assertEquals(home.getString(R.string.txtDownloadingFileFinish), ShadowToast.getTextOfLatestToast());

		// while a check waits on a server that does not answer, the "checking" dialog's 取消 aborts it
		java.net.ServerSocket silent = new java.net.ServerSocket(0);
		String port = System.getProperty("http.proxyPort");
		// Points the HTTP proxy port at that socket, so the update check hangs; the previous value
		// is restored in finally.
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
		try {
			DownloadManager.checkUpdate(home, true);
			AppStart.settle();
			Dialog checking = ShadowDialog.getLatestDialog();
			assertEquals(home.getString(R.string.txtCheckDoenload), ((TextView) checking.findViewById(R.id.tv_content)).getText().toString());
			TextView cancel = (TextView) checking.findViewById(R.id.btnCancel);
			assertTrue(cancel.isShown());
			assertEquals("取消", cancel.getText().toString());
			// The check is still running when cancel is pressed; cancelling stops the TaskFactory
			// and closes the checking dialog.
			assertTrue(TaskFactory.getInstance().isRunning());
			cancel.performClick();
			AppStart.settle();
			assertFalse(TaskFactory.getInstance().isRunning());
			assertFalse(checking.isShowing());
		} finally {
			System.setProperty("http.proxyPort", port);
			silent.close();
		}
	}

	@Test
	public void refusalsADeniedPageAWeiboBoundElsewhereAndACancelledUnbind() throws Exception {
		HomeActivity home = (HomeActivity) AppStart.launch();
		home.findViewById(R.id.btnLogin).performClick();
		LoginActivity login = open(home, LoginActivity.class);
		login.findViewById(R.id.login_tencent_weibo).performClick();
		WeiboLogin weibo = open(login, WeiboLogin.class);
		AppStart.settle();
		WebView web = (WebView) weibo.findViewById(R.id.webView);
		// the user refuses on the authorize page: the reason shows in the page, nobody is signed in
		shadowOf(web).getWebViewClient().onPageFinished(web,
				"http://auth.example/user/weiboauth.htm?error=access_denied&error_description=" + URLEncoder.encode("用户拒绝授权", "UTF-8"));
		AppStart.settle();
		// The page shows the reason through loadData, whose data is URL-encoded, so it is decoded
		// before the check.
		assertTrue(URLDecoder.decode(shadowOf(web).getLastLoadData().data, "UTF-8").contains("用户拒绝授权"));
		assertFalse(weibo.isFinishing());
		assertFalse(home.isLogin());
		// then accepts: that Tencent account is now another user's
		HttpURLConnection conn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		conn.setInstanceFollowRedirects(false);
		// Keeps the callback, so the same weibo account can be offered again later to a second
		// account.
		String callback = conn.getHeaderField("Location");
		shadowOf(web).getWebViewClient().onPageFinished(web, callback);
		AppStart.settle();
		assertTrue(weibo.isFinishing());
		assertEquals(5, shadowOf(weibo).getNextStartedActivity().getIntExtra("result_type", 0));

		// that user logs out as Settings does (SettingsActivity.logout); a new account may not bind the Tencent
		// account: the server's refusal is shown and the page stays
		Frame.getInstance().reset(true);
		WeiboCenter.getInstance().reset();
		SettingsActivity settings = settings(home);
		settings.findViewById(R.id.Button_Bind_Weibo).performClick();
		ActivityController<BindWeiboActivity> ctl = Robolectric.buildActivity(BindWeiboActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup();
		BindWeiboActivity bind = ctl.get();
		bind.findViewById(R.id.CheckBox_Tencent).performClick();
		WeiboLogin binding = open(bind, WeiboLogin.class);
		AppStart.settle();
		WebView web2 = (WebView) binding.findViewById(R.id.webView);
		shadowOf(web2).getWebViewClient().onPageFinished(web2, callback);
		AppStart.settle();
		// The server refuses the weibo account because another user already has it bound;
		// WeiboLogin shows the refusal and stays open.
		assertEquals("该微博账号已绑定其他用户", ShadowToast.getTextOfLatestToast());
		assertFalse(binding.isFinishing());

		// unbinding Sina, cancelled: the box is ticked again and the binding kept
		CheckBox sina = (CheckBox) bind.findViewById(R.id.CheckBox_Sina);
		sina.performClick();
		// The box unticks at once on click, before the confirmation is answered.
		assertFalse(sina.isChecked());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button cancels: the box is ticked again and the binding stays active.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppStart.settle();
		assertTrue(sina.isChecked());
		assertTrue(WeiboCenter.getInstance().getItemByType(1).isActivated());
	}
}
