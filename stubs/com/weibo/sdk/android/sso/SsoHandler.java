/* Stand-in for the Sina Weibo SDK (com.weibo.sdk.android): only what this app calls, not the real library. */
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

import java.util.Random;
import java.util.UUID;

/**
 * Signs in to Weibo. With no Weibo client to hand over to, authorize answers at once, the way the
 * SDK's web sign-in does, with a sign-in it makes up: a new random uid and token each time.
 */
public class SsoHandler {

	// 有效期（秒）：30 天
	private static final String EXPIRES_IN = "2592000";

	private static final Random sRandom = new Random();

	public SsoHandler(Activity activity, Weibo weibo) {
	}

	public void authorize(WeiboAuthListener listener) {
		Bundle values = new Bundle();
		// uid: 10 digits, like a Weibo user id
		values.putString("uid", String.valueOf(1000000000L + (long) (sRandom.nextDouble() * 9000000000L)));
		values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
		values.putString("expires_in", EXPIRES_IN);
		listener.onComplete(values);
	}

	/** No Weibo client was started, so no result of its comes back here. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
