package com.jalvotra.expenser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.UserProfile;
import com.jalvotra.expenser.frame.weibo.WeiboCenter;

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
}
