/* Stand-in for the AMap SDK (com.amap.mapapi): only what this app calls, not the real library. */
package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

import java.util.List;

/**
 * Moves and zooms its MapView.
 */
public class MapController {

	private MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.moveTo(point, mMapView.getZoomLevel());
	}

	public int setZoom(int zoomLevel) {
		mMapView.moveTo(mMapView.getMapCenter(), zoomLevel);
		return zoomLevel;
	}

	/** Centres on the middle of the points' bounding box, at the highest zoom that shows them all. */
	public void setFitView(List<GeoPoint> points) {
		if (points.isEmpty()) {
			return;
		}
		int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE;
		int minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;
		for (GeoPoint p : points) {
			minLat = Math.min(minLat, p.getLatitudeE6());
			maxLat = Math.max(maxLat, p.getLatitudeE6());
			minLon = Math.min(minLon, p.getLongitudeE6());
			maxLon = Math.max(maxLon, p.getLongitudeE6());
		}
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM
				&& ((maxLon - minLon) * 256.0 * (1 << zoom) / 360E6 > mMapView.getWidth()
				|| (maxLat - minLat) * 256.0 * (1 << zoom) / 360E6 > mMapView.getHeight())) {
			zoom--;
		}
		mMapView.moveTo(new GeoPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2), zoom);
	}
}
