/*
 * Holds one place's details (name, category, rate, cost, address, city, phone, source, distance,
 * usefulness flag and coordinates) as public mutable fields, next to string constants that give
 * key names for most of them.
 */
package com.jalvotra.expenser.LocationService;

public class WacaiLocation implements Comparable<WacaiLocation> {
	public static final String FIELD_CATE = "cate";
	public static final String FIELD_COST = "cost";
	public static final String FILED_RATE = "rate";
	public static final String FIELD_ADDRESS = "address";
	public static final String FIELD_CITY = "city";
	public static final String FILED_PHONE = "phone";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_LAT = "lat";
	public static final String FIELD_LON = "lon";
	public static final String FIELD_DISTANCE = "distance";
	public static final String FIELD_UUID = "uuid";
	public static final String FIELD_SOURCE = "source";
	public String mName;
	public String mCate;
	public String mRate;
	public String mCost;
	public String mAddress;
	public String mCity;
	public String mPhone;
	public String mSourceType;
	public String mSourceId;
	/**
	 * Distance is held as text, not as a number, unlike the coordinates below.
	 */
	public String mDistance;
	public boolean mIsUseful;
	/**
	 * Coordinates default to 0.0 until assigned.
	 */
	public double mLon;
	public double mLat;

	@Override
	public int compareTo(WacaiLocation another) {
		// Every pair compares as equal, so a stable sort such as Collections.sort leaves a list of
		// these in its existing order.
		return 0;
	}
}
