/*
 * Holds a location-based search condition (coordinates, distance, city, category and sort scheme)
 * and turns it into a JSON request body.
 */
package com.jalvotra.expenser.frame.data;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteCondition {
	private long mLatitude;
	private long mLongitude;
	private double mDistance;
	private String city;
	private int cat;
	private int sort = 0;

	public SiteCondition(long lat, long lng, double distance) {
		mLatitude = lat;
		mLongitude = lng;
		mDistance = distance;
	}

	/**
	 * Returns the stored long widened to double.
	 */
	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(long latitude) {
		this.mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(long longitude) {
		this.mLongitude = longitude;
	}

	public double getDistance() {
		return mDistance;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setDistance(double distance) {
		this.mDistance = distance;
	}

	public int getCat() {
		return cat;
	}

	public void setCat(int cat) {
		this.cat = cat;
	}

	// 排序方案，默认0
	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	/**
	 * Coordinates and distance are sent only when greater than zero, so zero and negative values
	 * are left out. A null city drops its key under org.json put. cat and sort are always sent,
	 * with sort as 0 unless it was set.
	 */
	public JSONObject generateJSON() {
		JSONObject ret = new JSONObject();
		try {
			if (mLatitude > 0)
				ret.put("latitude", mLatitude);

			if (mLongitude > 0)
				ret.put("longitude", mLongitude);

			if (mDistance > 0)
				ret.put("distance", mDistance);

			ret.put("city", city);

			ret.put("cat", cat);
			ret.put("sort", sort);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

}
