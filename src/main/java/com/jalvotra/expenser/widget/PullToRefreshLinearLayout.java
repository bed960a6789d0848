/*
 * Pull-to-refresh container: the layout rests scrolled down by the header height, hiding whatever
 * sits above its second child, a ListView stretched to the full layout height. dispatchTouchEvent
 * watches every touch; once the list is at its top and the finger has dragged down farther than
 * the header height, move events are consumed here and turned into damped scrolling that reveals
 * the top area, switching the status between pull and release. On ACTION_UP the Scroller, stepped
 * by computeScroll, animates either back to the rest position or to scrollY 0 while onRefreshing
 * runs; refreshComplete must then be called to hide the top area again.
 */
package com.jalvotra.expenser.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.jalvotra.expenser.R;

public class PullToRefreshLinearLayout extends LinearLayout {

    // 转态的枚举变量
    public static final int PULL_TO_REFRESH = 1; //下拉刷新
    public static final int RELEASE_TO_REFRESH = 2; //释放刷新
    /**
     * Entered only on an ACTION_UP while in RELEASE_TO_REFRESH, and left through refreshComplete.
     */
    public static final int REFRESHING = 3; //正在刷新

    //转态
    private int mStatus = PULL_TO_REFRESH;

    // 顶部有上拉刷新的控件的头部高度
    private int mHeadHeight;

    private ListView mChildListView;

    //可以滑动的Scroller
    private Scroller mScroller;

    //手指点下的y坐标
    private float mLastTouchY;

    /**
     * True from the move that first passes the header-height threshold until the next intercepted
     * ACTION_UP; while true, move events stop here instead of reaching the list.
     */
    private boolean mHasInterceptTouch;

    private OnRefreshingListener mOnRefreshingListener;

    /**
     * 构造方法
     * @param context
     * @param attrs
     */
    public PullToRefreshLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources resources = context.getResources();
        // scrollY equal to mHeadHeight is the rest position with the top area hidden; scrollY 0
        // shows it fully.
        mHeadHeight = resources.getDimensionPixelOffset(R.dimen.size50);
        mScroller = new Scroller(context);

        // 初始化滚动条为头部高度
        scrollTo(0, mHeadHeight);
    }

    public PullToRefreshLinearLayout(Context context) {
        this(context, null);
    }

    /**
     * 刷新完成，恢复到初始状态
     */
    public void refreshComplete(){
        //仅当正在刷新的时候才能响应该操作
        if(mStatus==REFRESHING){
            // Gives back the height removed when refreshing began, so the list again fills the
            // whole layout.
            mChildListView.getLayoutParams().height += mHeadHeight;
            //当前转态改变，重新定位到初始点
            mStatus = PULL_TO_REFRESH;
            final TextView textView = (TextView) findViewById(R.id.TextView_Msg);
            textView.setText(R.string.pull);
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            // Moves from 0 down by mHeadHeight at 2 ms per pixel, so it assumes the layout still
            // rests at scrollY 0 where the release left it.
            mScroller.startScroll(0,0,0,mHeadHeight,Math.abs(mHeadHeight)*2);
        }
    }

    /**
     * 需要将childListView充满全部，并且高度是父布局的高度
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(mChildListView == null){
            // The list is taken as the second child, and its height is set once to the layout
            // height so it fills the view while the top area is scrolled out of sight.
            mChildListView = (ListView) getChildAt(1);
            mChildListView.getLayoutParams().height = getMeasuredHeight();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // 获取子ListView
        if (mChildListView == null) {
            // The event that first finds the list unset is consumed here without reaching any
            // child.
            mChildListView = (ListView) getChildAt(1);
            return true;
        }

        final float y = ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchY = y;
                break;

            case MotionEvent.ACTION_UP:

                if(mHasInterceptTouch){
                    final int scrollY = getScrollY();
                    // Distance back to scrollY 0; with scrollY 30 it is -30.
                    int dstY = -scrollY;
                    mHasInterceptTouch = false;
                    if (mStatus == RELEASE_TO_REFRESH) {
                        //释放刷新
                        mScroller.startScroll(0, getScrollY(), 0, dstY, Math.abs(dstY) * 2);
                        mStatus = REFRESHING;
                        //此时是正在刷新，我已经让父容器可以滚动，但是我在刷新的同时，避免用户可以滚到顶部
                        mChildListView.getLayoutParams().height -= mHeadHeight;

                        final TextView textView = (TextView) findViewById(R.id.TextView_Msg);
                        textView.setText(R.string.refreshing);
                        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

                        if(mOnRefreshingListener!=null){
                            mOnRefreshingListener.onRefreshing();
                        }

                    } else {
                        // Ends at scrollY mHeadHeight; with scrollY 30 and mHeadHeight 100 it
                        // moves by 70.
                        mScroller.startScroll(0, getScrollY(), 0, dstY + mHeadHeight, Math.abs(dstY) * 2);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:

                // The list counts as at its top when its first visible position is 0 or less and
                // its first child is absent or not shifted above the list's top edge.
                boolean isAtTop = false;
                //如果是子空间可以滚动,如果已经滚动在顶部，使用move事件替换down事件,只影响当前的Move事件
                if ((mChildListView.getFirstVisiblePosition() <= 0 && (mChildListView.getChildAt(0) == null || mChildListView.getChildAt(0).getTop() >= 0))) {
                    isAtTop = true;
                } else {
                    isAtTop = false;
                }
                // 没滚动到顶部位置 重置坐标值
                if (!isAtTop) {
                    mLastTouchY = y;
                    break;
                }

                // 如果已经开始拦截touch事件后，一系列的move事件都将被拦截，不需要子控件再次处理
                if(mHasInterceptTouch || (y - mLastTouchY > mHeadHeight)){
                    // 处理第一次拦截触摸事件
                    if (!mHasInterceptTouch) {
                        // 重新定位初始坐标
                        mLastTouchY = y;
                        //拦截事件
                        mHasInterceptTouch = true;
                        // The move that crosses the threshold does no scrolling; it only re-bases
                        // mLastTouchY so the pull starts from this point.
                        return true;
                    }

                    // Once the top area is hidden again, upward drags are swallowed so the layout
                    // never scrolls past the rest position.
                    if (getScrollY() >= mHeadHeight && y < mLastTouchY) {
                        return true;
                    }

                    // 判断状态
                    if (getScrollY() > 0) {
                        // A positive scrollY means the top area is not yet fully shown, so
                        // releasing now would not refresh.
                        if (mStatus != PULL_TO_REFRESH) {
                            mStatus = PULL_TO_REFRESH;
                            final TextView textView = (TextView) findViewById(R.id.TextView_Msg);
                            textView.setText(R.string.pull);
                        }

                    } else if (mStatus == PULL_TO_REFRESH) {
                        mStatus = RELEASE_TO_REFRESH;
                        final TextView textView = (TextView) findViewById(R.id.TextView_Msg);
                        textView.setText(R.string.release);
                    }

                    if (mStatus != REFRESHING) {
                        // Drags are damped by the header height over a quarter of the remaining
                        // height, capped at 1: mHeadHeight 100 and height 900 give 100/200 = 0.5,
                        // so a 40 px downward drag scrolls by -20.
                        float fMoveRate = (float) mHeadHeight / ((getHeight() - mHeadHeight) >> 2);
                        float fMoveRatePercent = Math.min(1, fMoveRate);
                        final int tmpScrollY = (int) ((mLastTouchY - y) * fMoveRatePercent);
                        scrollBy(0, tmpScrollY);
                        mLastTouchY = y;
                        return true;
                    }
                }else{
                    //重置偏移量，当没有偏移进来并且此时没有处理过Down事件,确定事件处理的是down之后从顶部拉下来
                    mLastTouchY = Math.min(mLastTouchY, y);
                }
        }
        // Moves that are not consumed above still reach the children, so the list scrolls normally
        // until it is at its top.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // Each frame applies the Scroller's current position and posts another redraw until the
        // animation ends.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else {
            super.computeScroll();
        }
    }

    public static interface OnRefreshingListener {
        public void onRefreshing();
    }

    public OnRefreshingListener getOnRefreshingListener() {
        return mOnRefreshingListener;
    }

    public void setOnRefreshingListener(OnRefreshingListener onRefreshingListener) {
        this.mOnRefreshingListener = onRefreshingListener;
    }
}
