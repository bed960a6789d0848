package com.jalvotra.expenser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.UserProfile;
import com.jalvotra.expenser.frame.weibo.WeiboCenter;

import java.net.HttpURLConnection;
import java.net.URL;

/** Account and settings: sign in, the profile wizard, personal info, weibo binding, city, log out, about, feedback, update. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/** Opens the activity the given one started last (for a result or not), as the system would. */
	static <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	@Test
	public void sinaSignInFromHomeMenuMakesANewAccountAndGoesOnToRecommendedUsers() throws Exception {
		HomeActivity home = (HomeActivity) AppStart.launch();
		assertFalse(home.isLogin());
		home.findViewById(R.id.btnLogin).performClick();
		ShadowActivity.IntentForResult req = shadowOf(home).peekNextStartedActivityForResult();
		assertEquals(1, req.requestCode);
		LoginActivity login = open(home, LoginActivity.class);
		login.findViewById(R.id.login_sina_weibo).performClick();
		AppStart.settle();

		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(SearchFriendsResultActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(5, next.getIntExtra("result_type", 0));
		// signed in: the account the server made, the Sina binding stored, the wizard waiting at step 1
		assertTrue(home.isLogin());
		assertTrue(Frame.getInstance().getAccountName().startsWith("sina_"));
		WeiboCenter.getInstance().reset();
		assertTrue(WeiboCenter.getInstance().getItemByType(1).isActivated());
		assertEquals(1L, UserProfile.getConfig("CompleteInfoStep", 0L));
	}

	@Test
	public void tencentSignInThroughTheAuthorizePageLogsInAndLoginReturnsOk() throws Exception {
		HomeActivity home = (HomeActivity) AppStart.launch();
		home.findViewById(R.id.btnLogin).performClick();
		LoginActivity login = open(home, LoginActivity.class);
		login.findViewById(R.id.login_tencent_weibo).performClick();
		ShadowActivity.IntentForResult req = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(0, req.requestCode);
		WeiboLogin weibo = Robolectric.buildActivity(WeiboLogin.class, req.intent).setup().get();
		AppStart.settle();
		WebView web = (WebView) weibo.findViewById(R.id.webView);
		String authorize = shadowOf(web).getLastLoadedUrl();
		assertTrue(authorize.startsWith("http://open.t.qq.com/cgi-bin/oauth2/authorize"));
		// the WebView loads nothing here: ask the stand-in page where it redirects, and finish that page
		HttpURLConnection conn = (HttpURLConnection) new URL(authorize).openConnection();
		conn.setInstanceFollowRedirects(false);
		assertEquals(302, conn.getResponseCode());
		String callback = conn.getHeaderField("Location");
		shadowOf(web).getWebViewClient().onPageFinished(web, callback);
		AppStart.settle();

		assertTrue(weibo.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(weibo).getResultCode());
		assertEquals(5, shadowOf(weibo).getNextStartedActivity().getIntExtra("result_type", 0));
		assertTrue(Frame.getInstance().getAccountName().startsWith("tencent_"));
		assertTrue(WeiboCenter.getInstance().getItemByType(2).isActivated());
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
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertFalse(login.isFinishing());
		login.findViewById(R.id.btnBack).performClick();
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		assertFalse(home.isLogin());
	}
}
