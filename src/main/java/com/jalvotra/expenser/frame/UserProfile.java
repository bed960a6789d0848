/*
 * Stores per-user configuration values in the reg table, building its SQL from the TABLE_NAME and
 * FIELD_ column constants. getConfig reads a key's value as a long or a String; a missing key, or
 * any exception, gives the caller's default or an empty string. setConfig checks whether the key
 * already has a row, then issues an UPDATE or an INSERT with the value bound as text.
 * PROP_COMPLETE_INFO_STEP is a key name, and CompleteInfoStep holds the step values kept under it.
 */
package com.jalvotra.expenser.frame;

import android.database.Cursor;

/**
 *用户相关的配置参数设置
 */
public class UserProfile {
    public static final String TABLE_NAME = "reg";
    public static final String FIELD_ID = "id";
    public static final String FIELD_REG_KEY = "regkey";
    public static final String FIELD_REG_VALUE = "regvalue";

    // 完善资料步骤控制配置参数名
    public static final String PROP_COMPLETE_INFO_STEP = "CompleteInfoStep";
    /**
     * Steps one to three count upward, but completion is -1, outside that range, so a finished
     * state is detected by testing for -1 rather than for a value above STEP_THREE.
     */
    public static final class CompleteInfoStep {
        public static final int STEP_ONE = 1;
        public static final int STEP_TWO = 2;
        public static final int STEP_THREE = 3;
        public static final int STEP_COMPLETE = -1;  // 完全完善资料
    }

    /**
     * Binds regkey as a query argument; a null key becomes the text null through String.valueOf.
     */
    public static long getConfig(String regkey, long nDefault) {
        long nResult = nDefault;
        Cursor c = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("select ");
            sql.append(FIELD_REG_VALUE);
            sql.append(" from ");
            sql.append(TABLE_NAME);
            sql.append(" where ");
            sql.append(FIELD_REG_KEY);
            sql.append(" = ");
            sql.append("?");

            c = Frame.getInstance().getDB().rawQuery(sql.toString(), new String[] { String.valueOf(regkey) });
            // getCount guards the moveToFirst call; on an empty result nResult keeps nDefault.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                // The value is stored as text and parsed here. A stored 42 yields 42; a
                // non-numeric value such as abc throws NumberFormatException, the empty catch
                // swallows it, and the default is returned.
                nResult = Long.parseLong(c.getString(c.getColumnIndexOrThrow(FIELD_REG_VALUE)));
            }
        } catch (Exception e) {
            
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return nResult;
    }

    /**
     * Text form of the lookup: an empty string comes back when the key is missing or the query
     * throws.
     */
    public static String getConfig(String regkey) {
        String strResult = "";
        Cursor c = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("select ");
            sql.append(FIELD_REG_VALUE);
            sql.append(" from ");
            sql.append(TABLE_NAME);
            sql.append(" where ");
            sql.append(FIELD_REG_KEY);
            sql.append(" = ");
            sql.append("?");

            c = Frame.getInstance().getDB().rawQuery(sql.toString(), new String[] { String.valueOf(regkey) });
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                strResult = c.getString(c.getColumnIndexOrThrow(FIELD_REG_VALUE));
            }
        } catch (Exception e) {
            
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return strResult;
    }

    /**
     * Chooses UPDATE or INSERT by whether any row already has regkey. The number is stored as
     * decimal text, so 15 is written as 15 and read back by getConfig(String, long). Database
     * exceptions are not caught here; only the cursor is closed.
     */
    public static void setConfig(String regkey, long nValue) {
        Cursor c = null;
        try {
            //判断是否存在记录，使用update还是insert
            c = Frame.getInstance().getDB()
                    .rawQuery("select regvalue from reg where regkey = ?", new String[] { String.valueOf(regkey) });

            // One builder serves both branches, and only the branch taken appends to it.
            StringBuilder sql = new StringBuilder();
            if (c != null && c.getCount() > 0) {
                // 存在记录
                sql.append("update ");
                sql.append(TABLE_NAME);
                sql.append(" set ");
                sql.append(FIELD_REG_VALUE);
                sql.append(" = ");
                sql.append("?");
                sql.append(" where ");
                sql.append(FIELD_REG_KEY);
                sql.append(" = ");
                sql.append("?");
                Frame.getInstance().getDB().execSQL(sql.toString(),
                        new Object[] { String.valueOf(nValue), String.valueOf(regkey) });
            } else {
                // 不存在记录
                sql.append("insert into ");
                sql.append(TABLE_NAME);
                sql.append(" (");
                sql.append(FIELD_REG_KEY);
                sql.append(", ");
                sql.append(FIELD_REG_VALUE);
                sql.append(") ");
                sql.append("VALUES ");
                sql.append("(?, ?)");

                Frame.getInstance().getDB().execSQL(sql.toString(),
                        new Object[] { String.valueOf(regkey), String.valueOf(nValue) });
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Same upsert as the long form for a text value; String.valueOf turns a null value into the
     * text null before it is bound.
     */
    public static void setConfig(String regkey, String strValue) {
        Cursor c = null;
        try {
            //判断是否存在记录，使用update还是insert
            c = Frame.getInstance().getDB()
                    .rawQuery("select regvalue from reg where regkey = ?", new String[] { String.valueOf(regkey) });

            StringBuilder sql = new StringBuilder();
            if (c != null && c.getCount() > 0) {
                sql.append("update ");
                sql.append(TABLE_NAME);
                sql.append(" set ");
                sql.append(FIELD_REG_VALUE);
                sql.append(" = ");
                sql.append("?");
                sql.append("where ");
                sql.append(FIELD_REG_KEY);
                sql.append(" = ");
                sql.append("?");
                Frame.getInstance().getDB().execSQL(sql.toString(),
                        new Object[] { String.valueOf(strValue), String.valueOf(regkey) });
            } else {
                sql.append("insert into ");
                sql.append(TABLE_NAME);
                sql.append(" (");
                sql.append(FIELD_REG_KEY);
                sql.append(", ");
                sql.append(FIELD_REG_VALUE);
                sql.append(") ");
                sql.append("VALUES ");
                sql.append("(?, ?)");
                Frame.getInstance().getDB().execSQL(sql.toString(),
                        new Object[] { String.valueOf(regkey), String.valueOf(strValue) });
            }
        } finally {
            // The cursor is closed even when execSQL throws.
            if (c != null) {
                c.close();
            }
        }
    }
}
