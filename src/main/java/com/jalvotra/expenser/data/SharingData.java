/*
 * Mutable holder that pairs a Sharing with int values for heights, a start height, a column index
 * and an id. Each field starts at zero or null and changes only through its setter, and nothing
 * here checks the values or ties them to each other.
 */
package com.jalvotra.expenser.data;

import com.jalvotra.expenser.frame.data.Sharing;

public class SharingData {
	private int mHeight;
	private int mBitmapHeight;
	private int mStartHeight;
	private int mColumnIndex;
	private int mId;
	
	private Sharing mSharing;
	
	public Sharing getSharing() {
		return mSharing;
	}
	
	public void setSharing(Sharing sharing) {
		mSharing = sharing;
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	public void setHeight(int height) {
		mHeight = height;
	}
	
	public int getBitmapHeight() {
		return mBitmapHeight;
	}

	public void setBitmapHeight(int bitmapHeight) {
		this.mBitmapHeight = bitmapHeight;
	}

	public int getStartHeight() {
		return mStartHeight;
	}

	public void setStartHeight(int startHeight) {
		this.mStartHeight = startHeight;
	}

	public int getColumnIndex() {
		return mColumnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.mColumnIndex = columnIndex;
	}
	
	public void setId(int id) {
		mId = id;
	}
	
	public int getId() {
		return this.mId;
	}
}
