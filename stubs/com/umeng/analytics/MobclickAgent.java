/* Stand-in for the Umeng analytics SDK (com.umeng.analytics): only what this app calls, not the real library. */
package com.umeng.analytics;

import android.content.Context;

/**
 * Session analytics; the stand-in records nothing.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
