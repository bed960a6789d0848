/*
 * Holds the new version name and the package download URL read from a server JSON reply; both stay
 * "" until initFromJSON fills them.
 */
package com.jalvotra.expenser.frame.data;

import org.json.JSONObject;

/**
 * 服务器返回的新版本信息
 */
public class Version {

	private static final String JSON_K_NEW_VERSION = "newVersion";
	private static final String JSON_K_URL = "url";

	/** 新版本名，""表示没有新版本 */
	public String mNewversion = "";
	/** 新版本安装包的下载地址 */
	public String mStrURL = "";

	public Version() {

	}

	/**
	 * Missing keys read as "".
	 */
	public void initFromJSON(JSONObject jsonObject) {
		// A null object leaves the previous values unchanged.
		if (jsonObject != null) {
			mNewversion = jsonObject.optString(JSON_K_NEW_VERSION, "");
			mStrURL = jsonObject.optString(JSON_K_URL, "");
		}
	}
}
