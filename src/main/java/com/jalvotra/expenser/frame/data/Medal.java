/*
 * Medal holds one medal's data read from a server JSON object and carries it between Android
 * components as a Parcelable. initFromJSON fills the id, name, description, flag, new marker,
 * expiry and rule texts and the image, while the type comes only from setType or a Parcel.
 * writeToParcel and the private Parcel constructor must handle fields in the same order, after the
 * base class fields, or values land in the wrong fields.
 */
package com.jalvotra.expenser.frame.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Medal extends ExpenserData implements Parcelable {
	public static final int TYPE_ALL = 0;
	public static final int TYPE_BROUGHT = 1;
	public static final int TYPE_NOTBROUGHT = 2;


	private static final String JSON_K_FLAG = "flag";
	private static final String JSON_K_NAME = "name";
	private static final String JSON_K_DESCR = "descr";
	
	private static final String JSON_K_ISNEW = "isNew";
	
	private static final String JSON_K_IMGURL = "imgUrl";
	
	private static final String JSON_K_EXPIREDES = "expireDes";
	private static final String JSON_K_RULEDESC = "ruleDesc";
	
	
	public static final  String JSON_K_ARRAYTAG = "medals";
	
	private String mName;
	private String mDescr;
	/**
	 * Starts at -1; a Medal built without JSON keeps that value, while initFromJSON replaces it
	 * with optInt's result, which is 0 when the key is missing.
	 */
	private int mFlag = -1;
	private int mIsNew;	
	private String mExpireDes;
	private String mRuleDesc;
	/**
	 * Filled only by setType or from a Parcel, never by initFromJSON.
	 */
	private int mType;
	private ImageFile mImg;
	

	public Medal() {
		
	}
	
	public Medal(JSONObject jsonObject) {
		initFromJSON(jsonObject);
	}
	
	@Override
	public void save() {
		
	}
	
	/**
	 * A null object leaves every field unchanged. Missing keys give 0 or an empty string by the
	 * opt rules, so an absent imgUrl still yields an ImageFile built from an empty string.
	 */
	public void initFromJSON(JSONObject jsonObject) {
		if (null != jsonObject) {
			mId = jsonObject.optLong("id");
			mName = jsonObject.optString(JSON_K_NAME);
			mDescr = jsonObject.optString(JSON_K_DESCR);
			mFlag = jsonObject.optInt(JSON_K_FLAG);
			mIsNew = jsonObject.optInt(JSON_K_ISNEW);
			
			mExpireDes = jsonObject.optString(JSON_K_EXPIREDES);
			mRuleDesc = jsonObject.optString(JSON_K_RULEDESC);
			
			mImg = new ImageFile(jsonObject.optString(JSON_K_IMGURL));
		}
		
	}
	
	public int getType(){
		return mType;
	}
	
	public void setType(int type){
		mType = type;
	}
	
	public String getName(){
		return mName;
	}
	
	public String getDescr(){
		return mDescr;
	}
	
	public int getFlag() {
		return mFlag;
	}
	
	public void setFlag(int flag) {
		mFlag = flag;
	}

	
	public int getisNew(){
		return mIsNew;
	}

	public String getExpireDes() {
		return mExpireDes;
	}

	public ImageFile getImg() {
		return mImg;
	}

	public String getRuleDesc() {
		return mRuleDesc;
	}
	
	/******************************实现Parcelable*********************************/

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mName);
		dest.writeString(mDescr);
		dest.writeString(mExpireDes);
		dest.writeString(mRuleDesc);
		dest.writeInt(mFlag);
		dest.writeInt(mIsNew);
		dest.writeInt(mType);
		// A null mImg is written as a null marker, and the matching readParcelable then returns
		// null.
		dest.writeParcelable(mImg, 0);
	}
	
	public static final Parcelable.Creator<Medal> CREATOR
     = new Parcelable.Creator<Medal>() {
		public Medal createFromParcel(Parcel in) {
			return new Medal(in);
	    }
		
		public Medal[] newArray(int size) {
			return new Medal[size];
		}
	};
	
	/**
	 * Reads in exactly the order writeToParcel wrote; ImageFile's class loader is passed so the
	 * nested Parcelable can be rebuilt.
	 */
	private Medal(Parcel in) {
		super(in);
		mName = in.readString();
		mDescr = in.readString();
		mExpireDes = in.readString();
		mRuleDesc = in.readString();
		mFlag = in.readInt();
		mIsNew = in.readInt();
		mType = in.readInt();
		mImg = in.readParcelable(ImageFile.class.getClassLoader());
	}
}
