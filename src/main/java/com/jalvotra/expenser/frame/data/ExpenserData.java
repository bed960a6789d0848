/*
 * Base class for data objects that carry a numeric id and a deletion flag. It gives them a shared
 * Parcel layout plus helpers for SQL text and location name lookup. Comment calls super first when
 * writing and when reading, so these two fields lead its parcel.
 */
package com.jalvotra.expenser.frame.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.jalvotra.expenser.frame.Frame;

public abstract class ExpenserData implements Parcelable {

	protected long mId;
	
	protected boolean mIsDelete;
	
	protected static final String JSON_K_ID = "id";
	protected static final String JSON_K_DELETED = "isDeleted";
	
	public static final long MSPS = 1000L;
	
	public long getId() {
		return mId;
	}

	public void setId(long mId) {
		this.mId = mId;
	}
	
	public boolean isDelete() {
		return mIsDelete;
	}
	
	public void setDelete(boolean bIsDelete){
		this.mIsDelete = bIsDelete;
	}

	public void delete(){
		
		Log.e("ExpenserData", "Abstract Class not support delete!");
		
	}
	
	public abstract void save();

	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeLong(mId);
		
		// The flag travels as a one-element boolean array, and the Parcel constructor reads it
		// into a one-element array, so both sides must keep that length.
		dest.writeBooleanArray(new boolean[] { mIsDelete });
	}
	
	protected ExpenserData() {
		
	}
	
	protected ExpenserData(Parcel parcel) {
		
		super();
		
		mId = parcel.readLong();
		
		boolean b[] = new boolean[1];
		
		parcel.readBooleanArray(b);
		
		if (b.length > 0) {
			
			mIsDelete = b[0];
			
		}
		
	}
	
	/**
	 * Doubles each single quote so text can sit inside a quoted SQL literal: it's becomes it''s,
	 * and null becomes an empty string.
	 */
	public static String safeSQLString(String strSrcString) {

		return strSrcString == null ? "" : strSrcString.replace("'", "''");

	}

	/**
	 * Returns the name in the location row with this id, or null when there is none; the id is a
	 * long, so it is appended to the SQL as digits.
	 */
	public String getLocationNameById(long id) {
		String name = null;
		Cursor c = null;
		try {

			c = Frame.getInstance().getDB().rawQuery("select name from location where id = " + id, null);

			if (c == null || !c.moveToFirst()) {
				return name;
			}

			name = c.getString(0);

		} finally {
			if (c != null) {
				c.close();
			}
		}
		return name;
	}
	
}
