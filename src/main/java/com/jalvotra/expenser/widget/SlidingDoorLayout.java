/*
 * Lets the user drag its content sideways between three resting offsets (minus the maximum, zero
 * and plus the maximum) and snaps to one of them when the finger lifts. dispatchTouchEvent locks
 * each gesture to one direction through isEnableMove and drags with scrollBy. On release it picks
 * a target from the fling velocity or from autoMoving's halfway rule, and moveToPosition animates
 * there through the Scroller that computeScroll drives. onScrollChanged reports crossings and
 * arrivals to the listener and toggles child touches. setScreenWidth must be called first, because
 * the maximum offset stays zero until then.
 */
package com.jalvotra.expenser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * 拉链布局
 *
 */
public class SlidingDoorLayout extends FrameLayout {

    //拉链布局滚动后偏移比例(0.0~1.0f)，最大滚动偏移容量占屏幕宽度的比例
    public static final float SCROLL_OFF_PERCENTAGE = 0.875f;

    //左边视图状态（偏移为负的最大滚动距离）
    public static final int STATUS_LEFT = 1;

    //中间视图状态（偏移为0）
    public static final int STATUS_CENTER = 2;

    //右边视图状态（偏移为正的最大滚动距离）
    public static final int STATUS_RIGHT = 3;

    /**
     * Target state, set as soon as a move starts rather than when its animation ends; moveToLeft
     * and moveToRight step it by one, so the three constants must stay consecutive.
     */
    private int layoutStatus = STATUS_CENTER;
    private Scroller scroller;

    //屏幕宽度
    private int screenWidth;

    //拉链最大滚动距离
    private int maxScrollDistance;

    //移动中的上一个触控区X坐标
    private float lastMotionX;

    //移动中的上一个触控区Y坐标
    private float lastMotionY;

    //速率追踪
    private VelocityTracker velocityTracker;

    //触发速率阀值
    private static final int MIN_SCROLL_VELOCITY = 1000;

    //触发拉链最小滑动距离阀值
    private static final int MIN_SCROLL_DISTANCE = 20;

    //X轴与Y轴滑动的移动数值差别下可以横向移动的比例
    private static final float ENABLE_MOVE_XY_PERCENTAGE = 2.5f;

    //触控滑动方向为纵向
    private static final int MOVE_VERT = 2;

    //触控滑动方向为横向
    private static final int MOVE_HORIZ = 1;

    //触控滑动方向尚未生效
    private static final int MOVE_NONE = 0;

    //移动方向
    private int mMoveDirection = MOVE_NONE;

    //状态监听
    private OnStatusListener onStatusListener;

    /**
     * Last state reported as reached, passed as fromStatus on the next arrival.
     */
    private int listenerAlreadyStatus = STATUS_CENTER;
    
    /**
     * When true, touches are not forwarded to children; it is set when the content leaves zero
     * offset and cleared when it returns there, but only while a listener is attached.
     */
    private boolean isChildViewDisable;
    
    /**
     * When true, drags are allowed only while the resulting offset stays below zero, and
     * moveToRight will not leave the centre.
     */
    private boolean isDisableMoveRight;
    
    public SlidingDoorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
    }

    public SlidingDoorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingDoorLayout(Context context) {
        this(context, null);
    }

    public void setScreenWidth(int screenWidth) {
        // Example: a width of 1080 gives a maximum offset of (int)(0.875 × 1080) = 945 pixels.
        this.screenWidth = screenWidth;
        maxScrollDistance = (int) (SCROLL_OFF_PERCENTAGE * screenWidth);
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(onStatusListener != null) {
            // Crossing from zero or above to below zero means the left side has started to open.
            if ((l < 0) & (oldl >= 0)) {
                onStatusListener.onStartMoveTo(STATUS_LEFT);
                isChildViewDisable = true;
            }
            if ((l > 0) & (oldl <= 0)) {
                onStatusListener.onStartMoveTo(STATUS_RIGHT);
                isChildViewDisable = true;
            }
            // Arrivals are matched exactly; the Scroller finishes on its final offset, so animated
            // moves land on these values.
            if (l == -maxScrollDistance) {
                onStatusListener.onAlreadyMoveTo(listenerAlreadyStatus, STATUS_LEFT);
                listenerAlreadyStatus = STATUS_LEFT;
            }
            if (l == 0) {
                onStatusListener.onAlreadyMoveTo(listenerAlreadyStatus, STATUS_CENTER);
                listenerAlreadyStatus = STATUS_CENTER;
                isChildViewDisable = false;
            }
            if (l == maxScrollDistance) {
                onStatusListener.onAlreadyMoveTo(listenerAlreadyStatus, STATUS_RIGHT);
                listenerAlreadyStatus = STATUS_RIGHT;
            }
        }
    }

    /**
     * Until a direction is locked, steps under 20 pixels on both axes are ignored; then the
     * gesture locks vertical when |x|/|y| < 2.5, else horizontal, including when y is zero.
     * Example: 30 by 15 gives 2.0, which is vertical; 50 by 15 gives 3.33, which is horizontal.
     * The lock lasts until up or cancel.
     */
    private boolean isEnableMove(int difX, int difY) {
        boolean enable = false;
        int absX = Math.abs(difX);
        int absY = Math.abs(difY);

        if (mMoveDirection == MOVE_NONE) {

            if (absX < MIN_SCROLL_DISTANCE && absY < MIN_SCROLL_DISTANCE) {
                return enable;
            }

            if (absY != 0 && (float) absX / absY < ENABLE_MOVE_XY_PERCENTAGE) {
                mMoveDirection = MOVE_VERT;
            } else {
                mMoveDirection = MOVE_HORIZ;
            }
        }
        
        int scrollX = getScrollX();
        // A step toward a limit is allowed only while the new offset stays strictly inside
        // ±maximum. Example with 945: at -940, a step of -10 is refused and a step of +10 is
        // allowed.
        if (mMoveDirection != MOVE_VERT
                && (scrollX + difX > -maxScrollDistance || difX >= 0)
                && (scrollX + difX < maxScrollDistance || difX <= 0)
                && (!isDisableMoveRight || scrollX + difX < 0)){
            enable = true;
        }

        return enable;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            	
                // While open to the left, a down at x below the maximum offset returns false.
                // While open to the right, a down within the maximum offset of the right edge also
                // returns false. In both cases this layout does not take that gesture.
                if ((layoutStatus == STATUS_LEFT && (x < maxScrollDistance))
                        || (layoutStatus == STATUS_RIGHT && (x > screenWidth - maxScrollDistance))) {
                    return false;
                }

                // The tracker is obtained once per gesture and recycled and nulled on up or
                // cancel.
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(ev);
                }

                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                lastMotionX = x;
                lastMotionY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Deltas are last minus current, so a finger moving left gives a positive difX,
                // and scrollBy shifts the content left.
                int difX = (int) (lastMotionX - x);
                int difY = (int) (lastMotionY - y);

                if (isEnableMove(difX, difY)) {

                    if (velocityTracker != null) {
                        velocityTracker.addMovement(ev);
                    }

                    lastMotionX = x;
                    lastMotionY = y;

                    scrollBy(difX, 0);
                    // Consumed drag steps never reach the children.
                    return true;
                }
                lastMotionX = x;
                lastMotionY = y;
                break;
            case MotionEvent.ACTION_CANCEL:
                mMoveDirection = MOVE_NONE;
                autoMoving();
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            case MotionEvent.ACTION_UP:
                mMoveDirection = MOVE_NONE;
                difX = (int) (lastMotionX - x);
                difY = (int) (lastMotionY - y);
                int velocityX = 0;
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                    // Units of 1000 give pixels per second; a positive value means the finger
                    // moved right.
                    velocityTracker.computeCurrentVelocity(1000);
                    velocityX = (int) velocityTracker.getXVelocity();
                }
                // A rightward fling above 1000 px/s steps one state left and a leftward one steps
                // one state right. If the last step is not an allowed horizontal move and moved at
                // least 5 pixels vertically, the halfway snap decides instead.
                if (velocityX > MIN_SCROLL_VELOCITY) {
                    if(!isEnableMove(difX, difY) && Math.abs(difY) >= 5){
                        autoMoving();
                    }else{
                        moveToLeft();
                    }
                } else if (velocityX < -MIN_SCROLL_VELOCITY) {
                    if(!isEnableMove(difX, difY) && Math.abs(difY) >= 5){
                        autoMoving();
                    }else{
                        moveToRight();
                    }
                } else {
                    autoMoving();
                }
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
        }
        // Children see events, including down, only while not disabled; the layout always reports
        // the event as handled.
        if(!isChildViewDisable){
            super.dispatchTouchEvent(ev);
        }
        return true;
    }

    public int getCurrentPosition() {
        return layoutStatus;
    }

    public void moveToLeft() {

        if (layoutStatus != STATUS_LEFT) {

            if (layoutStatus == STATUS_CENTER) {
                moveToPosition(-maxScrollDistance);
            }

            if (layoutStatus == STATUS_RIGHT) {
                moveToPosition(0);
            }

            layoutStatus--;

        }

    }

    public void moveToRight() {

        if (layoutStatus != STATUS_RIGHT && !(layoutStatus == STATUS_CENTER && isDisableMoveRight)) {

            if (layoutStatus == STATUS_CENTER && !isDisableMoveRight) {
                moveToPosition(maxScrollDistance);
            }

            if (layoutStatus == STATUS_LEFT) {
                moveToPosition(0);
            }

            layoutStatus++;

        }

    }

    private void moveToPosition(int distance) {
        // The duration in milliseconds is half the maximum offset, e.g. 945 gives 472 ms.
        int duration = maxScrollDistance / 2;
        scroller.startScroll(getScrollX(), 0, -getScrollX() + distance, 0, duration);
        invalidate();
    }

    @Override
    public void computeScroll() {

        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        } else {
            super.computeScroll();
        }

    }

    /**
     * Past half the maximum, it opens fully on that side, except that an offset already at
     * ±maximum returns to zero; otherwise it closes. Example with 945: 500 opens right, 300 closes
     * and 945 closes.
     */
    private void autoMoving() {
        int scrollX = getScrollX();
        if (Math.abs(scrollX) > (maxScrollDistance >> 1)) {
            if (scrollX > 0) {
                if (scrollX == maxScrollDistance) {
                    moveToPosition(0);
                    layoutStatus = STATUS_CENTER;
                } else {
                    moveToPosition(maxScrollDistance);
                    layoutStatus = STATUS_RIGHT;
                }
            } else {
                if (scrollX == -maxScrollDistance) {
                    moveToPosition(0);
                    layoutStatus = STATUS_CENTER;
                } else {
                    moveToPosition(-maxScrollDistance);
                    layoutStatus = STATUS_LEFT;
                }
            }
        } else {
            moveToPosition(0);
            layoutStatus = STATUS_CENTER;
        }
    }
    
    public OnStatusListener getOnStatusListener() {
        return onStatusListener;
    }

    public void setOnStatusListener(OnStatusListener onStatusListener) {
        this.onStatusListener = onStatusListener;
    }

    /**
     * 状态监听
     *
     */
    public interface OnStatusListener {
        /**
         * 开始状态切换监听
         */
        public void onStartMoveTo(int toStatus);

        /**
         * 已经状态切换监听
         */
        public void onAlreadyMoveTo(int fromStatus, int alreadyStatus);
    }

    public boolean isChildViewDisable() {
        return isChildViewDisable;
    }

    public void setChildViewDisable(boolean isChildViewDisable) {
        this.isChildViewDisable = isChildViewDisable;
    }

    public boolean isDisableMoveRight() {
        return isDisableMoveRight;
    }

    public void setDisableMoveRight(boolean isDisableMoveRight) {
        this.isDisableMoveRight = isDisableMoveRight;
    }
    
}
