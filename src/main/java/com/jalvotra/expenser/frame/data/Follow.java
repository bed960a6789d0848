/*
 * Holds one follow or unfollow choice for a user id and turns it into a JSON object with userId
 * and following fields.
 */
package com.jalvotra.expenser.frame.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *关注信息类
 */
public class Follow{
	private long mFollowUserID;
	private boolean mIsFollow;
	
	public Follow(long followUserID,boolean isFollow){
		this.mFollowUserID = followUserID;
		this.mIsFollow = isFollow;
	}
	
	public long getFollowUserID(){
		return mFollowUserID;
	}
	
	public boolean isFollow(){
		return mIsFollow;
	}
	
	/**
	 * A JSONException is printed, and the object is still returned with whatever was put before
	 * the failure.
	 */
	public JSONObject generateJSON(){
		
		JSONObject result = new JSONObject();
		
		try {
			
			result.put("userId", mFollowUserID);
			result.put("following", mIsFollow);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
			
		}
		
		return result;
		
	}
}
