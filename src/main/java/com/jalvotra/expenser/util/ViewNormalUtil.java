/*
 * Pre-measures a view before layout by turning each requested size into either an exact or an
 * unspecified measure spec.
 */
package com.jalvotra.expenser.util;

import android.view.View;
import android.view.View.MeasureSpec;

/**
 * View的常用处理
 */
public class ViewNormalUtil {

	/**
	 * 在布局之前测量view，之后即可取getMeasuredWidth/Height。
	 * 大于0的宽高按精确尺寸测量，WRAP_CONTENT等按不限尺寸测量
	 */
	public static void measureView(View view, int width, int height) {
		view.measure(makeSpec(width), makeSpec(height));
	}

	private static int makeSpec(int size) {
		// Zero and negative layout constants such as MATCH_PARENT (-1) and WRAP_CONTENT (-2) all
		// become UNSPECIFIED.
		return (size > 0) ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}
}
