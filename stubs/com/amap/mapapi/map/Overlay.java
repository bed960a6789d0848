/* Stand-in for the AMap SDK (com.amap.mapapi): only what this app calls, not the real library. */
package com.amap.mapapi.map;

import android.graphics.Canvas;

import com.amap.mapapi.core.GeoPoint;

/**
 * Something drawn on a MapView; MapView draws its overlays in order and offers them taps, top one first.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
