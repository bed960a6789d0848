/*
 * Reads and writes key/value settings in the reg table of the database from
 * Frame.getInstance().getDB(), finding rows by regkey and storing values in regvalue. The
 * getRegister overloads return the first matching value as a long or a String, or a fallback. The
 * setRegister overloads look for an existing row first, then update it or insert a new one. The
 * long setter converts its number to text and delegates to the String setter.
 */
package com.jalvotra.expenser.frame;

import android.database.Cursor;
import android.util.Log;

public final class Register {

	private static Register self = null;

	public static final String KEY_ACCOUNTNAME = "accName";
	public static final String KEY_ACCOUNTPWD = "accPwd";
	public static final String KEY_ACCOUNTID = "accId";
	public static final String KEY_NEXTUPDATETIME = "nextUpdateTime";
	public static final String KEY_LASTREQUEST = "lastRequest";
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_VERSION="version";/*版本号*/
	public static final String KEY_HASNEWVERSION="hasNewVersion";/*软件升级*/
	private Register() {

	}

	/**
	 * Creates the single instance on first call; synchronized so two threads cannot both see null
	 * and build two objects.
	 */
	public synchronized static Register getInstance() {

		if (self == null) {

			self = new Register();

		}

		return self;
	}

	/**
	 * Returns the stored value for regKey read as a long, or nDefault when no row matches or the
	 * query throws; for example, a missing key with nDefault 0 gives 0.
	 */
	public static long getRegister(String regKey, long nDefault) {

		Cursor c = null;
		long result = nDefault;

		try {
			c = Frame.getInstance()
					.getDB()
					.rawQuery(
							"select regvalue from reg where regkey = ?",
							new String[] { String.valueOf(regKey) });

			// moveToFirst is false on an empty result; returning here still runs the finally
			// block, which closes the cursor.
			if (c == null || !c.moveToFirst()) {

				return result;

			}

			result = c.getLong(0);

		} catch (Exception e) {

			e.printStackTrace();

		} finally {

			if (c != null) {

				c.close();
			}

		}

		return result;

	}

	/**
	 * Same lookup as the long form but returns text, with an empty string for a missing key or a
	 * failed query.
	 */
	public static String getRegister(String regKey) {

		Cursor c = null;
		String result = "";

		try {
			c = Frame.getInstance()
					.getDB()
					.rawQuery(
							"select regvalue from reg where regkey = ?",
							new String[] { String.valueOf(regKey) });

			if (c == null || !c.moveToFirst()) {

				return result;

			}

			result = c.getString(0);

		} catch (Exception e) {

			e.printStackTrace();

		} finally {

			if (c != null) {

				c.close();
			}

		}

		return result;

	}

	/**
	 * A null key is logged and dropped here, because String.valueOf in the String setter would
	 * turn it into the text null and store that as a key.
	 */
	public static void setRegister(String regKey, long nValue) {

		if (regKey == null) {

			Log.e("register", "save register but the key is null!");

			return;

		}

		setRegister(regKey, String.valueOf(nValue));

	}

	/**
	 * Counts rows with this key: none, or a null cursor, means insert; otherwise every row with
	 * the key is updated. Unlike the getters, database exceptions are not caught and reach the
	 * caller.
	 */
	public static void setRegister(String regKey, String value) {

		Cursor c = null;

		try {

			//判断是否存在记录，使用update还是insert
			c = Frame.getInstance().getDB()
					.rawQuery("SELECT id FROM reg WHERE regkey = ?",
							new String[] { String.valueOf(regKey) });

			if (c != null && c.getCount() > 0) {
				
				// 存在记录
				Frame.getInstance()
						.getDB()
						.execSQL(
								"UPDATE reg SET regvalue = ? WHERE regkey = ?",
								new Object[] { String.valueOf(value), String.valueOf(regKey) });

			} else {
				
				// 不存在记录
				Frame.getInstance()
						.getDB()
						.execSQL(
								"INSERT INTO reg (regkey, regvalue) VALUES (?, ?)",
								new Object[] { String.valueOf(regKey), String.valueOf(value) });

			}

		} finally {

			if (c != null) {

				c.close();

			}

		}
	}
}
