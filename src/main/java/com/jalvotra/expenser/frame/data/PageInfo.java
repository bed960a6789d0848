/*
 * PageInfo carries paging for list requests. The start index and page size go out through
 * generateJSON as "startIndex" and "size", and the total count comes back through parsePageInfo.
 * mTotalSize stays 0 until a response with totalSize is parsed.
 */
package com.jalvotra.expenser.frame.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PageInfo {

    private int mStartIndex;
    private int mPageSize;
    private int mTotalSize;
    
	public int getStartIndex() {
		return mStartIndex;
	}

	public void setStartIndex(int startIndex) {
		this.mStartIndex = startIndex;
	}

	public int getPageSize() {
		return mPageSize;
	}

	public void setPageSize(int nPageSize) {
		this.mPageSize = nPageSize;
	}

	public int getTotalSize() {
		return mTotalSize;
	}

	public PageInfo(int startIndex, int nPageSize) {
		mStartIndex = startIndex;
		mPageSize = nPageSize;
	}

	public JSONObject generateJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("startIndex", mStartIndex);
			json.put("size", mPageSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public void parsePageInfo(JSONObject json) {
		// Checking isNull first keeps the earlier total when the key is missing or JSON null,
		// instead of resetting it to 0 through optInt.
		if (null != json && !json.isNull("totalSize")) {
			mTotalSize = json.optInt("totalSize");
		}
	}
}
