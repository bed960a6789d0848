/*
 * Encodes bytes as a single-line standard Base64 string using the platform encoder.
 */
package com.jalvotra.expenser.frame.utils;

/**
 * Base64编码
 */
public class Base64 {

	/**
	 * 标准Base64编码，不换行
	 */
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
