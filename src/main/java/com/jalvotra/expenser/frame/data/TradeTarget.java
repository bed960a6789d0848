/*
 * Describes a place or merchant that a trade is made with, loaded from server JSON and passed
 * between Android components as a Parcelable. initFromJSON fills it from a JSON object, and
 * generateJSON builds the request form: the id alone when the target already has one, otherwise
 * the descriptive fields. Two coordinate pairs are kept side by side, longitude/latitude and
 * lng/lat, each read from its own JSON key. save is empty, so these objects are never written to
 * the local database.
 */
package com.jalvotra.expenser.frame.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class TradeTarget extends ExpenserData implements Parcelable {

    public static final String JSON_K_ARRAYTAG = "tradeTgts";
    private static final String JSON_K_NAME = "name";
    private static final String JSON_K_ADDR = "address";
    private static final String JSON_K_TEL = "phone";
    private static final String JSON_K_LONGITUDE = "longitude";
    private static final String JSON_K_LATITUDE = "latitude";
    private static final String JSON_K_CATE = "cate";
    private static final String JSON_K_DESC = "desc";
    private static final String JSON_K_COST = "cost";
    private static final String JSON_K_DIST = "dist";
    private static final String JSON_K_LAT = "lat";
    private static final String JSON_K_LNG = "lng";
    private static final String JSON_K_LAST_USE_TIME = "lastUseTime";
    private static final String JSON_K_RATE = "rate";
    private static final String JSON_K_IMGURL = "image";
    private static final String JSON_K_SOURCETYPE = "sourceType";
    private static final String JSON_K_SOURCEID = "sourceId";

    private String mName = "";
    private String mAddr;
    private String mTel;
    private long mLongitude;
    private long mLatitude;
    private long mLastUseTime;
    private String mCate;
    private String mDesc;
    private int mCost;
    private int mSourceType;
    private String mSourceId;

    private int mDist;
    private long mLng;
    private long mLat;
    private float mRate;

    private ImageFile mImg;

    /**
     * Absent keys fall back to "", 0 or 0.0 through the opt calls, and a null object changes
     * nothing. The id goes straight into the inherited mId field. Source type and source id are
     * not read here and keep their prior values.
     */
    public void initFromJSON(JSONObject jsonObject) {
        if (jsonObject != null) {
            mId = jsonObject.optLong("id");
            mName = jsonObject.optString(JSON_K_NAME);
            mLongitude = jsonObject.optLong(JSON_K_LONGITUDE);
            mLatitude = jsonObject.optLong(JSON_K_LATITUDE);
            mLastUseTime = jsonObject.optLong(JSON_K_LAST_USE_TIME);
            mAddr = jsonObject.optString(JSON_K_ADDR);
            mTel = jsonObject.optString(JSON_K_TEL);
            mCate = jsonObject.optString(JSON_K_CATE);
            mDesc = jsonObject.optString(JSON_K_DESC);
            mRate = (float) jsonObject.optDouble(JSON_K_RATE, 0);
            mCost = jsonObject.optInt(JSON_K_COST);

            mDist = jsonObject.optInt(JSON_K_DIST);
            mLng = jsonObject.optLong(JSON_K_LNG);
            mLat = jsonObject.optLong(JSON_K_LAT);
            mRate = (float) jsonObject.optDouble(JSON_K_RATE, 0);
            // The image is built from the URL string under "image"; an absent key passes "" to
            // ImageFile.
            mImg = new ImageFile(jsonObject.optString(JSON_K_IMGURL));
        }
    }

    /**
     * A positive id short-circuits to {"id": n}. Otherwise the descriptive fields are put one by
     * one; JSONObject.put with a null value removes the key, so a null address, phone or source id
     * is left out. A NaN or infinite rate makes put throw, and the exception is printed while the
     * object is returned as filled so far, without the phone.
     */
    public JSONObject generateJSON() {
        JSONObject ret = new JSONObject();
        try {
            if (mId > 0) {
                ret.put("id", mId);
            } else {
                ret.put(JSON_K_NAME, mName);
                ret.put(JSON_K_LONGITUDE, mLongitude);
                ret.put(JSON_K_LATITUDE, mLatitude);
                ret.put(JSON_K_SOURCETYPE, mSourceType);
                ret.put(JSON_K_SOURCEID, mSourceId);

                ret.put(JSON_K_COST, mCost);
                ret.put(JSON_K_ADDR, mAddr);
                ret.put(JSON_K_RATE, mRate);
                ret.put(JSON_K_TEL, mTel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public TradeTarget() {
    }

    public TradeTarget(JSONObject jsonObject) {
        initFromJSON(jsonObject);
    }

    public ImageFile getImg() {
        return mImg;
    }

    public void setmImg(ImageFile mImg) {
        this.mImg = mImg;
    }

    public String getName() {
        return mName;
    }

    /**
     * Null is ignored, so mName keeps its previous value, which starts as "".
     */
    public void setName(String name) {
        if (name != null) {
            this.mName = name;
        }
    }

    public long getLongitude() {
        return mLongitude;
    }

    public void setLongitude(long longitude) {
        this.mLongitude = longitude;
    }

    public long getLatitude() {
        return mLatitude;
    }

    public void setLatitude(long latitude) {
        this.mLatitude = latitude;
    }

    public long getLastUseTime() {
        return mLastUseTime;
    }

    public int getSourceType() {
        return mSourceType;
    }

    public void setSourceType(int mSourceType) {
        this.mSourceType = mSourceType;
    }

    public String getSourceId() {
        return mSourceId;
    }

    public void setSourceId(String mSourceId) {
        this.mSourceId = mSourceId;
    }

    public String getAddr() {
        return mAddr;
    }

    public void setAddr(String addr) {
        this.mAddr = addr;
    }

    public String getTel() {
        return mTel;
    }

    public void setTel(String tel) {
        this.mTel = tel;
    }

    public String getCate() {
        return mCate;
    }

    public void setCate(String cate) {
        this.mCate = cate;
    }

    public String getDesc() {
        return mDesc;
    }

    public void setDesc(String desc) {
        this.mDesc = desc;
    }

    public int getCost() {
        return mCost;
    }

    public void setCost(int cost) {
        this.mCost = cost;
    }

    public int getDist() {
        return mDist;
    }

    public void setDist(int dist) {
        this.mDist = dist;
    }

    /**
     * Returns the stored long widened to float, so magnitudes beyond 2^24 may come back rounded;
     * the setter takes a long.
     */
    public float getLng() {
        return mLng;
    }

    public void setLng(long lng) {
        this.mLng = lng;
    }

    public float getLat() {
        return mLat;
    }

    public void setLat(long lat) {
        this.mLat = lat;
    }

    public float getRate() {
        return mRate;
    }

    public void setRate(float rate1) {
        this.mRate = rate1;
    }

    /**
     * Does nothing, so a trade target exists only in memory and in parcels.
     */
    @Override
    public void save() {
        return;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match TradeTarget(Parcel) exactly: superclass data, name, longitude,
     * latitude, last use time, source type, source id, address, phone, category, description,
     * cost, dist, lng, lat, rate, image.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(mName);
        out.writeLong(mLongitude);
        out.writeLong(mLatitude);
        out.writeLong(mLastUseTime);
        out.writeInt(mSourceType);
        out.writeString(mSourceId);
        out.writeString(mAddr);
        out.writeString(mTel);
        out.writeString(mCate);
        out.writeString(mDesc);
        out.writeInt(mCost);
        out.writeInt(mDist);
        out.writeLong(mLng);
        out.writeLong(mLat);
        out.writeFloat(mRate);
        // A null image is written as a null parcelable and read back as null.
        out.writeParcelable(mImg, 0);
    }

    private TradeTarget(Parcel in) {
        super(in);
        this.mName = in.readString();
        mLongitude = in.readLong();
        mLatitude = in.readLong();
        mLastUseTime = in.readLong();
        mSourceType = in.readInt();
        mSourceId = in.readString();
        mAddr = in.readString();
        mTel = in.readString();
        mCate = in.readString();
        mDesc = in.readString();
        mCost = in.readInt();
        mDist = in.readInt();
        mLng = in.readLong();
        mLat = in.readLong();
        mRate = in.readFloat();
        // ImageFile's class loader is needed to resolve the parcelable's class on read.
        mImg = in.readParcelable(ImageFile.class.getClassLoader());

    }

    /**
     * Lets Android rebuild a TradeTarget through the private Parcel constructor.
     */
    public static final Parcelable.Creator<TradeTarget> CREATOR
            = new Parcelable.Creator<TradeTarget>() {
        @Override
        public TradeTarget createFromParcel(Parcel in) {
            return new TradeTarget(in);
        }

        @Override
        public TradeTarget[] newArray(int size) {
            return new TradeTarget[size];
        }
    };

}
