package com.jalvotra.expenser.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.jalvotra.expenser.R;

import java.util.LinkedList;
import java.util.List;

/**
 * 纵向的WheelView view，当前项显示在中间，可以循环（cyclic）
 */
public class WheelView extends View implements CachingStrategy.CachingOwner
{
	private static final int DEF_VISIBLE_ITEMS = 5;

	//decorator adapter for wheel view
	private WheelViewAdapter mViewAdapter;

	//layout that contains view items
	private LinearLayout mItemsLayout;

	// The index of item which is centered
	private int mCurrentItem = 0;

	//height of items, set in onMeasure
	private int mItemHeight = 0;

	//Number of first item in the items layout
	private int mFirstItem;

	//Number of items visible in the screen
	private int mVisibleCount;

	//Padding of the items layout from the left and right edges of the view
	private int mEdgePadding;

	//是否循环
	private boolean mIsCyclic;

	//Drawn behind the centered item
	private Drawable mCenterDrawable;

	private CachingStrategy mCache = new CachingStrategy(this);

	//The listeners of changes
	private List<OnWheelChangedListener> mChangeListeners = new LinkedList<OnWheelChangedListener>();

	// Additional offsets for the scrolling to slightly adjust.
	private int mScrollingOffset;

	// The flag which indicates scrolling is performed
	private boolean mIsScrollPerformed;

	private WheelScroller mScroller;

	// Wheel scrolling listener
	WheelScroller.ScrollingListener scrollingListener = new WheelScroller.ScrollingListener() {
		@Override
		public void onStarted() {
			mIsScrollPerformed = true;
		}

		/**
		 * Called on each scroll step
		 *
		 * @param distance the offset of y
		 */
		@Override
		public void onScroll(int distance) {
			doScroll(distance);

			// Keeps the pending offset within one view height either way
			int height = getHeight();
			if (mScrollingOffset > height) {
				mScrollingOffset = height;
				mScroller.stopScrolling();
			} else if (mScrollingOffset < -height) {
				mScrollingOffset = -height;
				mScroller.stopScrolling();
			}
		}

		@Override
		public void onFinished() {
			mIsScrollPerformed = false;
			mScrollingOffset = 0;
			invalidate();
		}

		/**
		 * Scrolls back the remaining offset so that the items are aligned.
		 */
		@Override
		public void onJustify() {
			if (Math.abs(mScrollingOffset) > 1) {
				mScroller.scroll(mScrollingOffset, 0, false);
			}
		}

		@Override
		public void onFling(Scroller s, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// 纵向惯性滑动，不限距离（非循环时由onScroll在两端停住）
			final int maxY = 0x7FFFFFFF;
			s.fling(0, 0, 0, (int) -velocityY, 0, 0, -maxY, maxY);
		}
	};

	/**
	 * Constructor
	 */
	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WheelView);
		mVisibleCount = ta.getInteger(R.styleable.WheelView_visibleCount, DEF_VISIBLE_ITEMS);
		mCenterDrawable = ta.getDrawable(R.styleable.WheelView_centerDrawable);
		mEdgePadding = ta.getInteger(R.styleable.WheelView_wheelEdgePadding, 0);
		mIsCyclic = ta.getBoolean(R.styleable.WheelView_cyclic, false);
		ta.recycle();
		mScroller = new WheelScroller(context, scrollingListener);
	}

	/**
	 * Stops scrolling
	 */
	public void stop() {
		mScroller.stopScrolling();
	}

	/**
	 * Gets view adapter
	 */
	public WheelViewAdapter getAdapter() {
		return mViewAdapter;
	}

	/**
	 * Sets view adapter and centers its init item. Usually new adapters contain different
	 * views, so it needs to rebuild view by calling measure().
	 */
	public void setAdapter(WheelViewAdapter viewAdapter) {
		mViewAdapter = viewAdapter;
		invalidateWheel(true);
		requestLayout();
	}

	/**
	 * Adds the wheel changing listener
	 * @param listener the listener
	 */
	public void addChangingListener(OnWheelChangedListener listener) {
		mChangeListeners.add(listener);
	}

	/**
	 * Notifies the changing listeners.
	 *
	 * @param oldValue the old item
	 * @param newValue the new item
	 */
	protected void notifyChangingListeners(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : mChangeListeners) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	/**
	 * Sets the current item w/o animation. Does nothing when index is wrong.
	 *
	 * @param index the item index
	 */
	private void setCurrentItem(int index) {
		if (mViewAdapter == null || mViewAdapter.getItemsCount() == 0) {
			return;
		}

		int itemCount = mViewAdapter.getItemsCount();
		if (index < 0 || index >= itemCount) {
			if (mIsCyclic) {
				while (index < 0) {
					index += itemCount;
				}
				index %= itemCount;
			} else {
				return;
			}
		}

		if (index != mCurrentItem) {
			mScrollingOffset = 0;
			int old = mCurrentItem;
			mCurrentItem = index;
			notifyChangingListeners(old, mCurrentItem);
			invalidate();
		}
	}

	/**
	 * Invalidates wheel
	 * @param clearCaches if true then cached views will be clear, and the wheel is centered
	 *                    again on the adapter's init item
	 */
	public void invalidateWheel(boolean clearCaches) {
		if (clearCaches) {
			mCache.clearCache();
			if (mItemsLayout != null) {
				mItemsLayout.removeAllViews();
			}
			mScrollingOffset = 0;
			// 数据变了，重新定位到初始项
			if (mViewAdapter != null) {
				setCurrentItem(mViewAdapter.getCenterItemInitIndex());
			}
		} else if (mItemsLayout != null) {
			// cache all items
			mCache.cacheItems(mItemsLayout, mFirstItem, new ItemsRange(0, 0));
		}

		invalidate();
	}

	/**
	 * Calculates desired height from the natural heights of the items built for measuring
	 */
	private int getDesiredHeight(LinearLayout layout) {
		int desired = 0;
		layout.measure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		if (layout.getChildCount() > 0) {
			desired = layout.getMeasuredHeight() / layout.getChildCount() * mVisibleCount;
		}

		return Math.max(desired, getSuggestedMinimumHeight());
	}

	/**
	 * Returns item's height
	 */
	private int getItemHeight() {
		return mItemHeight;
	}

	/**
	 * Calculates control width and measures the items layout
	 */
	private int calculateLayoutWidth(int widthSize, int mode) {
		mItemsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mItemsLayout.measure(
				MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		int width = mItemsLayout.getMeasuredWidth();

		if (mode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			width += 2 * mEdgePadding;

			// Check against our minimum width
			width = Math.max(width, getSuggestedMinimumWidth());

			if (mode == MeasureSpec.AT_MOST && widthSize < width) {
				width = widthSize;
			}
		}

		mItemsLayout.measure(
				MeasureSpec.makeMeasureSpec(width - 2 * mEdgePadding, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		return width;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			// 高度未指定时，先按各项的自然高度计算
			mItemHeight = 0;
			buildViewForMeasuring();
			height = getDesiredHeight(mItemsLayout);
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		}

		// All items get the same height
		mItemHeight = height / mVisibleCount;
		buildViewForMeasuring();

		int width = calculateLayoutWidth(widthSize, widthMode);

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layout(r - l, b - t);
	}

	/**
	 * Sets layouting width and height
	 * @param width the layout width
	 * @param height the layout height
	 */
	private void layout(int width, int height) {
		int itemsWidth = width - 2 * mEdgePadding;

		mItemsLayout.layout(0, 0, itemsWidth, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mViewAdapter != null && mViewAdapter.getItemsCount() != 0 && getItemHeight() > 0) {
			updateView();
			drawCenterRect(canvas);
			drawItems(canvas);
		}
	}

	/**
	 * Draws items
	 */
	private void drawItems(Canvas canvas) {
		canvas.save();

		// Puts the current item in the middle, shifted by the scrolling offset
		int top = (mCurrentItem - mFirstItem) * getItemHeight() + (getItemHeight() - getHeight()) / 2;
		canvas.translate(mEdgePadding, -top + mScrollingOffset);

		mItemsLayout.draw(canvas);

		canvas.restore();
	}

	/**
	 * Draws the center drawable behind the centered item
	 */
	private void drawCenterRect(Canvas canvas) {
		if (mCenterDrawable != null) {
			int center = getHeight() / 2;
			int offset = getItemHeight() / 2;
			mCenterDrawable.setBounds(0, center - offset, getWidth(), center + offset);
			mCenterDrawable.draw(canvas);
		}
	}

	public interface OnWheelChangedListener {
		void onChanged(WheelView wheel, int oldValue, int newValue);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getAdapter() != null) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
					break;

				case MotionEvent.ACTION_UP:
					// 点击上下的项时，滚动到该项
					if (!mIsScrollPerformed) {
						int offset = (int) event.getY() - getHeight() / 2;
						if (offset > 0) {
							offset += getItemHeight() / 2;
						} else {
							offset -= getItemHeight() / 2;
						}
						int itemsToScroll = offset / getItemHeight();
						if (itemsToScroll != 0 && isValidItemIndex(mCurrentItem + itemsToScroll)) {
							scroll(itemsToScroll, 0);
							return true;
						}
					}
					break;
				default:
					break;
			}

			return mScroller.onTouchEvent(event, false);
		}
		return true;
	}

	/**
	 * Scrolls the wheel
	 *
	 * @param delta the scrolling value
	 */
	private void doScroll(int delta) {
		// Positive offsets (finger moved down) move toward lower indices. A remainder of more
		// than half an item counts as one more item.
		mScrollingOffset += delta;

		int itemHeight = getItemHeight();
		int count = mScrollingOffset / itemHeight;

		int pos = mCurrentItem - count;
		int itemCount = mViewAdapter.getItemsCount();

		int fixPos = mScrollingOffset % itemHeight;
		if (Math.abs(fixPos) <= itemHeight / 2) {
			fixPos = 0;
		}
		if (mIsCyclic && itemCount > 0) {
			if (fixPos > 0) {
				pos--;
				count++;
			} else if (fixPos < 0) {
				pos++;
				count--;
			}
			// fix position by rotating
			while (pos < 0) {
				pos += itemCount;
			}
			pos %= itemCount;
		} else {
			if (pos < 0) {
				// cannot roll over the limit
				count = mCurrentItem;
				pos = 0;
			} else if (pos >= itemCount) {
				count = mCurrentItem - itemCount + 1;
				pos = itemCount - 1;
			} else if (pos > 0 && fixPos > 0) {
				pos--;
				count++;
			} else if (pos < itemCount - 1 && fixPos < 0) {
				pos++;
				count--;
			}
		}

		// setCurrentItem sets mScrollingOffset to 0, so the offset is kept here
		int offset = mScrollingOffset;
		if (pos != mCurrentItem) {
			setCurrentItem(pos);
		} else {
			invalidate();
		}

		mScrollingOffset = offset - count * itemHeight;
		if (mScrollingOffset > getHeight()) {
			mScrollingOffset = mScrollingOffset % getHeight() + getHeight();
		}
	}

	/**
	 * Scroll the wheel
	 *
	 * @param itemsToScroll items to scroll
	 * @param time scrolling duration
	 */
	private void scroll(int itemsToScroll, int time) {
		int distance = itemsToScroll * getItemHeight() - mScrollingOffset;
		mScroller.scroll(distance, time, false);
	}

	/**
	 * Calculates range for wheel items
	 *
	 * @return the items range
	 */
	private ItemsRange getItemsRange() {
		int itemHeight = getItemHeight();
		int first = mCurrentItem;
		int count = 1;

		// items above and below the current one, to fill the view
		while (count * itemHeight < getHeight()) {
			first--;
			count += 2;
		}

		// 滚动中多显示一项
		if (mScrollingOffset != 0) {
			first -= mScrollingOffset / itemHeight;
			if (mScrollingOffset > 0) {
				first--;
			}
			count++;
		}

		return new ItemsRange(first, count);
	}

	/**
	 * Rebuilds wheel items if necessary. Caches all unused items.
	 *
	 * @return true if items are rebuilt
	 */
	private boolean rebuildItems() {
		boolean updated = false;
		ItemsRange range = getItemsRange();
		if (mItemsLayout != null) {
			int first = mCache.cacheItems(mItemsLayout, mFirstItem, range);
			updated = mFirstItem != first;
			mFirstItem = first;
		} else {
			createItemsLayout();
			updated = true;
		}

		if (!updated) {
			updated = mFirstItem != range.getFirst() || mItemsLayout.getChildCount() != range.getCount();
		}

		if (mFirstItem > range.getFirst() && mFirstItem <= range.getLast()) {
			for (int i = mFirstItem - 1; i >= range.getFirst(); i--) {
				if (!addViewItem(i, true)) {
					break;
				}
				mFirstItem = i;
			}
		} else {
			mFirstItem = range.getFirst();
		}

		int first = mFirstItem;
		for (int i = mItemsLayout.getChildCount(); i < range.getCount(); i++) {
			if (!addViewItem(mFirstItem + i, false) && mItemsLayout.getChildCount() == 0) {
				first++;
			}
		}
		mFirstItem = first;

		return updated;
	}

	/**
	 * Updates view. Rebuilds items if necessary, recalculate items sizes.
	 */
	private void updateView() {
		if (rebuildItems()) {
			calculateLayoutWidth(getWidth(), MeasureSpec.EXACTLY);
			layout(getWidth(), getHeight());
		}
	}

	/**
	 * Creates item layouts if necessary
	 */
	private void createItemsLayout() {
		if (mItemsLayout == null) {
			mItemsLayout = new LinearLayout(getContext());
			mItemsLayout.setOrientation(LinearLayout.VERTICAL);
		}
	}

	/**
	 * Builds view for measuring: the current item and the items around it
	 */
	private void buildViewForMeasuring() {
		// clear all items
		if (mItemsLayout != null) {
			mCache.cacheItems(mItemsLayout, mFirstItem, new ItemsRange(0, 0));
		} else {
			createItemsLayout();
		}

		// add views
		int addItems = mVisibleCount / 2;
		for (int i = mCurrentItem + addItems; i >= mCurrentItem - addItems; i--) {
			if (addViewItem(i, true)) {
				mFirstItem = i;
			}
		}
	}

	/**
	 * Adds view for item to items layout
	 *
	 * @param index the item index
	 * @param first the flag indicates if view should be first
	 * @return true if corresponding item exists and is added
	 */
	private boolean addViewItem(int index, boolean first) {
		View view = getItemView(index);
		if (view != null) {
			// Before onMeasure knows the item height, items keep their natural height.
			int height = getItemHeight() > 0 ? getItemHeight() : ViewGroup.LayoutParams.WRAP_CONTENT;
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);

			// Position 0 prepends and -1 appends.
			mItemsLayout.addView(view, first ? 0 : -1, lp);
			return true;
		}

		return false;
	}

	/**
	 * Checks whether item index is valid
	 * @param index the item index
	 * @return true if item index is not out of bounds or the wheel is cyclic
	 */
	private boolean isValidItemIndex(int index) {
		return mViewAdapter != null && mViewAdapter.getItemsCount() > 0
				&& (mIsCyclic || index >= 0 && index < mViewAdapter.getItemsCount());
	}

	/**
	 * Get the view corresponding to the given item index
	 * @param index the item index
	 * @return the item view, or the empty view if index is out of bounds
	 */
	private View getItemView(int index) {
		if (mViewAdapter == null || mViewAdapter.getItemsCount() == 0) {
			return null;
		}
		int count = mViewAdapter.getItemsCount();
		if (!isValidItemIndex(index)) {
			return mViewAdapter.getEmptyItem(mCache.getCachedEmptyItem());
		}
		while (index < 0) {
			index += count;
		}
		index %= count;
		return mViewAdapter.getItem(index, mCache.getCachedItem());
	}

	@Override
	public boolean isCyclic() {
		return mIsCyclic;
	}

	@Override
	public int getTotalCount() {
		return mViewAdapter.getItemsCount();
	}
}
