/* Stand-in for the Sina Weibo SDK (com.weibo.sdk.android): only what this app calls, not the real library. */
package com.weibo.sdk.android;

import android.os.Bundle;

/**
 * The outcome of a sign-in. onComplete gets "access_token", "expires_in" (seconds) and "uid".
 */
public interface WeiboAuthListener {

	void onComplete(Bundle values);

	void onError(WeiboDialogError e);

	void onCancel();

	void onWeiboException(WeiboException e);
}
