/*
 * Models a comment on a shared post as a parcelable data object. initFromJSON fills it from a
 * server JSON object, including a nested User, a Sharing and a referenced Comment. generateJSON
 * builds an outgoing payload whose target ids come from the attached sharing and comment. The
 * Parcel constructor must read fields in the same order writeToParcel writes them, after
 * ExpenserData's id and delete flag.
 */
package com.jalvotra.expenser.frame.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalvotra.expenser.frame.utils.ErrorHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Comment extends ExpenserData implements Parcelable{

	private static final String TAG = "Comment";

	/**
	 * Set from the JSON type field; only the value 3 is tested, by isReply.
	 */
	private int mType = 2; // 0 - 3 :  0 无限制, 1 灵感, 2 评论, 3 有参照的评论
	private long mTime;
	
	private User mUser;
	private Sharing mSharing;
	/**
	 * Holds the JSON id as text, while mId holds the same field parsed as a long; generateJSON and
	 * reply targets use this text form.
	 */
	private String cId;

	private String mSharingId;
	private Comment mComment;
	/**
	 * Sent as the snsTargets array only when the list is non-empty.
	 */
	private ArrayList<Integer> mSnsTargets;
	
	private String mContent = "";

	private static final String JSON_K_CONTENT = "content";
	private static final String JSON_K_USER = "user";
	private static final String JSON_K_SHARING = "sharing";
	private static final String JSON_K_SHARINGID = "sharingId";
	private static final String JSON_K_COMMENT = "comment";
	private static final String JSON_K_TIME = "time";
	public static final String JSON_K_ARRAYTAG = "comments";
	private static final String JSON_K_AUDIO = "audio";
	private static final String JSON_K_AUDIO_DURATION = "audioDuration";
	private String audio;
	private double audioDuration;
	public Comment(){}

	public Comment(JSONObject jsonObject) {

		// 转化评论信息

		initFromJSON(jsonObject);

	}

	/**
	 * Fields are read with opt getters, so missing keys give 0, empty strings or NaN instead of
	 * exceptions.
	 */
	public void initFromJSON(JSONObject jsonObject) {

		if (jsonObject == null) {

			return;

		}

		// 获得评论ID

		mId = jsonObject.optLong(JSON_K_ID);

		// 获得评论评论阶段

		mType = jsonObject.optInt("type");

		// 获得评论时间

		mTime = jsonObject.optLong(JSON_K_TIME);

		cId = jsonObject.optString(JSON_K_ID);
		
		// 获得评论内容

		setContent(jsonObject.optString(JSON_K_CONTENT));

		// 获得评论用户

		JSONObject user = jsonObject.optJSONObject(JSON_K_USER);

		// 转化评论用户信息

		if (user == null) {

			// Without a user object, parsing stops here, so the sharing id, sharing, referenced
			// comment and audio fields keep their previous values.
			ErrorHandler.printLog(TAG, "initFromJSON null user", null);

			return;

		} else {

			mUser = new User(user);

		}
		
		// 共享ID

		mSharingId = jsonObject.optString(JSON_K_SHARINGID);

		// 获得共享

		JSONObject orgShare = jsonObject.optJSONObject(JSON_K_SHARING);
		
		// The post may come under forwarding instead of sharing; the first one present is used.
		if (orgShare == null) {
			
			orgShare = jsonObject.optJSONObject("forwarding");
			
		}

		// 转化共享信息

		if (orgShare != null) {

			mSharing = new Sharing(orgShare);
			// optString gives an empty string for a missing sharingId, so the parsed sharing's own
			// id fills the gap.
			if (mSharingId.length() == 0) {
				mSharingId = mSharing.getSharingId();
			}

		}

		// 获得被评论信息

		JSONObject orgComment = jsonObject.optJSONObject(JSON_K_COMMENT);

		// 转化被评论信息

		if (orgComment != null) {

			// The referenced comment goes through the same initFromJSON, so nesting depth follows
			// the JSON.
			mComment = new Comment(orgComment);

		}
		
		audio = jsonObject.optString(JSON_K_AUDIO);
		audioDuration = jsonObject.optDouble(JSON_K_AUDIO_DURATION);

	}

	/**
	 * A deleted comment carries only its id and the deletion flag. Otherwise content, sharing and
	 * reply targets are added, and toUserId is the referenced comment's author when there is one,
	 * else the sharing's author. Any exception is logged and the partly filled object is still
	 * returned.
	 */
	public JSONObject generateJSON() {

		JSONObject jsonObject = new JSONObject();

		try {

			jsonObject.put(JSON_K_ID, cId);

			if (mIsDelete) {

				jsonObject.put(JSON_K_DELETED, mIsDelete);

			} else {

				jsonObject.put(JSON_K_CONTENT, mContent);

				if (mSharing != null) {

					jsonObject.put(JSON_K_SHARINGID, mSharing.getSharingId());

					jsonObject.put("toSharingUserId", mSharing.getUser().mId);
					
					// Audio fields are written only when a sharing is attached.
					jsonObject.put(JSON_K_AUDIO, audio);
					jsonObject.put(JSON_K_AUDIO_DURATION, audioDuration);

				}

				if (mComment != null) {

					jsonObject.put("toCommentId", mComment.cId);
					jsonObject.put("toUserId", mComment.getUser().mId);

				} else {

					jsonObject.put("toUserId", mSharing.getUser().mId);

				}
								
				if (mSnsTargets != null && mSnsTargets.size() > 0) {
					JSONArray snsTargetsJA = new JSONArray(mSnsTargets);
					jsonObject.put("snsTargets", snsTargetsJA);
				}

			}

		} catch (Exception e) {

			ErrorHandler.printLog(TAG, "generateJSON!", e);

		}

		return jsonObject;
	}
	
	public void setSnsTargets(ArrayList<Integer> snsTargets) {
		
		mSnsTargets = snsTargets;
		
	}

	public User getUser() {
		return mUser;
	}

	public void setUser(User user) {
		this.mUser = user;
	}

	public Sharing getSharing() {
		return mSharing;
	}

	public void setSharing(Sharing sharing) {
		this.mSharing = sharing;
	}

	public String getSharingId() {
		return mSharingId;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public double getAudioDuration() {
		return audioDuration;
	}

	public void setAudioDuration(double audioDuration) {
		this.audioDuration = audioDuration;
	}

	public long getTime() {

		return mTime;

	}

	public Comment getComment() {

		return mComment;

	}

	public void setComment(Comment comment) {

		this.mComment = comment;

	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		this.mContent = content;
	}

	public boolean isReply() {

		return (mType == 3);

	}

	/**
	 * Comments have no local storage, so the required save does nothing.
	 */
	@Override
	public void save() {

	}

	public static final Parcelable.Creator<Comment> CREATOR = new Creator<Comment>() {

		@Override
		public Comment[] newArray(int size) {
			return new Comment[size];
		}

		@Override
		public Comment createFromParcel(Parcel source) {
			return new Comment(source);
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Mirrors writeToParcel field by field. Field initializers run after super, so mType is 2 and
	 * mSnsTargets is null on a restored comment, because neither is in the parcel.
	 */
	private Comment(Parcel parcel) {

		super(parcel);

		mTime = parcel.readLong();

		mSharingId = parcel.readString();
		cId = parcel.readString();
		mContent = parcel.readString();
		mSharing = (Sharing) parcel.readParcelable(Sharing.class.getClassLoader());
		mUser = (User) parcel.readParcelable(User.class.getClassLoader());
		mComment = (Comment) parcel.readParcelable(Comment.class.getClassLoader());
		audio = parcel.readString();
		audioDuration = parcel.readDouble();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		super.writeToParcel(dest, flags);

		dest.writeLong(mTime);

		dest.writeString(mSharingId);

		dest.writeString(cId);

		dest.writeString(mContent);

		// Nested objects are written with flags 0 and read back with their own class loaders; a
		// null object comes back as null.
		dest.writeParcelable(mSharing, 0);

		dest.writeParcelable(mUser, 0);

		dest.writeParcelable(mComment, 0);

		dest.writeString(audio);
		dest.writeDouble(audioDuration);

	}

	public String getcId() {
		return cId;
	}

	public void setcId(String cId) {
		this.cId = cId;
	}

}
