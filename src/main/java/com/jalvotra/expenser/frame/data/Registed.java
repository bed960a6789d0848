/*
 * Registed keeps the "registed" flag from a server JSON object, which reads as false when missing.
 */
package com.jalvotra.expenser.frame.data;

import org.json.JSONObject;

/**
 * Registed entity from server
 */
public class Registed {

	private boolean mIsRegisted;

	/**
	 * There is no null check here, so a null json throws NullPointerException.
	 */
	public void initFromJSON(JSONObject json) {
		mIsRegisted = json.optBoolean("registed");
	}

	public boolean isRegisted() {
		return mIsRegisted;
	}

	public void setRegisted(boolean isRegisted) {
		this.mIsRegisted = isRegisted;
	}
}
