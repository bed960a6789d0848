/* Stand-in for the Sina Weibo SDK (com.weibo.sdk.android): only what this app calls, not the real library. */
package com.weibo.sdk.android;

/**
 * The app's registration with Weibo. The stand-in sign-in needs neither the app key nor the
 * redirect URL.
 */
public class Weibo {

	private static Weibo sInstance;

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (sInstance == null) {
			sInstance = new Weibo();
		}
		return sInstance;
	}
}
