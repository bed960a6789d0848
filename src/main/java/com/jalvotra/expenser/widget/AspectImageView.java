/*
 * An ImageView that, unless a fixed height is imposed, sets its height from the image's aspect
 * ratio once its width is measured.
 */
package com.jalvotra.expenser.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 按图片的宽高比确定高度的ImageView（高度未指定具体值时）
 */
public class AspectImageView extends ImageView {

	public AspectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Drawable d = getDrawable();
		// Drawables with no intrinsic size report -1 and are skipped; the positive check also
		// avoids dividing by zero.
		if (d != null && d.getIntrinsicWidth() > 0
				&& MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			// height = width * dh / dw
			int width = getMeasuredWidth();
			// e.g. a measured width of 300 with a 200x100 drawable gives a height of 300*100/200 =
			// 150, and integer division rounds down.
			setMeasuredDimension(width, width * d.getIntrinsicHeight() / d.getIntrinsicWidth());
		}
	}
}
