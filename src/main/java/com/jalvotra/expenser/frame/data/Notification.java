/*
 * Notification holds a message's content, read status, creation time and sender, parsed from
 * server JSON, and can write itself back as JSON. The constructor sets an empty content and a
 * blank User before parsing, so getters do not return null when the JSON is null or has no user
 * object. generateJSON writes the id, content, status and time but not the user.
 */
package com.jalvotra.expenser.frame.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification extends ExpenserData {
	// notification status
	public static final int STATUS_UNREAD = 0;
	public static final int STATUS_READ = 1;
	public static final int STATUS_DELETED = 2;

	private static final String JSON_K_CONTENT = "content";
	private static final String JSON_K_STATUS = "status";
	private static final String JSON_K_TIME = "createTime";
	private static final String JSON_K_USER = "user";

	public static final String JSON_K_ARRAYTAG = "notifications";

	// content of notification
	private String mContent;
	// status of notification
	private int mStatus;
	// create time of notification
	private long mTime;
	// user
	private User mUser;

	public Notification(JSONObject jsonObject) {
		mContent = "";
		mUser = new User();
		initFromJSON(jsonObject);
	}

	@Override
	public void save() {

	}

	/**
	 * Missing keys become an empty string or 0, and status 0 is STATUS_UNREAD, so a notification
	 * without a status reads as unread.
	 */
	public void initFromJSON(JSONObject jsonObject) {
		if (null != jsonObject) {
			mId = jsonObject.optLong("id");
			mContent = jsonObject.optString(JSON_K_CONTENT);
			mStatus = jsonObject.optInt(JSON_K_STATUS);
			mTime = jsonObject.optLong(JSON_K_TIME);
			JSONObject jsonUser = jsonObject.optJSONObject(JSON_K_USER);
			if (null != jsonUser) {
				mUser = new User(jsonUser);
			}
		}

	}

	public JSONObject generateJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", mId);
			json.put(JSON_K_CONTENT, mContent);
			json.put(JSON_K_STATUS, mStatus);

			json.put(JSON_K_TIME, mTime);
		} catch (JSONException e) {
			// The failure is only logged, and the partly filled object is still returned.
			e.printStackTrace();
		}
		return json;
	}

	public String getContent() {
		return mContent;
	}

	public int getStatus() {
		return mStatus;
	}

	/**
	 * @param: status
	 *             STATUS_UNREAD = 0;STATUS_READ = 1;STATUS_DELETED = 2;
	 */
	public void setStatus(int status) {
		mStatus = status;
	}

	public long getTime() {
		return mTime;
	}

	public User getUser() {
		return mUser;
	}
}
