package com.jalvotra.expenser.widget;

import android.view.View;

/**
 * Wheel items adapter interface
 */
public interface WheelViewAdapter {
	/**
	 * Gets items count
	 */
	int getItemsCount();

	/**
	 * Get a View that displays the data at the specified position
	 *
	 * @param index the item index
	 * @param cachedView the old view to reuse if possible, may be null
	 * @return the wheel item View
	 */
	View getItem(int index, View cachedView);

	/**
	 * Get a View for empty items (the slots before the first and after the last item)
	 *
	 * @param cachedView the old view to reuse if possible, may be null
	 * @return the empty item View
	 */
	View getEmptyItem(View cachedView);

	/**
	 * 初始时居中显示的项
	 */
	int getCenterItemInitIndex();
}
