/*
 * Mood records a favor or hate mood, with a time and the user it belongs to. It is parsed from
 * server JSON, written back as JSON and passed between components as a Parcelable. initFromJSON
 * reads the id, time, mood type and nested user, while generateJSON writes the id, mood and user
 * but not the time. The Parcel write and read sides share one field order after the base class
 * fields.
 */
package com.jalvotra.expenser.frame.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 心情
 * 
 */
public class Mood extends ExpenserData implements Parcelable {
	// 好
	public static final int MOOD_FAVOR = 1;
	// 坏
	public static final int MOOD_HATE = 0;

	private static final String JSON_K_TIME = "time";
	private static final String JSON_K_MOOD = "mood";
	private static final String JSON_K_USER = "user";

	public static final String JSON_K_ARRAYTAG = "moods";

	private long mTime;
	private int mMoodType;
	private User mUser;

	public Mood() {
	}

	public Mood(JSONObject jsonObject) {
		initFromJSON(jsonObject);
	}

	@Override
	public void save() {

	}

	public void initFromJSON(JSONObject jsonObject) {
		if (null != jsonObject) {
			mId = jsonObject.optLong("id");
			mTime = jsonObject.optLong(JSON_K_TIME);
			mMoodType = jsonObject.optInt(JSON_K_MOOD);
			// The user is optional; when absent or not an object, mUser keeps its previous value,
			// which is null for a new Mood.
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
			json.put(JSON_K_MOOD, mMoodType);
			// The user goes as its own JSON object. When mUser is null, JSONObject.put removes the
			// key, so no "user" is sent.
			json.put(JSON_K_USER, null == mUser ? null : mUser.generateJSON());
		} catch (JSONException e) {
			// A failed put is only logged, and the partly filled object is still returned.
			e.printStackTrace();
		}
		return json;
	}

	public long getTime() {
		return mTime;
	}

	public int getMoodType() {
		return mMoodType;
	}

	/**
	 * @param type
	 *            Mood.MOOD_HATE or Mood.MOOD_FAVOR
	 */
	public void setMoodType(int type) {
		mMoodType = type;
	}

	public User getUser() {
		return mUser;
	}

	public void setUser(User user) {
		mUser = user;
	}

	/******************************
	 * 实现Parcelable
	 *********************************/
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(mTime);
		dest.writeInt(mMoodType);
		// A null user is written as a null marker, so createFromParcel gives back a null user.
		dest.writeParcelable(mUser, 0);
	}

	public static final Parcelable.Creator<Mood> CREATOR = new Parcelable.Creator<Mood>() {
		public Mood createFromParcel(Parcel in) {
			return new Mood(in);
		}

		public Mood[] newArray(int size) {
			return new Mood[size];
		}
	};

	/**
	 * Field order must match writeToParcel: time, mood type, then user.
	 */
	private Mood(Parcel in) {
		super(in);
		mTime = in.readLong();
		mMoodType = in.readInt();
		mUser = in.readParcelable(User.class.getClassLoader());
	}
}
