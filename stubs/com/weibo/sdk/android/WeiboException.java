/* Stand-in for the Sina Weibo SDK (com.weibo.sdk.android): only what this app calls, not the real library. */
package com.weibo.sdk.android;

/**
 * A failure reported by Weibo. The stand-in sign-in never fails.
 */
public class WeiboException extends Exception {
}
