/*
 * Pages the layout's content sideways in whole steps of mScrollDistance pixels, driven by touch.
 * While a finger drags, dispatchTouchEvent calls scrollBy for each move that isCanMove accepts as
 * mostly horizontal and inside the content bounds. On release it picks the previous, next or
 * nearest page from the fling speed or the drag length. snapToPage hands the remaining distance to
 * the Scroller, and computeScroll applies the animated offsets frame by frame. setScrollDistance
 * must be called with a non-zero value before setCurrentPageNumber or any touch, since
 * snapToPageAuto divides by it, and setCurrentPageNumber must come after the children are added
 * because it records the page count.
 */
package com.jalvotra.expenser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class HorizontalScrollLinearLayout extends LinearLayout
{

    public HorizontalScrollLinearLayout(Context context) {
        this(context, null);
    }

    public HorizontalScrollLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Runs the snap animation; it is created in init and read by computeScroll on every frame
     * while an animation runs.
     */
    private Scroller mScroller;

    private void init(Context context) {
        mScroller = new Scroller(context);
    }

    /**
     * Width of one page in pixels; page n starts at scroll offset n times this value.
     */
    private int mScrollDistance;
    private int mCurrentPageNumber;
    /**
     * Number of pages, read from the child count only when setCurrentPageNumber runs; both
     * snapToPageAuto and the release logic clamp to it.
     */
    private int mPageSize;
    /**
     * Last touch point accepted as a move; the deltas on the next move and on release are measured
     * from here.
     */
    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * Once set, later moves of the same gesture are consumed even when isCanMove rejects them; it
     * is cleared on up or cancel.
     */
    private boolean mIsMoving;
    private VelocityTracker mVelocityTracker;
    /**
     * Fling speed in pixels per second above which a release turns the page; the unit matches the
     * 1000 passed to computeCurrentVelocity.
     */
    private static final int SNAP_VELOCITY = 1000;

    /**
     * Called from snapToPage with the target page before the animation starts.
     */
    public interface OnNotifySelectPageNumberListener {
        public void onNotifySelectPageNumber(int selectPageNumber);
    }
    
    private OnNotifySelectPageNumberListener mOnNotifySelectPageNumberListener;

    public void setScrollDistance(int scrollDistance) {
        mScrollDistance = scrollDistance;
    }

    public void setCurrentPageNumber(int currentPageNumber) {
        mCurrentPageNumber = currentPageNumber;
        // scrollTo sets the offset directly. With mScrollDistance 300 and page 2,
        // the content ends at 600.
        scrollTo(mScrollDistance * mCurrentPageNumber, 0);
        // The page count is taken here, so it goes stale if children are added later.
        mPageSize = getChildCount();
    }

    public void snapToPageAuto() {
        // Rounds to the nearest page. With mScrollDistance 300 and scrollX 460, (460 + 150) / 300
        // gives page 2, while scrollX 440 gives 590 / 300 = page 1.
        int pageNumber = (getScrollX() + mScrollDistance / 2)
                / mScrollDistance;
        if (pageNumber < 0)
            pageNumber = 0;
        if (pageNumber > mPageSize - 1) {
            pageNumber = mPageSize - 1;
        }
        snapToPage(pageNumber);
    }

    public void snapToPage(int pageNumber) {
        // Distance still to travel. The duration is twice its absolute value in milliseconds, so a
        // 150 pixel snap takes 300 ms.
        final int dstWidth = mScrollDistance * pageNumber - getScrollX();
        mCurrentPageNumber = pageNumber;
        if (mOnNotifySelectPageNumberListener != null) {
            mOnNotifySelectPageNumberListener.onNotifySelectPageNumber(pageNumber);
        }
        mScroller.startScroll(getScrollX(), 0, dstWidth, 0,
                Math.abs(dstWidth) * 2);
        // Invalidating starts the redraw that calls computeScroll.
        invalidate();
    }

    private static final float SCROLL_PERCENT = 2.5f;

    private boolean isCanMove(int deltaX, int deltaY) {
        int absDeltaX = Math.abs(deltaX);
        int absDeltaY = Math.abs(deltaY);
        // Only a mostly horizontal move counts: 25 across and 10 down passes, but 20 across and 10
        // down does not. A move with no vertical change counts if it has horizontal change.
        if (absDeltaX == 0
                || (absDeltaY != 0 && (float) absDeltaX / (float) absDeltaY < SCROLL_PERCENT)) {
            return false;
        }
        // Stops a drag from going before offset 0 or beyond the last page's offset, (childCount -
        // 1) * mScrollDistance.
        if ((getScrollX() <= 0) && (deltaX < 0)) {
            return false;
        }
        if (getScrollX() >= (getChildCount() - 1) * mScrollDistance
                && (deltaX > 0))
            return false;
        return true;
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns false once the animation has ended; until then each frame
        // scrolls to the current position and posts another redraw.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else {
            super.computeScroll();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();
        int deltaX = 0;
        int deltaY = 0;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(ev);
                }
                // A touch halts any running snap, so the drag continues from the current offset.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastMotionX = x;
                mLastMotionY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // The delta is previous minus current, so a finger moving left gives a positive
                // deltaX, and scrollBy moves toward higher offsets, that is toward the next page.
                deltaX = (int) (mLastMotionX - x);
                deltaY = (int) (mLastMotionY - y);
                if (isCanMove(deltaX, deltaY)) {
                    mIsMoving = true;
                    if (mVelocityTracker != null) {
                        mVelocityTracker.addMovement(ev);
                    }
                    // The stored point only advances on accepted moves, so small or diagonal steps
                    // that are rejected add up and are tested again against the older point.
                    mLastMotionX = x;
                    mLastMotionY = y;
                    scrollBy(deltaX, 0);
                }
                // Returning here skips super.dispatchTouchEvent, so the children do not see the
                // drag.
                if (mIsMoving) {
                    return true;
                } else {
                    break;
                }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsMoving = false;
                int velocityX = 0;
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                    // Velocity in pixels per second; a positive X means the finger moved right,
                    // toward the previous page.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    velocityX = (int) mVelocityTracker.getXVelocity();
                }
                // A rightward fling above 1000, or a drag of more than 200 pixels from the last
                // accepted point, goes back one page unless this is already page 0. If the final
                // step passes isCanMove or is nearly level, the layout steps one page; otherwise
                // it snaps to the nearest page.
                if ((velocityX > SNAP_VELOCITY || x - mLastMotionX > 200)
                        && mCurrentPageNumber > 0) {
                    deltaX = (int) (mLastMotionX - x);
                    deltaY = (int) (mLastMotionY - y);
                    if (isCanMove(deltaX, deltaY) || Math.abs(deltaY) < 5) {
                        snapToPage(mCurrentPageNumber - 1);
                    } else {
                        snapToPageAuto();
                    }
                } else if ((velocityX < (-SNAP_VELOCITY) || x - mLastMotionX < -200)
                        && mCurrentPageNumber < mPageSize - 1) {
                    // Mirror case for a leftward fling or drag, stepping forward unless this is
                    // already the last page.
                    deltaX = (int) (mLastMotionX - x);
                    deltaY = (int) (mLastMotionY - y);
                    if (isCanMove(deltaX, deltaY) || Math.abs(deltaY) < 5) {
                        snapToPage(mCurrentPageNumber + 1);
                    } else {
                        snapToPageAuto();
                    }
                } else {
                    snapToPageAuto();
                }
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;
        }
        // Children get every event except consumed drag moves, and the layout always reports the
        // event as handled.
        super.dispatchTouchEvent(ev);
        return true;
    }

    public OnNotifySelectPageNumberListener getOnNotifySelectPageNumberListener() {
        return mOnNotifySelectPageNumberListener;
    }

    public void setOnNotifySelectPageNumberListener(
            OnNotifySelectPageNumberListener onNotifySelectPageNumberListener) {
        mOnNotifySelectPageNumberListener = onNotifySelectPageNumberListener;
    }
    
}
