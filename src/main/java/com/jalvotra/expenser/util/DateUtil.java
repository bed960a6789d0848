/*
 * Formats timestamps for display and converts indexes to spreadsheet-style letter labels.
 * formatSharingTime compares calendar dates with the shared formatters to choose a today,
 * yesterday or month-day label, and toLetterString recurses on the index to build labels past Z.
 */
package com.jalvotra.expenser.util;

import android.content.Context;

import com.jalvotra.expenser.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateUtil
{
    
    /**
     * Full date with Chinese year, month and day markers, used here only as a key for comparing
     * dates.
     */
    public static final SimpleDateFormat yearMonthDayFormatter = new SimpleDateFormat("yyyy年MM月dd日");
    
    public static final SimpleDateFormat dayTimeFormatter = new SimpleDateFormat("MM-dd HH:mm");
    
    public static final SimpleDateFormat dateFormatter = new SimpleDateFormat("MM-dd");
    
    public static final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm");
    
    /**
     * 26 marker drawables, indexes 0 to 25.
     */
    public static int[] marksList =
        {R.drawable.red_markers_0, R.drawable.red_markers_1, R.drawable.red_markers_2,R.drawable.red_markers_3,
            R.drawable.red_markers_4, R.drawable.red_markers_5, R.drawable.red_markers_6,R.drawable.red_markers_7,
            R.drawable.red_markers_8, R.drawable.red_markers_9, R.drawable.red_markers_10,R.drawable.red_markers_11,
            R.drawable.red_markers_12, R.drawable.red_markers_13, R.drawable.red_markers_14,R.drawable.red_markers_15,
            R.drawable.red_markers_16, R.drawable.red_markers_17, R.drawable.red_markers_18,R.drawable.red_markers_19,
            R.drawable.red_markers_20, R.drawable.red_markers_21, R.drawable.red_markers_22,R.drawable.red_markers_23,
            R.drawable.red_markers_24, R.drawable.red_markers_25};
    
    
    /**
     * 格式化分享时间
     * 
     * @param time
     * @return
     */
    public static String formatSharingTime(Context context, long time)
    {
        
        String sharingDate = "";
        String sharingTime = "";
        String nowDate = "";
        String sharingStr = "";
        String yesterDayDate = "";
        long currentTimeMillis = time;
        
        // Year, month and day are compared, so the same date in another year is not today or
        // yesterday.
        sharingDate = yearMonthDayFormatter.format(currentTimeMillis);
        sharingTime = timeFormatter.format(currentTimeMillis);
        nowDate = yearMonthDayFormatter.format(System.currentTimeMillis());
        
        // Yesterday is the current moment minus one calendar day in the default time zone, reduced
        // to its date.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        yesterDayDate = yearMonthDayFormatter.format(cal.getTimeInMillis());
        
        dateFormatter.format(currentTimeMillis);
        if (sharingDate.equals(nowDate))
        {
            
            // Today and yesterday give a localized string around the HH:mm time; any other date,
            // past or future, gives MM-dd without a time.
            sharingStr = context.getString(R.string.today_time, sharingTime);
        }
        else if (sharingDate.equals(yesterDayDate))
        {
            
            sharingStr = context.getString(R.string.yesterday_time, sharingTime);
            
        }
        else
        {
            sharingStr = dateFormatter.format(currentTimeMillis);
        }
        
        return sharingStr;
    }
    
    /**
     * 将数字转化为字母。例如0=A 25=Z etc
     * @param s_int
     * @return
     */
    public static String toLetterString(int s_int) {  
        String letter_s = null;  
        // Negative input gives null, and so does Integer.MAX_VALUE, whose +1 wraps to a negative
        // number.
        if (s_int + 1 < 1) {  
            letter_s = null;  
        } else if (s_int + 1 < 27) {  
            letter_s = String.valueOf((char) (s_int + 64 + 1));  
        } else {  
            // Bijective base 26: a remainder of 0 means the last letter is Z and one is borrowed
            // from the prefix, so 51 gives AZ, 52 gives BA, 701 gives ZZ and 702 gives AAA.
            if ((s_int + 1) % 26 == 0)  
                letter_s = toLetterString((s_int + 1) / 26 - 2) + "Z";  
            else  
                letter_s = toLetterString((s_int + 1) / 26 - 1) + String.valueOf((char) ((s_int + 1) % 26 + 64));  
        }  
        return letter_s;  
    }
}
