/*
 * RegCount holds a remaining count read from the "remain" key of a server JSON object. A null
 * object leaves the count unchanged, while a missing key sets it to 0.
 */
package com.jalvotra.expenser.frame.data;

import org.json.JSONObject;

public class RegCount {

	private static final String JSON_K_REMAIN = "remain";

	private int mCount;

	public int getCount() {
		return mCount;
	}

	public void setCount(int nCount) {
		this.mCount = nCount;
	}

	public RegCount() {

	}

	public RegCount(JSONObject jsonObject) {
		initFromJSON(jsonObject);
	}

	public void initFromJSON(JSONObject jsonObject) {
		if (null != jsonObject) {
			mCount = jsonObject.optInt(JSON_K_REMAIN);
		}
	}
}
