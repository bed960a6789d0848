/*
 * Holds one user's profile as the server sends it in JSON, and as Android components pass it to
 * each other in a Parcel. initFromJSON fills the fields and builds the nested avatar, extension,
 * grade, login-log and interest-tag objects from sub-entries, while generateJSON writes back only
 * a subset for the server. mRelation is a bit mask that isFollow, isFans, isMutual, follow and
 * stopFollow read or change. The location name getters can replace a stored name with one looked
 * up by id. writeToParcel and the private Parcel constructor must keep the same field order;
 * mGrade and mLoginLog are not written, so a copy read back has them null.
 */
package com.jalvotra.expenser.frame.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends ExpenserData implements Parcelable {
    /**
     * Relation values are bit flags kept together in mRelation: RELATION_FOLLOW is 1 and
     * RELATION_FANS is 2, so a mutual relation is 3.
     */
    final static public int RELATION_NONE = 0;
    /* the login user follow this user */
    final static public int RELATION_FOLLOW = 1;
    /* this user follow the login user */
    final static public int RELATION_FANS = RELATION_FOLLOW << 1;

    /**
     * Gender codes; a User made with the no-arg constructor starts as GENDER_UNKNOWN.
     */
    final static public int GENDER_MALE = 1;
    final static public int GENDER_FEMALE = 2;
    final static public int GENDER_UNKNOWN = 3;

    final static public String JSON_K_ARRAYTAG = "users";
    /**
     * Key names of a user object in the server JSON, shared by initFromJSON and generateJSON.
     */
    final private static String JSON_K_ID = "id";
    final private static String JSON_K_NICKNAME = "nick";
    final private static String JSON_K_EMAIL = "email";
    final private static String JSON_K_AVATAR = "avatar";

    final private static String JSON_K_COUNTRYID = "countryId";
    final private static String JSON_K_CITYID = "cityId";
    final private static String JSON_K_REGIONID = "regionId";
    final private static String JSON_K_STATEID = "stateId";
    final private static String JSON_K_GENDER = "gender";
    final private static String JSON_K_RELATION = "relation";

    final private static String JSON_K_SNSNICK = "snsNick";
    final private static String JSON_K_USEREXT = "userExt";
    final private static String JSON_K_USEINTEREST = "userInterest";
    final private static String JSON_K_USERGRADE = "userGrade";
    final private static String JSON_K_USERLOGINLOG = "userLoginLog";
    final private static String JSON_K_COUNTRYNAME = "countryName";
    final private static String JSON_K_STATENAME = "stateName";
    final private static String JSON_K_CITYNAME = "cityName";
    final private static String JSON_K_REGIONNAME = "regionName";

    /**
     * setNickname ignores null, so mNickname stays non-null unless a Parcel supplies null.
     */
    private String mNickname = "";
    private String mSnsNick = "";
    private String mEmail;
    private long mCountryId;
    private long mStateId;
    private long mCityId;
    private long mRegionId;
    private String mCountryName;
    private String mStateName;
    private String mCityName;
    private String mRegionName;
    private int mGender = GENDER_UNKNOWN;
    private int mRelation;
    private ImageFile mAvatar;
    private UserExt mUserExt;
    private UserGrade mGrade;
    private UserLoginLog mLoginLog;
    /**
     * The list is cleared and refilled in place, never replaced, so a list taken from getInterest
     * shows later changes.
     */
    private ArrayList<Tag> mUserInterests = new ArrayList<Tag>();

    public User() {
        super();
    }

    @Override
    public void save() {
    }

    /**
     * With a null object every field keeps its default.
     */
    public User(JSONObject jsonObject){
        initFromJSON(jsonObject);
    }

    public void initFromJSON(JSONObject jsonObject) {
        if(jsonObject != null){
            // The opt getters return 0 or an empty string for missing keys, so a missing id
            // becomes 0.
            mId = jsonObject.optLong(JSON_K_ID);
            setNickname(jsonObject.optString(JSON_K_NICKNAME));
            mSnsNick = jsonObject.optString(JSON_K_SNSNICK);
            setEmail(jsonObject.optString(JSON_K_EMAIL));
            // A missing gender key gives 0, not GENDER_UNKNOWN.
            mGender = jsonObject.optInt(JSON_K_GENDER);
            mRelation = jsonObject.optInt(JSON_K_RELATION);
            mCountryId = jsonObject.optLong(JSON_K_COUNTRYID);
            // getCountryName replaces this name with a looked-up one whenever mCountryId is above
            // 0.
            setCountryName(jsonObject.optString(JSON_K_COUNTRYNAME));
            mStateId = jsonObject.optLong(JSON_K_STATEID);
            mCityId = jsonObject.optLong(JSON_K_CITYID);
            mRegionId = jsonObject.optLong(JSON_K_REGIONID);
            // The avatar, extension, grade and login log are always created, even when their key
            // is missing; the nested constructors then keep their defaults, so getUserExt is
            // non-null after parsing.
            mAvatar = new ImageFile(jsonObject.optString(JSON_K_AVATAR));
            mUserExt = new UserExt(jsonObject.optJSONObject(JSON_K_USEREXT));
            mGrade = new UserGrade(jsonObject.optJSONObject(JSON_K_USERGRADE));
            mLoginLog = new UserLoginLog(jsonObject.optJSONObject(JSON_K_USERLOGINLOG));
            // Interests are replaced only when the key exists and is not null; otherwise the
            // current list is kept.
            setUserInterest(jsonObject);
        }
    }

    /**
     * Writes only id, nickname, email, gender, the location ids, userExt and the interests (as tag
     * references). The nickname is left out when empty, and each location id is left out unless
     * it is above 0. Relation, avatar, snsNick and location names are never sent.
     */
    public JSONObject generateJSON(){
        JSONObject ret = new JSONObject();
        try{
            // The id is always written, even when it is 0.
            ret.put(JSON_K_ID, mId);
            if (mNickname != null && mNickname.length() > 0)
                ret.put (JSON_K_NICKNAME, mNickname);
            // setEmail never stores null, but mEmail starts null, so a user never given an email
            // omits the key.
            if (mEmail != null)
                ret.put (JSON_K_EMAIL, mEmail);
            ret.put(JSON_K_GENDER, mGender);
            // A location id of 0 or less counts as unset and is not sent.
            if (mCountryId > 0L)
                ret.put(JSON_K_COUNTRYID, mCountryId);
            if (mStateId > 0L)
                ret.put(JSON_K_STATEID, mStateId);
            if (mCityId > 0L)
                ret.put(JSON_K_CITYID, mCityId);
            if (mRegionId > 0L)
                ret.put(JSON_K_REGIONID, mRegionId);
            if (mUserExt != null)
                ret.put(JSON_K_USEREXT, mUserExt.generateJSON());
            // The interest array is always written, empty when the user has no interests.
            JSONArray interests = new JSONArray();
            for (Tag tag : mUserInterests)
                interests.put(tag.generateJSON());
            ret.put(JSON_K_USEINTEREST, interests);
        }catch(JSONException e){
            e.printStackTrace();
        }
        return ret;
    }

    public ImageFile getAvatar() {
        return mAvatar;
    }

    public void setAvatar(ImageFile avatar) {
        this.mAvatar = avatar;
    }

    /**
     * jsonObject must be non-null. The list is cleared before getJSONArray, so a value that is not
     * an array leaves no interests, and a bad element keeps only the tags before it.
     */
    public void setUserInterest(JSONObject jsonObject){
        if(!jsonObject.isNull(JSON_K_USEINTEREST)){
            try {
                mUserInterests.clear();
                JSONArray interestArray = jsonObject.getJSONArray(JSON_K_USEINTEREST);
                for(int i = 0; i<interestArray.length();i++){
                    mUserInterests.add(new Tag(interestArray.getJSONObject(i)));
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Tag> getInterest(){
        return mUserInterests;
    }

    public void setUserExt(UserExt userExt){
        this.mUserExt=userExt;
    }

    public UserExt getUserExt(){
        return this.mUserExt;
    }

    public UserGrade getGrade() {
        return this.mGrade;
    }

    public UserLoginLog getLoginLog(){
        return this.mLoginLog;
    }

    public void setStateId(long stateId) {
        this.mStateId = stateId;
    }

    public long getStateId() {
        return this.mStateId;
    }

    public void setCountryId(long countryId) {
        this.mCountryId = countryId;
    }

    public long getCountryId() {
        return mCountryId;
    }

    public void setRegionId(long regionId) {
        this.mRegionId = regionId;
    }

    public long getRegionId() {
        return mRegionId;
    }

    public void setCityId(long cityId) {
        this.mCityId = cityId;
    }

    public long getCityId() {
        return mCityId;
    }

    public void setGender(int gender) {
        this.mGender = gender;
    }

    public int getGender() {
        return mGender;
    }

    /**
     * A null email is ignored and the previous value kept.
     */
    public void setEmail (String email) {
        if (email != null)
            mEmail = email;
    }

    public String getEmail() {
        // Returns an empty string rather than null when no email was set.
        return mEmail != null ? mEmail : "";
    }

    /**
     * The name is trimmed; null is ignored.
     */
    public void setNickname(String mainName) {
        if (mainName != null)
            this.mNickname = mainName.trim();
    }

    public String getNickname() {
        return mNickname;
    }

    public String getSnsNick() {
        return mSnsNick;
    }

    public String getCountryName() {
        // When the id is above 0, the looked-up name overwrites any stored or parsed name;
        // otherwise the stored name, possibly null, is returned.
        if(mCountryId>0){
            this.mCountryName = getLocationNameById(mCountryId);
        }
        return this.mCountryName;
    }

    public void setCountryName(String countryName) {
        this.mCountryName = countryName;
    }

    public String getStateName() {
        if(mStateId>0){
            this.mStateName = getLocationNameById(mStateId);
        }
        return this.mStateName;
    }

    public void setStateName(String stateName) {
        this.mStateName = stateName;
    }

    public String getCityName() {
        if(mCityId>0){
            this.mCityName = getLocationNameById(mCityId);
        }
        return this.mCityName;
    }

    public void setCityName(String cityName) {
        this.mCityName = cityName;
    }

    public String getRegionName() {
        // Unlike the country, state and city getters, this looks up only while the name is null,
        // even when mRegionId is 0, and then keeps that name.
        if(mRegionName == null){
            this.mRegionName = getLocationNameById(mRegionId);
        }
        return this.mRegionName;
    }

    public void setRegionName(String regionName) {
        this.mRegionName = regionName;
    }

    /**
     * Get the Relationship between login user and this user
     */
    public int getRelation() {
        return mRelation;
    }

    /**
     * Whether the login user follow this user
     */
    public boolean isFollow() {
        // For example, relation 3 gives true and relation 2 gives false.
        return (mRelation & RELATION_FOLLOW) != 0;
    }

    public void follow() {
        // Only the follow bit changes; the fans bit is left as it is.
        mRelation |= RELATION_FOLLOW;
    }

    public void stopFollow() {
        // For example, 3 becomes 2 and 1 becomes 0.
        mRelation &= ~RELATION_FOLLOW;
    }

    /**
     * Whether this user follow the login user
     */
    public boolean isFans() {
        return (mRelation & RELATION_FANS) != 0;
    }

    public boolean isMutual() {
        // Requires exactly 3; any other bit set in a value taken from JSON makes this false.
        return mRelation == (RELATION_FANS | RELATION_FOLLOW);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Values must be written in the same order the Parcel constructor reads them, after the
        // superclass fields.
        super.writeToParcel(dest, flags);
        dest.writeString(mNickname);
        dest.writeString(mSnsNick);
        dest.writeString(mEmail);
        dest.writeString(mCountryName);
        dest.writeString(mStateName);
        dest.writeString(mCityName);
        dest.writeString(mRegionName);
        dest.writeLong(mCountryId);
        dest.writeLong(mStateId);
        dest.writeLong(mCityId);
        dest.writeLong(mRegionId);
        dest.writeInt(mGender);
        dest.writeInt(mRelation);
        // A null extension or avatar is written as null and read back as null.
        dest.writeParcelable(mUserExt, 0);
        dest.writeParcelable(mAvatar, 0);
        dest.writeParcelableArray(mUserInterests.toArray(new Tag[mUserInterests.size()]), 0);
    }

    private User(Parcel pc) {
        // Reads in the exact order writeToParcel wrote; any change there must be made here too.
        super(pc);
        mNickname = pc.readString();
        mSnsNick = pc.readString();
        mEmail = pc.readString();
        mCountryName = pc.readString();
        mStateName = pc.readString();
        mCityName = pc.readString();
        mRegionName = pc.readString();
        mCountryId = pc.readLong();
        mStateId = pc.readLong();
        mCityId = pc.readLong();
        mRegionId = pc.readLong();
        mGender = pc.readInt();
        mRelation = pc.readInt();
        mUserExt = (UserExt) pc.readParcelable(UserExt.class.getClassLoader());
        mAvatar = (ImageFile) pc.readParcelable(ImageFile.class.getClassLoader());

        // The tag array is copied into the existing list after clearing it.
        Parcelable[] tags = pc.readParcelableArray(Tag.class.getClassLoader());
        mUserInterests.clear();
        for (Parcelable tag : tags) {
            mUserInterests.add((Tag) tag);
        }
    }

    /**
     * Android uses CREATOR to rebuild a User and User arrays from a Parcel.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        public User createFromParcel(Parcel pc) {
            return new User(pc);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
