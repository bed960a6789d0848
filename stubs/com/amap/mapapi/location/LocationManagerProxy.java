/* Stand-in for the AMap SDK (com.amap.mapapi): only what this app calls, not the real library. */
package com.amap.mapapi.location;

import android.app.Activity;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Hands everything on to Android's LocationManager. AMap's own provider "lbs" (cell and Wi-Fi
 * positioning) is answered by the platform's network provider.
 */
public class LocationManagerProxy {

	private LocationManager mLocationManager;

	private LocationManagerProxy(Activity activity) {
		mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Activity activity) {
		return new LocationManagerProxy(activity);
	}

	private static String platformProvider(String provider) {
		return "lbs".equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
	}

	public boolean isProviderEnabled(String provider) {
		return mLocationManager.isProviderEnabled(platformProvider(provider));
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
		mLocationManager.requestLocationUpdates(platformProvider(provider), minTime, minDistance, listener);
	}

	public void removeUpdates(LocationListener listener) {
		mLocationManager.removeUpdates(listener);
	}

	/** Nothing of its own to release. */
	public void destory() {
	}
}
