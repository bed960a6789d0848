/*
 * A wheel adapter whose items are the days 1 to mDaysOfMonth. Each item is drawn by onConfigView
 * into R.id.listitem1 of an inflated layout, with the day-suffix string added, so it needs a
 * positive item layout id. getItemText gives null because that text path is not used. The starting
 * center index is mInitPos, which the setters keep at or below the last day.
 */
package com.jalvotra.expenser.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalvotra.expenser.R;

public class DayOfMonthAdapter extends AbstractWheelAdapter {

    private int mDaysOfMonth;
    private int mStartWeekDay;
    private int mInitPos;
    

    public int getDaysOfMonth() {
        return mDaysOfMonth;
    }

    public void setDaysOfMonth(int nDaysOfMonth) {
    	this.mDaysOfMonth = nDaysOfMonth;
    	// If the month shrinks, the initial position is pulled back. Going from 31 days to 28 with
    	// mInitPos 30 gives 27.
    	mInitPos = Math.min(mInitPos, mDaysOfMonth - 1);
    }
    
    public int getInitPos() {
        return mInitPos;
    }
    
    public void setInitPos(int nInitPos) {
    	// Limited by the current day count, so setDaysOfMonth should come first when both change.
    	this.mInitPos = Math.min(nInitPos, mDaysOfMonth - 1);
    }

    public int getStartWeekDay() {
        return mStartWeekDay;
    }

    public void setStartWeekDay(int nStartWeekDay) {
    	this.mStartWeekDay = nStartWeekDay;
    }

    public DayOfMonthAdapter(Context context, int itemResource,
            int emptyResource, int nMaxDay, int nStartWeekDay, int initPos) {
        super(context, itemResource, emptyResource);
        // Unlike the setters, the constructor stores initPos without limiting it.
        this.mDaysOfMonth = nMaxDay;
        this.mStartWeekDay = nStartWeekDay;
        this.mInitPos = initPos;
    }
    
    @Override
    public int getItemsCount() {
        return mDaysOfMonth;
    }

    @Override
    protected CharSequence getItemText(int index) {
        return null;
    }
    
    @Override
    protected void onConfigView(View view, int index) {
    	
    	// Empty slots (index -1) and null views are skipped.
    	if(view != null && index >= 0) {
            StringBuilder date = new StringBuilder();
            // The index starts at 0, so index 0 shows day 1 followed by the suffix string.
            date.append(index + 1);
            date.append(mContext.getResources().getString(R.string.txtDay));
            TextView tv1 = (TextView) view.findViewById(R.id.listitem1);
            tv1.setText(date);	
    	}
    }
    
    @Override
    public int getCenterItemInitIndex() {
        return mInitPos;
    }
}
