/*
 * Reads one last-login time from a JSON object, keeping 0 when the object or its key is missing;
 * User builds one from its userLoginLog entry.
 */
package com.jalvotra.expenser.frame.data;

import org.json.JSONObject;

public class UserLoginLog{
	private final static String JSON_K_LASTLOGIN = "lastLoginTime";
	private long mLastLoginTime;
	
	public UserLoginLog(JSONObject json){
		initFromJSON(json);
	}
	
	public void initFromJSON(JSONObject json) {
		if(json!=null){
			mLastLoginTime = json.optLong(JSON_K_LASTLOGIN);
		}
	}
	
	public long getLastLoginTime(){
		return this.mLastLoginTime;
	}
}
