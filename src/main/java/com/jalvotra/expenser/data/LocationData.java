/*
 * Holds a Location together with an int index; both fields start at their defaults and change only
 * through their setters.
 */
package com.jalvotra.expenser.data;

import com.jalvotra.expenser.frame.data.Location;

public class LocationData {
	private int mIndex;
	private Location mLocation;
	
	public Location getLocation() {
		return mLocation;
	}
	
	public void setLocation(Location location) {
		mLocation = location;
	}
	
	public int getIndex() {
		return mIndex;
	}
	
	public void setIndex(int index) {
		mIndex = index;
	}
}
