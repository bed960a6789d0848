/*
 * Holds a Tag together with a choose flag that starts false and changes only through setChoose.
 */
package com.jalvotra.expenser.data;

import com.jalvotra.expenser.frame.data.Tag;

public class TagData {
	private boolean mIsChoose;
	private Tag mTag;
	
	public Tag getTag() {
		return mTag;
	}
	
	public void setTag(Tag tag) {
		mTag = tag;
	}
	
	public boolean isChoose() {
		return mIsChoose;
	}
	
	public void setChoose(boolean choose) {
		mIsChoose = choose;
	}
	
}
