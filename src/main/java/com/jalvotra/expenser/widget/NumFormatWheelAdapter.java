/*
 * Supplies a wheel with the consecutive integers from mMinValue to mMaxValue, each shown in the
 * item layout's listitem1 text view. Each value is rendered through the format string plus the
 * unit, or through the twelve-entry month table when mIsNeedTransNum is set. The initial center
 * index is the initial value's offset from the minimum.
 */
package com.jalvotra.expenser.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalvotra.expenser.R;

public class NumFormatWheelAdapter extends AbstractWheelAdapter {
	
	
	// Values
	private int mMinValue;
	private int mMaxValue;
	private int mInitialPos;
	private String mFormat;
	private String mUnit;
	private boolean mIsNeedTransNum;
	private String[] mMonth = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十",
			"十一", "十二" };

	/**
	 * Constructor
	 * 
	 * @param context
	 *            the current context
	 * @param minValue
	 *            the wheel min value
	 * @param maxValue
	 *            the wheel max value
	 */
	public NumFormatWheelAdapter(Context context, int minValue, int itemRes,
			int maxValue, int initValue, String format, String unit,
			boolean isNeedTransNum) {
		super(context, itemRes, -1);
		mMinValue = minValue;
		mMaxValue = maxValue;
		mFormat = format;
		mUnit = unit;
		mInitialPos = initValue;
		mIsNeedTransNum = isNeedTransNum;
	}

	@Override
	public CharSequence getItemText(int index) {
		// Indexes outside the range give null. With mMinValue 1, index 4 is value 5: format "%02d"
		// with unit "x" gives "05x", while month mode returns mMonth[4] plus the unit, so that
		// mode needs values from 1 to 12.
		if (index >= 0 && index < getItemsCount()) {
			int value = mMinValue + index;
			if (mIsNeedTransNum) {
				return mMonth[value - 1] + mUnit;
			} else {
				return mFormat != null ? String.format(mFormat, value) + mUnit
						: Integer.toString(value) + mUnit;
			}
		}
		return null;
	}

	public int getItemsCount() {
		// Both ends count, so the range 1 to 12 gives 12 items.
		return mMaxValue - mMinValue + 1;
	}

	@Override
	protected void onConfigView(View v, int index) {
		if (null == v) {
			return;
		}
		TextView tv = (TextView) v.findViewById(R.id.listitem1);
		tv.setText(getItemText(index));
	}

	@Override
	public int getCenterItemInitIndex() {
		// An initial value of 2000 with a minimum of 1990 centers index 10.
		return mInitialPos - mMinValue;
	}
	
}
