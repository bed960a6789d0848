/*
 * Callback interface with one method that takes a latitude and a longitude.
 */
package com.jalvotra.expenser.LocationService;

public interface LocationChangedListener {
	void onLocationChanged(double lat,double lon);
}
