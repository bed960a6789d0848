/*
 * Calendar helpers for packed dates, month lengths and weekdays, all in the default time zone and
 * with 1-based months.
 */
package com.jalvotra.expenser.frame.utils;

import java.util.Calendar;

/**
 * 日期计算工具
 */
public class DateTime {

	/**
	 * 返回yyyyMMdd形式的日期，例如20120415
	 */
	public static int getYMD(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		// Packs the date as one decimal number; e.g. 15 April 2012 gives 2012*10000 + 4*100 + 15 =
		// 20120415.
		return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100
				+ cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 某年某月的天数，month为1到12
	 */
	public static int getDaysCount(int year, int month) {
		Calendar cal = Calendar.getInstance();
		// clear() drops the current time fields so that only the year, month and day set here
		// count.
		cal.clear();
		cal.set(year, month - 1, 1);
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 某天是星期几，0为星期日，6为星期六；month为1到12
	 */
	public static int getWeekDayIndex(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day);
		// DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting one gives 0 to 6.
		return cal.get(Calendar.DAY_OF_WEEK) - 1;
	}
}
