/* Stand-in for the AMap SDK (com.amap.mapapi): only what this app calls, not the real library. */
package com.amap.mapapi.map;

import android.graphics.Point;

import com.amap.mapapi.core.GeoPoint;

/**
 * A plain linear projection: the map centre sits at the middle of the view and one degree is
 * 256 * 2^zoom / 360 pixels, as on a 256-pixel tile map at that zoom level.
 */
public class Projection {

	private MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	/** Pixels per microdegree at the map's zoom level. */
	double scale() {
		return 256.0 * (1 << mMapView.getZoomLevel()) / 360E6;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint c = mMapView.getMapCenter();
		out.x = mMapView.getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - c.getLongitudeE6()) * scale());
		out.y = mMapView.getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - c.getLatitudeE6()) * scale());
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mMapView.getMapCenter();
		return new GeoPoint(c.getLatitudeE6() - (int) Math.round((y - mMapView.getHeight() / 2) / scale()),
				c.getLongitudeE6() + (int) Math.round((x - mMapView.getWidth() / 2) / scale()));
	}
}
