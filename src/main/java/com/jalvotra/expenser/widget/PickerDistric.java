/*
 * Drives three linked wheels that pick a province, a city and a region from the location table,
 * where each row points to the level above through parentId and provinces are the rows under
 * parentId 1. init builds one LocationAdapter per wheel, from either the given ids or the first
 * entry at each level. onChanged keeps the lower wheels in step by repointing their adapters at
 * the newly chosen parent. The selection lives in mProvince, mCity and mRegion, and init must run
 * before any wheel turns.
 */
package com.jalvotra.expenser.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.data.LocationData;
import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.Location;

public class PickerDistric extends LinearLayout implements WheelView.OnWheelChangedListener {
	private WheelView mProvincePicker;
	private WheelView mCityPicker;
	private WheelView mRegionPicker;
	/**
	 * Current selection at each level, each holding its Location row and its position among its
	 * siblings; mRegion can be null.
	 */
	private LocationData mProvince;
	private LocationData mCity;
	private LocationData mRegion;

	private Context mContext = null;

	public PickerDistric(Context context) {
		this(context, null);
	}

	public PickerDistric(Context context, AttributeSet attrs) {
		super(context, attrs);
		mProvincePicker = null;
		mCityPicker = null;
		mRegionPicker = null;
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.wacai_date_picker,
				this, true);
		// The layout is the one the date picker uses, so its day, month and year wheels serve here
		// as region, city and province.
		mRegionPicker = (WheelView) findViewById(R.id.id_day);
		mRegionPicker.addChangingListener(this);
		mCityPicker = (WheelView) findViewById(R.id.id_month);
		mCityPicker.addChangingListener(this);
		mProvincePicker = (WheelView) findViewById(R.id.id_year);
		mProvincePicker.addChangingListener(this);
		TypedArray attr = context.obtainStyledAttributes(attrs,
				com.jalvotra.expenser.R.styleable.DatePicker);
		// Index 0 of the DatePicker styleable decides whether the region wheel shows; it shows
		// when the attribute is absent.
		boolean isDaysOptionShow = attr.getBoolean(0, true);
		setIsShowDayOption(isDaysOptionShow);

		attr.recycle();
	}

	public void setIsShowDayOption(boolean bShow) {
		if (bShow) {
			mRegionPicker.setVisibility(View.VISIBLE);
		} else {
			mRegionPicker.setVisibility(View.GONE);
		}
	}

	/**
	 * Scans the children of pid in query order and returns the one whose id matches, with its row
	 * position as the index that init uses as the wheel's starting item. For example, if parent 1
	 * has ids 5, 9 and 12 and id is 9, the result holds row 9 with index 1. No rows, no match or
	 * an exception all give a new LocationData with no location or index set.
	 */
	public static LocationData getLocation(long pid, long id) {
		LocationData location = new LocationData();
		Cursor localCursor = null;
		try {
			StringBuilder sqlBuild = new StringBuilder(
					"select * from location where parentId = " + pid);
			localCursor = Frame.getInstance().getDB()
					.rawQuery(sqlBuild.toString(), null);
			if (localCursor != null) {
				if (!localCursor.moveToFirst()) {
					return location;
				}
				do {
					location = new LocationData();
					Location item = new Location();
					item.setId(localCursor.getLong(localCursor
							.getColumnIndex("id")));
					item.setName(localCursor.getString(localCursor
							.getColumnIndex("name")));
					item.setCode(localCursor.getInt(localCursor
							.getColumnIndex("code")));
					item.setGrade(localCursor.getInt(localCursor
							.getColumnIndex("grade")));
					item.setParentId(localCursor.getLong(localCursor
							.getColumnIndex("parentId")));
					location.setLocation(item);
					location.setIndex(localCursor.getPosition());
					if (item.getId() == id) {
						return location;
					}
				} while (localCursor.moveToNext());
				location = new LocationData();
				return location;
			}
			location = new LocationData();
			return location;
		} catch (Exception e) {
			location = new LocationData();
			return location;
		} finally {
			if (localCursor != null) {
				localCursor.close();
			}
		}
	}

	/**
	 * Returns the name of the row with this id, or an empty string when there is no such row or
	 * the query throws.
	 */
	public static String getName(long id) {
		Cursor localCursor = null;
		try {
			StringBuilder sqlBuild = new StringBuilder(
					"select * from location where id = " + id);
			localCursor = Frame.getInstance().getDB()
					.rawQuery(sqlBuild.toString(), null);
			if (localCursor != null) {
				if (!localCursor.moveToFirst()) {
					return "";
				}
				String name = localCursor.getString(localCursor
							.getColumnIndex("name"));
				return name;
			}else{
				return "";
			}
			
		} catch (Exception e) {
			return "";
		} finally {
			if (localCursor != null) {
				localCursor.close();
			}
		}
	}

	/**
	 * When rid or cid is not positive, all ids are ignored and the first entry at each level is
	 * taken. Otherwise each id is resolved under the parent found one level up, so cid must be a
	 * child of that province and rid a child of that city.
	 */
	public void init(long rid, long cid, long pid) {
		if (rid <= 0 || cid <= 0) {
			mProvince = (LocationData) LocationAdapter.getLocationByParentId(1).get(0);
			mCity = (LocationData) LocationAdapter.getLocationByParentId(
					mProvince.getLocation().getId()).get(0);
			try {
				mRegion = (LocationData) LocationAdapter.getLocationByParentId(
						mCity.getLocation().getId()).get(0);
			} catch (Exception e) {
			}
		} else {// 从已获取的id设置属性
			mProvince = getLocation(1, pid);
			mCity = getLocation(mProvince.getLocation().getId(), cid);
			if (rid > 0) {
				mRegion = getLocation(mCity.getLocation().getId(), rid);
			} else {
				mRegion = null;
			}
		}

		// Each adapter gets the item to start on and the parent id whose children it lists; a null
		// region starts at item 0.
		WheelViewAdapter provinceAdapter = new LocationAdapter(mContext,
				R.layout.list_item_datewithdesc, mProvince.getIndex(), 1);
		WheelViewAdapter regionAdapter = new LocationAdapter(mContext,
				R.layout.list_item_datewithdesc,
				(mRegion == null ? 0 : mRegion.getIndex()), mCity.getLocation()
						.getId());
		WheelViewAdapter cityAdapter = new LocationAdapter(mContext,
				R.layout.list_item_datewithdesc, mCity.getIndex(),
				mProvince.getLocation().getId());
		mProvincePicker.setAdapter(provinceAdapter);
		mCityPicker.setAdapter(cityAdapter);
		mRegionPicker.setAdapter(regionAdapter);
	}

	/**
	 * A province turn repoints the city and region adapters and resets both selections to the
	 * first child; a city turn does the same for regions; a region turn only updates mRegion.
	 * newValue is used as an index into the list that getLocationByParentId returns for the
	 * current parent.
	 */
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel.equals(mProvincePicker)) {
			mProvince = (LocationData) LocationAdapter.getLocationByParentId(1).get(newValue);
			updateCityAdapter(mProvince.getLocation().getId());
			mCity = (LocationData) LocationAdapter.getLocationByParentId(
					mProvince.getLocation().getId()).get(0);
			updateRegionAdapter(mCity.getLocation().getId());
			// If the region lookup throws, mRegion is cleared rather than left pointing into the
			// previous city.
			try {
				mRegion = (LocationData) LocationAdapter.getLocationByParentId(
						mCity.getLocation().getId()).get(0);
			} catch (Exception e) {
				mRegion = null;
			}
		} else if (wheel.equals(mCityPicker)) {
			mCity = (LocationData) LocationAdapter.getLocationByParentId(
					mProvince.getLocation().getId()).get(newValue);
			updateRegionAdapter(mCity.getLocation().getId());
			try {
				mRegion = (LocationData) LocationAdapter.getLocationByParentId(
						mCity.getLocation().getId()).get(0);
			} catch (Exception e) {
				mRegion = null;
			}
		} else if (wheel.equals(mRegionPicker)) {
			try {
				mRegion = (LocationData) LocationAdapter.getLocationByParentId(
						mCity.getLocation().getId()).get(newValue);
			} catch (Exception e) {
				mRegion = null;
			}
		}
	}

	/**
	 * Repoints the existing city adapter at a new parent and redraws the wheel; does nothing until
	 * init has installed an adapter.
	 */
	private void updateCityAdapter(long lid) {
		LocationAdapter adapter = (LocationAdapter) mCityPicker.getAdapter();
		if (adapter != null) {
			adapter.setLocation(lid);
			mCityPicker.invalidateWheel(true);
		}
	}

	private void updateRegionAdapter(long lid) {
		LocationAdapter adapter = (LocationAdapter) mRegionPicker.getAdapter();
		if (adapter != null) {
			adapter.setLocation(lid);
			mRegionPicker.invalidateWheel(true);
		}
	}

	public LocationData getProvince() {
		return mProvince;
	}

	/**
	 * The setters change only the stored selection; they neither move nor repopulate any wheel.
	 */
	public void setProvince(LocationData mProvince) {
		this.mProvince = mProvince;
	}

	public LocationData getCity() {
		return mCity;
	}

	public void setCity(LocationData mCity) {
		this.mCity = mCity;
	}

	public LocationData getRegion() {
		return mRegion;
	}

	public void setRegion(LocationData mRegion) {
		this.mRegion = mRegion;
	}

}
