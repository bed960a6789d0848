package com.jalvotra.expenser.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.jalvotra.expenser.R;

import java.util.LinkedList;
import java.util.List;

/**
 * 横向、非循环的WheelView view
 */
public class PortraitWheelView extends View implements CachingStrategy.CachingOwner
{
	public static long time;
    private static final int DEF_VISIBLE_ITEMS = 5;

    //decorator adapter for wheel view
    private WheelViewAdapter mViewAdapter;

    //layout that contains view items
    private LinearLayout mItemsLayout;

    // The index of item which is centered
    private int mCurrentItem = 0;

    //height of items
    private int mItemHeight = 0;

    //width of items
    private int mItemWidth = 0;

    private int mItemCount = 0;

    //Number of first visible item
    private int mFirstItem;

    //Number of items visible in the screen
    private int mVisibleCount;

    //Padding (in dp) subtracted from each item width
    int mWidthPadding;

    //Padding of the items layout from the edges of the view
    private int mEdgePadding;

    //Offset (in percents) for item drawing
    private static final int ITEM_OFFSET_PERCENT = 10;

    //Position of the item which is centered initially
    private int mInitItemPosition = 0;

    private float mLastTouchedX = 0;
    private float mLastTouchedY = 0;

    private CachingStrategy mCache = new CachingStrategy(this);

    //The listeners of changes and scrolling
    private List<OnWheelChangedListener > mChangeListeners = new LinkedList<OnWheelChangedListener>();
    private List<OnWheelScrollListener> mScrollListeners = new LinkedList<OnWheelScrollListener>();

    public interface OnItemClickListener
    {
        /**
         * Callback method called when an item is clicked.
         *
         * @param index The index of item
         */
        void onClick(int index);
    }

    public OnItemClickListener mClickListener;

    /**
     * 设置item被点击的监听器，如果没有设置点击不生效
     *
     * @param l
     */
    public void setOnItemClickListener(OnItemClickListener l)
    {
        mClickListener = l;
    }

    // Additional offsets for the scrolling to slightly adjust.
    private int mScrollingOffset;

    // "The flag which indicates scrolling is performed
    private boolean mIsScrollPerformed;

    // Wheel scrolling listener
    WheelScroller.ScrollingListener scrollingListener = new WheelScroller.ScrollingListener() {
        /**
         * A callback to notify the manager scrolling has started.
         */
        @Override
        public void onStarted() {
            mIsScrollPerformed = true;
            notifyScrollingListenersAboutStart();
        }

        /**
         * Called on each scroll step
         *
         * @param distance the offset of x
         */
        @Override
        public void onScroll(int distance) {
            doScroll(distance);

            // Checks the related boundary
            int width = getWidth();
            // Keeps the pending offset within one view width either way, and stops the scroller at
            // that bound.
            if (mScrollingOffset > width) {
                mScrollingOffset = width;
                mScroller.stopScrolling();
            } else if (mScrollingOffset < -width) {
                mScrollingOffset = -width;
                mScroller.stopScrolling();
            }
        }

        /**
         * Callback that does something when the scrolling stops.
         */
        @Override
        public void onFinished() {
            if (mIsScrollPerformed) {
                // Cleared before notifying, because notifyChangingListeners does nothing while
                // this flag is set, and the end notification reports a change with old value -1.
                mIsScrollPerformed = false;
                notifyScrollingListenersAboutEnd();
            }

            mScrollingOffset = 0;
            invalidate();
        }

        /**
         * Scrolls back the remaining offset so that the items are aligned.
         */
        @Override
        public void onJustify() {
            // Offsets of one pixel or less get no animation and are left for onFinished to zero.
            if (Math.abs(mScrollingOffset) > 1) {
                mScroller.scroll(mScrollingOffset, 0, true);
            }
        }

        @Override
        public void onFling(final Scroller mScroller, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (getItemWidth() == 0 || getItemHeight() == 0)
                return;

            // Sets the max and min point of the Flings
            int maxVelocityX = (int) (getItemWidth() - Math.abs(e2.getX() -e1.getX()));
            int minVelocityX = -maxVelocityX;

            // Limits the fling to within one item width
            mScroller.fling(0, 0, (int)-velocityX, (int)-velocityY, minVelocityX, maxVelocityX, 0, 0);
        }
    };

    /**
     * Constructor
     */
    public PortraitWheelView(Context context) {
        this(context, null);
    }

    /**
     * Constructor
     */
    public PortraitWheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     */
    public PortraitWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WheelView);
        mVisibleCount = ta.getInteger(0, DEF_VISIBLE_ITEMS);

        mEdgePadding = ta.getInteger(2, 0);
        mWidthPadding = ta.getInteger(5, 0);
        ta.recycle();
        initData(context);
    }

    private void initData(Context context) {
        mScroller = new WheelScroller(getContext(), scrollingListener);
    }

    /**
     * Stops scrolling
     */
    public void stop() {
        if (mScroller!=null) {
            mScroller.stopScrolling();
        }
    }

    private WheelScroller mScroller;

    /**
     * user designed interpolator
     */
    public void setInterpolator(Interpolator interpolator) {
        mScroller.setInterpolator(interpolator);
    }

    /**
     * Gets count of visible items
     */
    public int getVisibleItems() {
        return mVisibleCount;
    }

    /**
     * Sets count of visible items
     */
    public void setVisibleItems(int count) {
        mVisibleCount = count;
    }

    /**
     * Gets view adapter
     */
    public WheelViewAdapter getAdapter() {
        return mViewAdapter;
    }

    /**
     * Sets view adapter. Usually new adapters contain different views, so
     * it needs to rebuild view by calling measure().
     */
    public void setAdapter(WheelViewAdapter viewAdapter) {
        mViewAdapter = viewAdapter;
        if (mViewAdapter != null) {
            setItemCount(viewAdapter.getItemsCount());
            setInitItemPosition(mViewAdapter.getCenterItemInitIndex());
        }

        // rebuild the item views
        invalidateWheel(true);
    }

    public int getItemCount() {
        return mItemCount;
    }

    private void setItemCount(int itemCount) {
        mItemCount = itemCount;
    }

    public int getInitItemPosition() {
        return mInitItemPosition;
    }

    private void setInitItemPosition(int position) {
        this.mInitItemPosition = position;
    }

    /**
     * Adds the wheel changing listener
     * @param listener the listener
     */
    public void addChangingListener(OnWheelChangedListener listener) {
        mChangeListeners.add(listener);
    }

    /**
     * Removes the wheel changing listener
     * @param listener the listener
     */
    public void removeChangingListener(OnWheelChangedListener listener) {
        mChangeListeners.remove(listener);
    }

    /**
     * Notifies the changing listeners.
     *
	 * Invokes this method if the center item changes.
     *
	 * @param oldValue the old item
	 * @param newValue the new item
     */
    protected void notifyChangingListeners(int oldValue, int newValue) {
        // Changes are not reported while a scroll is in progress. The final position is reported
        // once, from notifyScrollingListenersAboutEnd.
        if (!mIsScrollPerformed) {
            for (OnWheelChangedListener listener : mChangeListeners) {
                listener.onChanged(this, oldValue, newValue);
            }
        }
    }

    /**
     * Adds the wheel scrolling listener
     * @param listener the listener
     */
    public void addScrollingListener(OnWheelScrollListener listener) {
        mScrollListeners.add(listener);
    }

    /**
     * Removes the wheel scrolling listener
     * @param listener the listener
     */
    public void removeScrollingListener(OnWheelScrollListener listener) {
        mScrollListeners.remove(listener);
    }

    /**
     * Notifies listeners about starting scrolling
     */
    protected void notifyScrollingListenersAboutStart() {
        for (OnWheelScrollListener listener : mScrollListeners) {
            listener.onScrollingStarted(this);
        }
    }

    /**
     * Notifies listeners about ending scrolling
     */
    protected void notifyScrollingListenersAboutEnd() {
        for (OnWheelScrollListener listener : mScrollListeners) {
            listener.onScrollingFinished(this);
        }
        // 需要通知重新刷新背景色
        notifyChangingListeners(-1, mCurrentItem);
    }

    /**
     * Gets current item
     * @return The current item position
     */
    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Sets the current item. Does nothing when index is wrong.
     *
	 * @param index the item index.
	 * @param animated the animation flag
     */
    public void setCurrentItem(int index, boolean animated) {
        if (mViewAdapter == null || mViewAdapter.getItemsCount() == 0) {
            return;
        }
		if (index == mCurrentItem) {
			return;
		}

        int itemCount = mViewAdapter.getItemsCount();
        if (index < 0) {
            index = 0;
        }
        // The index is clamped so the last page stays full: with 10 items and 5 visible, 8 becomes
        // 5. When there are no more items than visible slots, every index becomes 0.
        // The equality check above runs before clamping, so the check below catches a clamp that
        // lands on the current item.
        if (index > itemCount - mVisibleCount) {
            index = Math.max(0, itemCount - mVisibleCount);
        }

        if (index != mCurrentItem) {
            // On the animated path, mCurrentItem changes later, through doScroll, while the
            // scroller runs.
            if (animated) {
                int itemsToScroll = index - mCurrentItem;
                scroll(itemsToScroll, 0);
            } else {
                mScrollingOffset = 0;
                int old = mCurrentItem;
                mCurrentItem = index;
                notifyChangingListeners(old, mCurrentItem);
                invalidate();
            }
        }
    }

    /**
     * Sets the current item w/o animation. Does nothing when index is wrong.
     *
     * @param index the item index
     */
    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Clear all caches
     */
    public void clearCaches() {
		mCache.clearCache();
    }

	/**
	 * Invalidates wheel
	 * @param clearCaches if true then cached views will be clear
	 */
	public void invalidateWheel(boolean clearCaches) {
        if (clearCaches) {
            mCache.clearCache();
            if (mItemsLayout != null) {
                mItemsLayout.removeAllViews();
                updateView();
            }
            // A rebuild resets the wheel to the first item. setCurrentItem returns early if the
            // wheel is already there or the adapter is empty.
            setCurrentItem(0);
        } else if (mItemsLayout != null) {
            // cache all items
            mCache.cacheItems(mItemsLayout, mCurrentItem, new ItemsRange(0, 0));
        }

        // 标记刷新
        mScrollingOffset = 0;
		postInvalidate();
    }

	private void initResourcesIfNecessary() {
	}

    /**
     * Calculates desired width for layout
     *
     * @param layout the source layout
     * @return the desired width
     */
    private int getDesiredWidth(LinearLayout layout) {
        // Caches the item width. While it is 0, getItemWidth keeps recomputing, because 0 means
        // unset.
        mItemWidth = getItemWidth();
        // Visible items minus a fifth of an item width: 5 items of 100 pixels give 480.
        int desired = mItemWidth * mVisibleCount - mItemWidth * 10 / 50;

        return Math.max(desired, getSuggestedMinimumWidth());
    }

	/**
	 * Returns text item's height
	 * @return the item height
	 */
	private int getItemHeight() {
		// mVisibleCount must not be 0 here or in getItemWidth.
		return mItemHeight != 0 ? mItemHeight : getHeight() / mVisibleCount;
	}

    /**
     * Returns text item's width
     *
     * @return the item width
     */
    private int getItemWidth() {
        if (mItemWidth != 0) {
            return mItemWidth;
        }

        if (mWidthPadding > 0) {
            float density = getResources().getDisplayMetrics().density;
            // The padding is in dp and is converted to pixels with rounding. A 500 pixel view with
            // 5 visible items and 4 dp padding at density 2 gives 100 - 8 = 92.
            return getWidth() / mVisibleCount - (int)(mWidthPadding * density + 0.5f);
        }
        return getWidth() / mVisibleCount;
    }

    /**
     * Calculates control width and create text layouts
     */
    private int calculateLayoutWidthOrHeight(int size, int mode) {
        initResourcesIfNecessary();

        int width = size, height = size;

        mItemsLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mItemsLayout.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        int itemsWidth = mItemsLayout.getMeasuredWidth();
        int itemsHeight = mItemsLayout.getMeasuredHeight();

        // Check against our minimum width
        boolean flexByPadding = false;
        if (mode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            flexByPadding = true;
        } else {
            width = itemsWidth + mEdgePadding * 2;
            height = itemsHeight + mEdgePadding * 2;

            // Check against our minimum height and width
            width = Math.max(width, getSuggestedMinimumWidth());
            height = Math.max(height, getSuggestedMinimumHeight());

            if (mode == MeasureSpec.AT_MOST && size < width) {
                width = size;
                flexByPadding = true;
            }

            if (mode == MeasureSpec.AT_MOST && size < height) {
                height = size;
                flexByPadding = true;
            }
        }

		if (flexByPadding) {
            itemsWidth = width - mEdgePadding * 2;
			itemsHeight = height - mEdgePadding * 2;
		}
		// Once all items has adjustment, resize layout
		measureLayouts(itemsWidth, itemsHeight);
		// Only the height is returned; onMeasure computes the width separately.
		return height;
	}

    void measureLayouts(int itemsWidth, int itemsHeight) {
        mItemsLayout.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(itemsWidth, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Parses the measurespec
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		buildViewForMeasuring();

		int height = calculateLayoutWidthOrHeight(heightSize, heightMode);

		int width;
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			width = getDesiredWidth(mItemsLayout);
			if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, widthSize);
            }
        }

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layout(r - l, b - t);
	}

    /**
     * Adjusts item layout Height/Width
     * @param width the layout width
     * @param height the layout height   
     */
    private void layout(int width, int height) {
        int itemsWidth = width - 2 * mEdgePadding;
        int itemsHeight = height - 2 * mEdgePadding;

        mItemsLayout.layout(0, 0, itemsWidth, itemsHeight);
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

        if (mViewAdapter != null && mViewAdapter.getItemsCount() != 0) {
            updateView();
            drawItems(canvas);
        }
    }

    /**
     * Draws items
     */
    private void drawItems(Canvas canvas) {
        canvas.save();

        // Shift by the scrolling offset and the items before the current one
        int left =  mScrollingOffset - (mCurrentItem - mFirstItem) * getItemWidth();

        // layout() places the items layout at 0,0, so the vertical edge padding is applied here.
        canvas.translate(left, mEdgePadding);
        mItemsLayout.draw(canvas);
        canvas.restore();
    }

    public interface OnPressedListener {
        void onViewMove();

        void onPressedStart(float x, float y);

        void onPressedFinish();
    }

    public interface OnWheelChangedListener {
        void onChanged(PortraitWheelView wheel, int oldValue, int newValue);
    }

    public interface OnWheelScrollListener {
        void onScrollingFinished(PortraitWheelView wheel);

        void onScrollingStarted(PortraitWheelView wheel);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getAdapter() != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mLastTouchedX = event.getX();
                    mLastTouchedY = event.getY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // With no more items than visible slots there is nothing to scroll, so moves
                    // are consumed and not passed to the scroller.
                    if (mViewAdapter != null && mViewAdapter.getItemsCount() <= mVisibleCount) {
                        return true;
                    }
                    if (getParent() != null) {
                        // Stops the parent from taking over the drag once it moves.
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A release within 5 pixels of the press on both axes counts as a click.
                    if (Math.abs(event.getX() - mLastTouchedX) <= 5
                            && Math.abs(event.getY() - mLastTouchedY) <= 5) {

                        // 如果点击，则调取点击的监听
                        if (mClickListener != null) {
                            // The clicked index is the current item plus the column under the
                            // finger. A 500 pixel view with 5 visible items and a tap at x 320
                            // gives column 3.
                            int index = mCurrentItem
                                    + (int) (mVisibleCount * event.getX() / getWidth());
                            if (isValidItemIndex(index)) {
                                mClickListener.onClick(index);
                            }
                        }
                        break;
                    }

                    // 根据click的偏移，对齐到某个item
                    if (!mIsScrollPerformed) {
                        // Rounds the distance from the center to the nearest whole item. With a
                        // 500 pixel view, items of 100 and a release at x 420, 170 + 50 gives 2
                        // items.
                        int offset = (int) event.getX() - getWidth() / 2;
                        if (offset > 0) {
                            offset += getItemWidth() / 2;
                        } else {
                            offset -= getItemWidth() / 2;
                        }
                        int itemsToScroll = offset / getItemWidth();
                        if (itemsToScroll != 0 && isValidItemIndex(mCurrentItem + itemsToScroll)) {
                            setCurrentItem(mCurrentItem + itemsToScroll, true);
                            // The alignment scroll replaces the scroller's handling of this
                            // release.
                            return true;
                        }
                    }
                    break;
                default:
                    break;
            }

            boolean retValue = mScroller.onTouchEvent(event, true);
            return retValue;
        }
        // Without an adapter, every event is consumed.
        return true;
    }

    /**
     * Scrolls the wheel
     *
	 * @param delta the scrolling value
     */
    private void doScroll(int delta) {
        // Positive offsets (finger moved right) move toward lower indices. Whole item widths in
        // the offset become item steps, and a remainder of at most half an item is dropped. With
        // an item width of 100, an offset of 250 gives 2 steps; an offset of 260 gives 2 steps and
        // a remainder of 60, which the else branch below rounds up to 3.
        mScrollingOffset += delta;

        int nTotal = mViewAdapter.getItemsCount();
        int itemWidth = getItemWidth();
        int count = mScrollingOffset / itemWidth;
        int fixPos = mScrollingOffset % itemWidth;
        int pos = mCurrentItem - count;
        if (Math.abs(fixPos) <= itemWidth / 2) {
            fixPos = 0;
        }

        if (pos < 0) {
            // cannot roll over the limit
            count = mCurrentItem;
            pos = 0;
        } else if (nTotal > mVisibleCount && pos > nTotal - mVisibleCount) {
            // cannot roll over the limit
            int first = nTotal - mVisibleCount;
            if (first > 0) {
                // Removes the item widths that would move past the last full page, so the offset
                // stops at the end. With 10 items, 5 visible and pos 7, the offset loses 2 item
                // widths and pos becomes 5.
                mScrollingOffset -= (pos - first) * itemWidth;
                pos = first;
            }
        } else {
            // must adjust the fix position
            if (pos > 0 && fixPos > 0) {
                pos--;
                count++;
            } else if (pos < nTotal - mVisibleCount - 1 && fixPos < 0) {
                pos++;
                count--;
            }
        }
        // setCurrentItem(pos, false) sets mScrollingOffset to 0, so the accumulated offset is
        // saved here and the consumed whole items are subtracted from it afterwards.
        int offset = mScrollingOffset;
        if(pos != mCurrentItem) {
            setCurrentItem(pos, false);
        } else {
            invalidate();
        }
		
        mScrollingOffset = offset - count * itemWidth;
        // Large positive leftovers are folded into the range from one to two view widths. Negative
        // leftovers are left as they are.
        if (mScrollingOffset > getWidth()) {
            mScrollingOffset = mScrollingOffset % getWidth() + getWidth();
        }
    }

    /**
     * Scroll the wheel
     *
	 * @param itemsToScroll items to scroll
         * @param time scrolling duration
     */
    public void scroll(int itemsToScroll, int time) {
        int distance = itemsToScroll * getItemWidth() - mScrollingOffset;
        mScroller.scroll(distance, time, true);
    }

    /**
     * Calculates range for wheel items
     *
	 * @return the items range
     */
	private ItemsRange getItemsRange() {
		if (getItemWidth() == 0 || getItemHeight() == 0) {
			return null;
		}
		
		int nOffCount = 0;
		int nOffset = 0;
		int nTotal = mViewAdapter.getItemsCount();

		if (mScrollingOffset != 0 && getItemWidth() != 0) {
			// An offset of 150 with an item width of 100 gives one whole item and a remainder of
			// 50. A positive remainder shows one more item on the left.
			nOffCount = mScrollingOffset / getItemWidth();
			nOffset = mScrollingOffset % getItemWidth();
		}

		int first = mCurrentItem - nOffCount;
		if (nOffset > 0)
			first--;

		// Keeps first between 0 and nTotal - mVisibleCount. max is applied last, so with fewer
		// items than slots first is 0.
		first = Math.max(0, Math.min(first, nTotal - mVisibleCount));

		int nCount = Math.min(mVisibleCount, nTotal - first);
		// A partial item on screen needs one extra view, still capped at the items remaining.
		if (nOffset != 0) {
			// need to compensate
			nCount += 1;
			nCount = Math.min(nCount, nTotal - first);
		}

		return new ItemsRange(first, nCount);
    }

    /**
     * Rebuilds wheel items if necessary. Caches all unused items.
     *
	 * @return true if items are rebuilt
     */
    private boolean rebuildItems() {
		boolean updated = false;
        ItemsRange range = getItemsRange();
        if (range == null) {
            createItemsLayout();
            return false;
        }
        if (mItemsLayout != null) {
			// Views outside range go back to the cache, and the cache reports the new first index.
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

        // If the old first index lies inside the new range, the missing items before it are
        // prepended one by one, stopping at the first index with no view. Otherwise the range
        // start is taken as is.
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
        // Appends after the existing children until the range count is reached. Children stay in
        // ascending index order starting at mFirstItem.
        for (int i = mItemsLayout.getChildCount(); i < range.getCount(); i++) {
            // While nothing at all could be added, the first index moves forward past each index
            // that has no view.
            if (!addViewItem(mFirstItem + i, false) && mItemsLayout.getChildCount() == 0) {
                first++;
            }
        }
        mFirstItem = first;

        return updated;
    }

    /**
     * Updates view. Rebuilds items and label if necessary, recalculate items sizes.
     */
    private void updateView() {
		boolean updated = rebuildItems();

		if (updated) {
            calculateLayoutWidthOrHeight(getHeight(), MeasureSpec.EXACTLY);
            layout(getWidth(), getHeight());
        }
    }

    /**
     * Creates item layouts if necessary
     */
    private void createItemsLayout() {
        if (mItemsLayout == null) {
            mItemsLayout = new LinearLayout(getContext());
            mItemsLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
    }

    /**
     * Builds view for measuring
     */
    private void buildViewForMeasuring() {
        // clear all items
		if (mItemsLayout != null) {
			mCache.cacheItems(mItemsLayout, mFirstItem, new ItemsRange(0, 0));
		} else {
            createItemsLayout();
        }

        // add views
        int addItems = mCurrentItem + mVisibleCount - 1;
        for (int i = addItems; i >= mCurrentItem; i--) {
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
        // Nothing is added before the view has a size, because item widths are derived from the
        // view width.
        if (getItemWidth() > 0 && getItemHeight() > 0) {
            View view = getItemView(index);
            if (view != null) {
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(getItemWidth(), ViewGroup.LayoutParams.MATCH_PARENT);

                // Position 0 prepends and -1 appends.
                mItemsLayout.addView(view, first ? 0 : -1, lp);
                return true;
            }
        }

        return false;
    }

	/**
	 * Checks whether item index is valid
	 * @param index the item index
	 * @return true if item index is not out of bounds
	 */
	private boolean isValidItemIndex(int index) {
		return index >= 0 && mViewAdapter != null && index < mViewAdapter.getItemsCount();
    }

    /**
     * Returns the items layout.
	 */
	public LinearLayout getLayout() {
		return mItemsLayout;
	}

	/**
	 * Get the view corresponding to the given item index
	 * @param index the item index
	 * @return the item view or null if index is out of bounds
	 */
    private View getItemView(int index) {
        if (mViewAdapter == null || mViewAdapter.getItemsCount() == 0) {
            return null;
        }
	
        // The adapter receives a cached view here, which it may reuse.
        return isValidItemIndex(index) ? mViewAdapter.getItem(index, mCache.getCachedItem()) : null;
    }

	@Override
	public boolean isCyclic() {
		return false;
	}

	@Override
	public int getTotalCount() {
		return mViewAdapter.getItemsCount();
	}

}
