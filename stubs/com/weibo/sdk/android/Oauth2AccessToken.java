/* Stand-in for the Sina Weibo SDK (com.weibo.sdk.android): only what this app calls, not the real library. */
package com.weibo.sdk.android;

import android.text.TextUtils;

/**
 * An access token and when it expires.
 */
public class Oauth2AccessToken {

	private String mToken;
	private long mExpiresTime;

	/** expiresIn: seconds from now. */
	public Oauth2AccessToken(String token, String expiresIn) {
		mToken = token;
		if (expiresIn != null) {
			mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		}
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
	}

	/** Absolute expiry time in milliseconds. */
	public long getExpiresTime() {
		return mExpiresTime;
	}
}
