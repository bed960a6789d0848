/*
 * Holds a post's counters and copies them to and from JSON and an Android Parcel. The counters are
 * comments, forwardings, favors, hates, collections, views, moods and a popularity score. Sharing
 * builds one from its "sharingCount" key and carries it inside its own parcel. The add-one,
 * minus-one and set methods change counts in place.
 */
package com.jalvotra.expenser.frame.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SharingCount implements Parcelable {

	private static final String JSON_K_COMMENT_COUNT = "commentCount";
	private static final String JSON_K_FORWARDING_COUNT = "forwardingCount";
	private static final String JSON_K_FAVOR_COUNT = "favorCount";
	private static final String JSON_K_HATE_COUNT = "hateCount";
	private static final String JSON_K_COLLECTION_COUNT = "collectionCount";
	private static final String JSON_K_VIEW_COUNT = "viewCount";
	private static final String JSON_K_POPULAR_DEGREE_SCORE = "popularDegreeScore";
	private static final String JSON_K_MOOD_COUNT = "moodCount";

	private int mCommentCount;
	private int mForwardingCount;
	private int mFavorCount;
	private int mHateCount;
	private int mCollectiongCount;
	private int mViewCount;
	private int mPopularDegreeScore;
	private int mMoodCount;

	public SharingCount() {

	}

	public SharingCount(JSONObject jsonObject) {
		initFromJSON(jsonObject);
	}

	/**
	 * A null object leaves every count as it was (all 0 on a new instance); a missing or
	 * non-numeric key gives 0 through optInt.
	 */
	public void initFromJSON(JSONObject jsonObject) {
		if (jsonObject != null) {
			mCommentCount = jsonObject.optInt(JSON_K_COMMENT_COUNT);
			mForwardingCount = jsonObject.optInt(JSON_K_FORWARDING_COUNT);
			mFavorCount = jsonObject.optInt(JSON_K_FAVOR_COUNT);
			mHateCount = jsonObject.optInt(JSON_K_HATE_COUNT);
			mCollectiongCount = jsonObject.optInt(JSON_K_COLLECTION_COUNT);
			mViewCount = jsonObject.optInt(JSON_K_VIEW_COUNT);
			mPopularDegreeScore = jsonObject.optInt(JSON_K_POPULAR_DEGREE_SCORE);
			mMoodCount = jsonObject.optInt(JSON_K_MOOD_COUNT);
		}
	}

	/**
	 * Writes all eight counts, zeros included, under the same keys initFromJSON reads, so the
	 * output parses back to the same values.
	 */
	public JSONObject generateJSON() {
		JSONObject ret = new JSONObject();
		try {
			ret.put(JSON_K_COMMENT_COUNT, mCommentCount);
			ret.put(JSON_K_FORWARDING_COUNT, mForwardingCount);
			ret.put(JSON_K_FAVOR_COUNT, mFavorCount);
			ret.put(JSON_K_HATE_COUNT, mHateCount);
			ret.put(JSON_K_COLLECTION_COUNT, mCollectiongCount);
			ret.put(JSON_K_VIEW_COUNT, mViewCount);
			ret.put(JSON_K_POPULAR_DEGREE_SCORE, mPopularDegreeScore);
			ret.put(JSON_K_MOOD_COUNT, mMoodCount);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public int getCommentCount() {
		return mCommentCount;
	}
	
	public void commentCountAddOne() {
		mCommentCount += 1;
	}

	public void setCommentCount(int commentCount) {
		this.mCommentCount = commentCount;
	}

	public int getForwardingCount() {
		return mForwardingCount;
	}
	
	public void forwardingCountAddOne() {
		mForwardingCount += 1;
	}

	public void setForwardingCount(int forwardingCount) {
		this.mForwardingCount = forwardingCount;
	}

	public int getMoodCount() {
		return mMoodCount;
	}

	public int getFavorCount() {
		return mFavorCount;
	}
	
	public void favorCountAddOne() {
		mFavorCount += 1;
	}
	
	public void setFavorCount(int mFavorCount) {
		this.mFavorCount = mFavorCount;
	}
	
	/**
	 * No lower bound is applied: from 0, the count becomes -1.
	 */
	public void favorCountMinusOne() {
		mFavorCount -= 1;
	}
	
	
	public int getHateCount() {
		return mHateCount;
	}

	/**
	 * Takes no argument and adds one to the hate count; no method in this class assigns a hate
	 * count directly.
	 */
	public void setHateCount() {
		this.mHateCount++;
	}

	public int getCollectiongCount() {
		return mCollectiongCount;
	}
	
	public void collectiongCountAddOne() {
		mCollectiongCount += 1;
	}

	public int getViewCount() {
		return mViewCount;
	}

	/**
	 * Adds one to the view count rather than assigning a value.
	 */
	public void setViewCount() {
		this.mViewCount++;
	}

	public int getPopularDegreeScore() {
		return mPopularDegreeScore;
	}

	public void setPopularDegreeScore(int popularDegreeScore) {
		this.mPopularDegreeScore = popularDegreeScore;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the eight ints in the order the Parcel constructor reads them; a field added to one
	 * side must be added at the same position on the other.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mCommentCount);
		dest.writeInt(mForwardingCount);
		dest.writeInt(mFavorCount);
		dest.writeInt(mHateCount);
		dest.writeInt(mCollectiongCount);
		dest.writeInt(mViewCount);
		dest.writeInt(mPopularDegreeScore);
		dest.writeInt(mMoodCount);
	}

	private SharingCount(Parcel in) {
		mCommentCount = in.readInt();
		mForwardingCount = in.readInt();
		mFavorCount = in.readInt();
		mHateCount = in.readInt();
		mCollectiongCount = in.readInt();
		mViewCount = in.readInt();
		mPopularDegreeScore =in.readInt();
		mMoodCount = in.readInt();
	}

	/**
	 * Used when Sharing reads its mSharingCount back from a parcel.
	 */
	public final static Parcelable.Creator<SharingCount> CREATOR = new Parcelable.Creator<SharingCount>() {
		@Override
		public SharingCount createFromParcel(Parcel in) {
			return new SharingCount(in);
		}

		@Override
		public SharingCount[] newArray(int size) {
			return new SharingCount[size];
		}
	};
}
