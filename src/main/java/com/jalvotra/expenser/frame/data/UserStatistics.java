/*
 * Holds a user's activity counters and counts of new items, read from a JSON object. Every field
 * starts at 0, and there are no setters, so only initFromJSON changes them.
 */
package com.jalvotra.expenser.frame.data;

import org.json.JSONObject;

public class UserStatistics {
    private int mFollowCount;
    private int mFansCount;
    private int mSharingCount;
    private int mMoodCount;
    private int mCollectionCount;
    private int mCommentCount;
    private int mPopularDegreeScore;

    private int mNewCommentCount; //新评论数
    private int mNewCollectionCount; //新收藏数
    private int mNewFansCount; //新粉丝数
    private int mNewMentionCount; //新提到我的数
    private int mNewNotificationCount; //未读通知数
    private int mNewMedalCount; //新勋章数

    public int getFollowCount() {
        return mFollowCount;
    }

    public int getFansCount() {
        return mFansCount;
    }

    public int getSharingCount() {
        return mSharingCount;
    }

    public int getMoodCount() {
        return mMoodCount;
    }

    public int getCollectionCount() {
        return mCollectionCount;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    /**
     * Returns the value read from popularDegreeScore.
     */
    public int getmPopularDegreeScore() {
        return mPopularDegreeScore;
    }

    public int getNewCommentCount() {
        return mNewCommentCount;
    }

    public int getNewCollectionCount() {
        return mNewCollectionCount;
    }

    public int getNewFansCount() {
        return mNewFansCount;
    }

    public int getNewMentionCount() {
        return mNewMentionCount;
    }

    public int getNewNotificationCount() {
        return mNewNotificationCount;
    }

    public int getNewMedalCount() {
        return mNewMedalCount;
    }

    public UserStatistics() {
    }

    /**
     * A null object leaves every count at 0.
     */
    public UserStatistics(JSONObject json) {
        this();
        initFromJSON(json);
    }

    /**
     * Each call overwrites all thirteen counts, so a key missing from a later object resets that
     * count to 0.
     */
    public void initFromJSON(JSONObject json) {
        if(json!=null){
            mFollowCount = json.optInt("followCount");
            // The keys are "fanCount" and "newFanCount" in the singular; a "fansCount" key would
            // not be read.
            mFansCount = json.optInt("fanCount");
            mSharingCount = json.optInt("sharingCount");
            mMoodCount = json.optInt("moodCount");
            mCollectionCount = json.optInt("collectionCount");
            mCommentCount = json.optInt("commentCount");
            mPopularDegreeScore = json.optInt("popularDegreeScore");
            mNewCommentCount = json.optInt("newCommentCount");
            mNewCollectionCount = json.optInt("newCollectionCount");
            mNewFansCount = json.optInt("newFanCount");
            mNewMentionCount = json.optInt("newMentionCount");
            mNewNotificationCount = json.optInt("newNotificationCount");
            mNewMedalCount = json.optInt("newMedalCount");
        }
    }
}
