package com.jalvotra.expenser.widget;

/**
 * Range of wheel items: count items from first.
 */
public class ItemsRange {
	// First item number
	private int mFirst;

	// Items count
	private int mCount;

	public ItemsRange(int first, int count) {
		mFirst = first;
		mCount = count;
	}

	public int getFirst() {
		return mFirst;
	}

	/**
	 * Gets the number of the last item (inclusive)
	 */
	public int getLast() {
		return mFirst + mCount - 1;
	}

	public int getCount() {
		return mCount;
	}
}
