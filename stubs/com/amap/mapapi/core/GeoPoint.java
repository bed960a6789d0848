/* Stand-in for the AMap SDK (com.amap.mapapi): only what this app calls, not the real library. */
package com.amap.mapapi.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point on the map in microdegrees (degrees * 1E6).
 */
public class GeoPoint implements Parcelable {

	private int mLatitudeE6;
	private int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mLatitudeE6);
		dest.writeInt(mLongitudeE6);
	}

	public static final Parcelable.Creator<GeoPoint> CREATOR = new Parcelable.Creator<GeoPoint>() {
		public GeoPoint createFromParcel(Parcel in) {
			return new GeoPoint(in.readInt(), in.readInt());
		}

		public GeoPoint[] newArray(int size) {
			return new GeoPoint[size];
		}
	};
}
