/* Stand-in for the AMap SDK (com.amap.mapapi): only what this app calls, not the real library. */
package com.amap.mapapi.core;

import android.graphics.drawable.Drawable;

/**
 * One marker of an ItemizedOverlay: a point, a title and its own marker (null: the overlay's default).
 */
public class OverlayItem {

	private GeoPoint mPoint;
	private String mTitle;
	private Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public Drawable getMarker() {
		return mMarker;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}
}
