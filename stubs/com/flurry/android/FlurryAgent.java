/* Stand-in for the Flurry analytics SDK (com.flurry.android): only what this app calls, not the real library. */
package com.flurry.android;

import android.content.Context;

/**
 * Session analytics; the stand-in records nothing.
 */
public class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
