/*
 * Supplies a wheel with the integers from mMinValue to mMaxValue inclusive, using the base
 * adapter's default text views, which configureTextView centers vertically. Text comes from the
 * format string plus the unit, or from the twelve-entry month table when mIsNeedTransNum is set.
 * The initial center index is the initial value minus the minimum.
 */
package com.jalvotra.expenser.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Numeric Wheel adapter.
 */
public class NumericWheelAdapter extends AbstractWheelAdapter
{
    // Values
    private int mMinValue;
    private int mMaxValue;
    private int mInitialPos;
    private String mFormat;
    private String mUnit;
    private boolean mIsNeedTransNum;
    private String[] mMonth = {"一", "二", "三", "四", "五", "六", 
						          "七", "八", "九", "十", "十一" , "十二"};
    
    /**
     * Constructor
     * @param context the current context
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     */
    public NumericWheelAdapter(Context context, int minValue, int maxValue, int initValue, String format, String unit)
    {
    	// The short constructor always turns month names off.
    	this(context, minValue, maxValue, initValue, format, unit, false);
    	
    }
    
    public NumericWheelAdapter(Context context, int minValue, int maxValue, int initValue, String format, String unit, boolean isNeedTransNum) {
        super(context);
        this.mMinValue = minValue;
        this.mMaxValue = maxValue;
        this.mFormat = format;
        this.mUnit = unit;
        this.mInitialPos = initValue;
        this.mIsNeedTransNum = isNeedTransNum;
    }

    @Override
    protected void configureTextView(TextView view)
    {
    	if (view == null) {
    		return;
    	}
        super.configureTextView(view);
        // setGravity replaces the whole gravity value, so any horizontal gravity set by the base
        // styling is dropped.
        view.setGravity(Gravity.CENTER_VERTICAL);
    }
    
    @Override
    public CharSequence getItemText(int index)
    {
        // Index 0 maps to mMinValue. Month mode reads mMonth[value - 1], so it expects values from
        // 1 to 12. Indexes outside the range return null.
        if (index >= 0 && index < getItemsCount()) {
        	int value = mMinValue + index;
        	if (mIsNeedTransNum) {
        		return mMonth[value - 1] + mUnit;
        	} else {
        		return mFormat != null ? String.format(mFormat, value) + mUnit : Integer.toString(value) + mUnit;
        	}
        }
        return null;
    }

    @Override
    public int getItemsCount()
    {
        // Both ends count, so the range 0 to 59 gives 60 items.
        return mMaxValue - mMinValue + 1;
    }

	@Override
	public int getCenterItemInitIndex() {
		// Turns the initial value into a position: an initial value of 5 with a minimum of 1 gives
		// index 4.
		return mInitialPos - mMinValue;
	}
}
