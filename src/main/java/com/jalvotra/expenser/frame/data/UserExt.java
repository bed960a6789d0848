/*
 * Holds the extended part of a user profile: signature, education level, real name, address and
 * birthday. User builds it from the userExt entry of its JSON, sends it back through generateJSON,
 * and parcels it with writeToParcel and the private Parcel constructor, which must keep the same
 * field order.
 */
package com.jalvotra.expenser.frame.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserExt extends ExpenserData implements Parcelable {
    private final static String JSON_K_SIGNATURE = "signature";
    private final static String JSON_K_EDUCATION = "education";
    private final static String JSON_K_REAL_NAME = "realName";
    private final static String JSON_K_ADDRESS = "address";
    private final static String JSON_K_BIRTHDAY = "birthday";

    /**
     * Values for mEducation; setEducation and initFromJSON take any int without checking it
     * against these.
     */
    public static class Education {
        public static final int EDUCATE_Unknown = 0;
        public static final int EDUCATE_Primary = 1;
        public static final int EDUCATE_Junior = 2;
        public static final int EDUCATE_Senior = 3;
        public static final int EDUCATE_Bachlor = 4;
        public static final int EDUCATE_Master = 5;
        public static final int EDUCATE_Doctor = 6;
    }

    /**
     * The strings start empty and their setters ignore null, so they stay non-null unless a Parcel
     * supplies null.
     */
    private String mSignature = "";
    private String mRealName = "";
    private String mAddress = "";
    private int mEducation = 0;
    private long mBirthday;

    public UserExt() {
        super();
    }

    @Override
    public void save() {

    }

    /**
     * User passes null here when its userExt key is missing, which leaves every field at its
     * default.
     */
    public UserExt(JSONObject jsonObject) {
        initFromJSON(jsonObject);
    }

    public void initFromJSON(JSONObject jsonObject) {
        if (jsonObject != null) {
            setSignature(jsonObject.optString(JSON_K_SIGNATURE));
            // A missing key gives 0, which is EDUCATE_Unknown.
            mEducation = jsonObject.optInt(JSON_K_EDUCATION);
            setRealName(jsonObject.optString(JSON_K_REAL_NAME));
            mBirthday = jsonObject.optLong(JSON_K_BIRTHDAY);
            setAddress(jsonObject.optString(JSON_K_ADDRESS));
        }
    }

    /**
     * All five fields are always written, including empty strings and a birthday of 0.
     */
    public JSONObject generateJSON() {
        JSONObject ret = new JSONObject();
        try {
            ret.put(JSON_K_SIGNATURE, mSignature);
            ret.put(JSON_K_EDUCATION, mEducation);
            ret.put(JSON_K_REAL_NAME, mRealName);
            ret.put(JSON_K_ADDRESS, mAddress);
            ret.put(JSON_K_BIRTHDAY, mBirthday);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public void setAddress(String mAddress) {
        if (mAddress != null)
            this.mAddress = mAddress;
    }

    public void setRealName(String realName) {
        if (realName != null)
            this.mRealName = realName;
    }

    public void setBirthday(long birthday) {
        this.mBirthday = birthday;
    }

    public void setEducation(int education) {
        this.mEducation = education;
    }

    public void setSignature(String mSignature) {
        if (mSignature != null)
            this.mSignature = mSignature;
    }

    public String getSignature() {
        return this.mSignature;
    }

    public String getRealName() {
        return this.mRealName;
    }

    public String getAddress() {
        return this.mAddress;
    }

    public int getEducation() {
        return this.mEducation;
    }

    public long getBirthday() {
        return this.mBirthday;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor, after the superclass fields.
        super.writeToParcel(dest, flags);
        dest.writeString(mSignature);
        dest.writeString(mRealName);
        dest.writeString(mAddress);
        dest.writeInt(mEducation);
        dest.writeLong(mBirthday);
    }

    /**
     * Reads in the order writeToParcel wrote.
     */
    private UserExt(Parcel pc) {
        super(pc);
        mSignature = pc.readString();
        mRealName = pc.readString();
        mAddress = pc.readString();
        mEducation = pc.readInt();
        mBirthday = pc.readLong();
    }

    public static final Parcelable.Creator<UserExt> CREATOR = new Parcelable.Creator<UserExt>() {
        public UserExt createFromParcel(Parcel pc) {
            return new UserExt(pc);
        }

        public UserExt[] newArray(int size) {
            return new UserExt[size];
        }
    };
}
