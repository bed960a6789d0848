/*
 * Lets the user pick a date on year, month and day wheels and reports each change as a Date. init
 * maps a date to zero-based wheel indices and builds the adapters. onChanged records the turned
 * wheel's index, refits the day wheel to the chosen month, rebuilds mDate and notifies the
 * listener. The constructor calls init with the current date.
 */
package com.jalvotra.expenser.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.frame.utils.DateTime;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class PickerYearMonthDay extends LinearLayout implements
		WheelView.OnWheelChangedListener {
	/**
	 * Year item 0 is YEAR_RANGE_MIN, so a year's index is year minus 1970.
	 */
	private static final int YEAR_RANGE_MIN = 1970;
	private static final int YEAR_RANGE_MAX = 2089;

	private WheelView mDayPicker ;
	private WheelView mMonthPicker;
	private WheelView mYearPicker ;

	/**
	 * Zero-based indices of the selected items; onChanged rebuilds mDate from these alone.
	 */
	private int mLastYearItemIndex;
	private int mLastMonthItemIndex;
	private int mLastDayItemIndex;

	private Context mContext = null;
	protected Date mDate;
	protected Activity mParent;
	protected OnDateChangedListener mOnDateChangedListener = null;
	GregorianCalendar mGregorianCalendar;
	DayOfMonthAdapter mDayAdapter;

	public PickerYearMonthDay(Context context) {
		this(context, null);
	}

	public PickerYearMonthDay(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDayPicker = null;
		mMonthPicker = null;
		mYearPicker = null;
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.wacai_date_picker,
				this, true);
		mDayPicker = (WheelView) findViewById(R.id.id_day);
		mDayPicker.addChangingListener(this);
		mMonthPicker = (WheelView) findViewById(R.id.id_month);
		mMonthPicker.addChangingListener(this);
		mYearPicker = (WheelView) findViewById(R.id.id_year);
		mYearPicker.addChangingListener(this);
		TypedArray attr = context.obtainStyledAttributes(attrs,
				com.jalvotra.expenser.R.styleable.DatePicker);
		boolean isDaysOptionShow = attr.getBoolean(0, true);
		setIsShowDayOption(isDaysOptionShow);
		attr.recycle();

		init(new Date());
	}

	public void setIsShowDayOption(boolean bShow) {
		if (bShow) {
			mDayPicker.setVisibility(View.VISIBLE);
		} else {
			mDayPicker.setVisibility(View.GONE);
		}
	}

	public void setActivity(Activity activity) {
		mParent = activity;
	}

	public interface OnDateChangedListener {
		void onDateChanged(PickerYearMonthDay view, Date date);
	}

	public Date getDate() {
		return mDate;
	}

	public void setOnDateChangedListener(OnDateChangedListener listener) {
		mOnDateChangedListener = listener;
	}

	public void showDaysOption(boolean bShow) {
		mDayPicker.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}

	/**
	 * Once the listener is cleared, onChanged still updates mDate but notifies nobody.
	 */
	public void detach() {
		mOnDateChangedListener = null;
		if (mYearPicker != null) {
			mYearPicker.stop();
		}
		if (mMonthPicker != null) {
			mMonthPicker.stop();
		}
		if (mDayPicker != null) {
			mDayPicker.stop();
		}
	}

	/**
	 * The date is copied, so later edits to the caller's object don't affect mDate. Example: 15
	 * March 2024 gives year index 54, month index 2 and day index 14, and the month adapter starts
	 * on 3 because its items run from 1 to 12.
	 */
	public void init(Date date) {
		mDate = (Date) date.clone();

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int nYear = cal.get(Calendar.YEAR);
		int nMonth = cal.get(Calendar.MONTH);
		int nDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		mLastYearItemIndex = nYear - YEAR_RANGE_MIN;
		mLastMonthItemIndex = nMonth;
		mLastDayItemIndex = nDayOfMonth - 1;
		if (mGregorianCalendar == null) {
			mGregorianCalendar = new GregorianCalendar();
		}
		NumFormatWheelAdapter yearAdapter = new NumFormatWheelAdapter(mContext,
				YEAR_RANGE_MIN, R.layout.list_item_datewithdesc,
				YEAR_RANGE_MAX, nYear, "%04d", mContext.getString(R.string.txtYear),
				false);

		NumFormatWheelAdapter monthAdapter = new NumFormatWheelAdapter(mContext,
				1, R.layout.list_item_datewithdesc, 12, nMonth + 1, null,
				mContext.getString(R.string.txtMonth),true);

		mYearPicker.setAdapter(yearAdapter);
		mMonthPicker.setAdapter(monthAdapter);

		// The day adapter is sized to this month's day count and given the weekday of the month's
		// first day.
		mDayPicker.setAdapter(mDayAdapter = new DayOfMonthAdapter(mContext,
				R.layout.list_item_datewithdesc, -1, DateTime.getDaysCount(nYear,
						nMonth + 1), DateTime
						.getWeekDayIndex(nYear, nMonth + 1, 1), nDayOfMonth - 1));

	}

	/**
	 * Only year and month turns refit the day wheel, because only they change the month length.
	 * mDate is rebuilt from itself, so its time of day is kept.
	 */
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel.equals(mYearPicker)) {
			mLastYearItemIndex = newValue;
			updateDayAdapter();
		} else if (wheel.equals(mMonthPicker)) {
			mLastMonthItemIndex = newValue;
			updateDayAdapter();
		} else if (wheel.equals(mDayPicker)) {
			mLastDayItemIndex = newValue;
			mDayAdapter.setInitPos(mLastDayItemIndex);
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime(mDate);
		cal.set(Calendar.YEAR, mLastYearItemIndex + PickerYearMonthDay.YEAR_RANGE_MIN);
		cal.set(Calendar.MONTH, mLastMonthItemIndex);
		// updateDayAdapter has already clamped the day index, so this day never exceeds the month
		// length.
		cal.set(Calendar.DAY_OF_MONTH, mLastDayItemIndex + 1);

		mDate = cal.getTime();
		if (null != mOnDateChangedListener) {
			mOnDateChangedListener.onDateChanged(this, mDate);
		}
	}

	// 更改日期选项中的天数选项
	private void updateDayAdapter() {
		// Clamps the day index before resizing the adapter. Example: with 31 January selected and
		// the month turned to February 2023, the month has 28 days, so the day index goes from
		// min(30, 27) to 27, which is 28 February.
		DayOfMonthAdapter adapter = (DayOfMonthAdapter) mDayPicker.getAdapter();
		if (adapter != null) {
			int nYear = mLastYearItemIndex + YEAR_RANGE_MIN;
			int nDaysOfMonth = DateTime.getDaysCount(nYear, mLastMonthItemIndex + 1);
			mLastDayItemIndex = Math.min(mLastDayItemIndex, nDaysOfMonth - 1);
			adapter.setDaysOfMonth(nDaysOfMonth);
			adapter.setStartWeekDay(DateTime.getWeekDayIndex(nYear,
					mLastMonthItemIndex + 1, 1));
			mDayPicker.invalidateWheel(true);
		}
	}
}
