/*
 * Feeds a wheel with the place names whose parentId matches a given id, read from the location
 * table in the app database. getLocationByParentId loads the rows into LocationData objects, and
 * onConfigView puts each name into the item's listitem1 text view. setLocation swaps in another
 * parent's list and resets the start position to 0.
 */
package com.jalvotra.expenser.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.data.LocationData;
import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.Location;

import java.util.ArrayList;

public class LocationAdapter extends AbstractWheelAdapter {

	/**
	 * Index the wheel centers on at first; it is not checked against the list size.
	 */
	private int mInitialPos;
	private ArrayList<LocationData> mLocations = new ArrayList<LocationData>();

	public LocationAdapter(Context context, int itemResource, int init,
			long parentId) {
		super(context, itemResource, -1);
		mLocations = getLocationByParentId(parentId);
		mInitialPos = init;
	}

	@Override
	protected void onConfigView(View v, int index) {
		if (null == v) {
			return;
		}
		TextView tv = (TextView) v.findViewById(R.id.listitem1);
		tv.setText(getItemText(index));
	}

	public int getItemsCount() {
		return mLocations.size();
	}

	@Override
	protected CharSequence getItemText(int i) {
		return mLocations.get(i).getLocation().getName();
	}

	@Override
	public int getCenterItemInitIndex() {
		return mInitialPos;
	}

	public void setInitialPos(int index) {
		mInitialPos = index;
	}
	
	public void setLocation(long parentId) {
		mInitialPos = 0;
		mLocations = getLocationByParentId(parentId);
	}

	/**
	 * Each row becomes a Location wrapped together with its cursor position as index, so the
	 * indexes run 0, 1, 2 in query order. Any exception while querying or reading empties the list
	 * instead of returning part of it, and the cursor is closed in every case.
	 */
	public static ArrayList<LocationData> getLocationByParentId(long parentId) {
		Cursor c = null;
		ArrayList<LocationData> city = new ArrayList<LocationData>();
		try {
			StringBuilder sql = new StringBuilder(
					"select * from location where parentId = " + parentId);
			c = Frame.getInstance().getDB().rawQuery(sql.toString(), null);
			if (c != null && c.moveToFirst()) {
				do {
					LocationData location = new LocationData();
					Location loca = new Location();
					loca.setId(c.getLong(c.getColumnIndex("id")));
					loca.setName(c.getString(c.getColumnIndex("name")));
					loca.setCode(c.getInt(c.getColumnIndex("code")));
					loca.setGrade(c.getInt(c.getColumnIndex("grade")));
					loca.setParentId(c.getLong(c.getColumnIndex("parentId")));
					location.setLocation(loca);
					location.setIndex(c.getPosition());
					city.add(location);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			city.clear();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return city;
	}
}
