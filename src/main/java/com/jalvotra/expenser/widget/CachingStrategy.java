package com.jalvotra.expenser.widget;

import android.view.View;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

/**
 * 滚轮项的缓存：移出可见范围的项保存起来，供之后的项重用
 */
public class CachingStrategy {

	/**
	 * The wheel that owns the cache
	 */
	public interface CachingOwner {
		boolean isCyclic();

		int getTotalCount();
	}

	// Cached item views
	private List<View> mItems;

	// Cached empty views
	private List<View> mEmptyItems;

	private CachingOwner mOwner;

	public CachingStrategy(CachingOwner owner) {
		mOwner = owner;
	}

	/**
	 * Removes the children of the layout outside the range and caches them.
	 *
	 * @param layout the layout holding the items
	 * @param firstItem the index of the layout's first child
	 * @param range the range of items to keep
	 * @return the new index of the layout's first child
	 */
	public int cacheItems(LinearLayout layout, int firstItem, ItemsRange range) {
		int index = firstItem;
		for (int i = 0; i < layout.getChildCount();) {
			if (index < range.getFirst() || index > range.getLast()) {
				cacheView(layout.getChildAt(i), index);
				layout.removeViewAt(i);
				if (i == 0) {
					// the first child is gone
					firstItem++;
				}
			} else {
				i++;
			}
			index++;
		}
		return firstItem;
	}

	/**
	 * Gets a cached item view, or null
	 */
	public View getCachedItem() {
		return getCachedView(mItems);
	}

	/**
	 * Gets a cached empty view, or null
	 */
	public View getCachedEmptyItem() {
		return getCachedView(mEmptyItems);
	}

	/**
	 * Drops all cached views
	 */
	public void clearCache() {
		if (mItems != null) {
			mItems.clear();
		}
		if (mEmptyItems != null) {
			mEmptyItems.clear();
		}
	}

	private List<View> addView(View view, List<View> cache) {
		if (cache == null) {
			cache = new LinkedList<View>();
		}
		cache.add(view);
		return cache;
	}

	private void cacheView(View view, int index) {
		int count = mOwner.getTotalCount();
		// 非循环时，范围外的是空项
		if ((index < 0 || index >= count) && !mOwner.isCyclic()) {
			mEmptyItems = addView(view, mEmptyItems);
		} else {
			mItems = addView(view, mItems);
		}
	}

	private View getCachedView(List<View> cache) {
		if (cache != null && cache.size() > 0) {
			return cache.remove(0);
		}
		return null;
	}
}
