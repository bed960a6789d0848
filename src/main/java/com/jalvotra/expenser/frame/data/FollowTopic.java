/*
 * Holds one follow or unfollow choice for an id given as text and turns it into a JSON object with
 * id and following fields.
 */
package com.jalvotra.expenser.frame.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *关注信息类
 */
public class FollowTopic{
	private String mFollowID;
	private boolean mIsFollow;
	
	public FollowTopic(String followID, boolean isFollow){
		this.mFollowID = followID;
		this.mIsFollow = isFollow;
	}
	
	/**
	 * Returns the text id given to the constructor.
	 */
	public String getFollowUserID(){
		return mFollowID;
	}
	
	public boolean isFollow(){
		return mIsFollow;
	}
	
	public JSONObject generateJSON(){
		
		JSONObject result = new JSONObject();
		
		try {
			
			result.put("id", mFollowID);
			result.put("following", mIsFollow);
			
		} catch (JSONException e) {
			
			e.printStackTrace();
			
		}
		
		return result;
		
	}
}
