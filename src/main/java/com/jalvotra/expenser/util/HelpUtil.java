/*
 * Unrelated static helpers for text length, input validation, keyboard hiding, tag lookup and
 * number formatting; none of them keeps state.
 */
package com.jalvotra.expenser.util;

import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jalvotra.expenser.SearchSharingResultActivity;
import com.jalvotra.expenser.data.TagData;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 零散的帮助方法
 */
public class HelpUtil {

	/** 昵称最长的字数 */
	private static final int MAX_USER_NAME_LENGTH = 20;

	/**
	 * 按微博的方式计算字数：汉字等算一个字，ASCII字符算半个字，最后向上取整
	 */
	public static int getShareContentLength(String content) {
		int nHalf = 0;
		for (int i = 0; i < content.length(); i++) {
			// Counts in half units: e.g. "ab中" is 1+1+2 = 4, so (4+1)/2 = 2, and a lone "a" rounds
			// up to 1. A surrogate pair is two chars, so it counts as 4 half units, or 2.
			nHalf += (content.charAt(i) < 128) ? 1 : 2;
		}
		return (nHalf + 1) / 2;
	}

	/**
	 * 推荐的、未删除的标签，按orderNo排序；每次返回新的列表，出错时为空列表
	 */
	public static ArrayList<TagData> getRecommendTags() {
		return SearchSharingResultActivity.getTags();
	}

	/**
	 * 收起view所在窗口的软键盘，view为null时不做事
	 */
	public static void hideSoftInput(Context context, View view) {
		if (view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 昵称只能由汉字、字母、数字、下划线和减号组成，最多20个字；合法昵称的前缀也合法
	 */
	public static boolean isValidUserName(String name) {
		// matches() must cover the whole string, so the empty string and anything over 20
		// characters fail.
		return name.matches("[\\u4e00-\\u9fa5a-zA-Z0-9_\\-]{1," + MAX_USER_NAME_LENGTH + "}");
	}

	public static boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * 保留nDigits位小数，例如formatDecimal(12.5, 2)得到"12.50"
	 */
	public static String formatDecimal(double value, int nDigits) {
		// Locale.US keeps '.' as the decimal point whatever the device locale; nDigits must be
		// non-negative to form a valid pattern.
		return String.format(Locale.US, "%." + nDigits + "f", value);
	}
}
