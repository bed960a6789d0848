/*
 * A ListView that listens to its own scrolling, passes scroll states to an OnScrollStateListener,
 * and adds a loading footer that signals more data is being fetched. When the network is available
 * and a refresh listener is set, reaching the end of the list calls notifyRefresh once. Further
 * calls are blocked by mIsRefreshing until setRefresh(false) or onRefreshComplete clears it. The
 * footer is shown while a refresh runs, and hidden or collapsed when it ends.
 */
package com.jalvotra.expenser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.frame.utils.NetWrapper;

public class AutoRefreshListView extends ListView implements
        AbsListView.OnScrollListener {

    private OnScrollStateListener mOnScrollListener;
    private OnScrollListener mOnScrollTopListener;

    public void setOnScrollStateListener(
            OnScrollStateListener onScrollStateListener) {
        this.mOnScrollListener = onScrollStateListener;
    }

    private OnRefreshListener mRefreshListener;

    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        this.mRefreshListener = refreshListener;
    }

    public void setOnScrollUpListener(OnScrollListener onScrollListener) {
        this.mOnScrollTopListener = onScrollListener;
    }

    private View bottomView;

    public int mScrollState;
    private boolean mIsRefreshing;

    public AutoRefreshListView(Context context) {
        this(context, null);
    }

    public AutoRefreshListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoRefreshListView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        // The view is its own scroll listener. Calling setOnScrollListener from outside would
        // replace it and stop the state forwarding and auto-refresh.
        setOnScrollListener(this);
        initBottom(context);
    }

    private void initBottom(Context ctx) {
        bottomView = ((LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.loading, null);
        addFooterView(bottomView);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // While idle, every onScroll call sends IDLE to the listener again, so listeners must
        // tolerate repeats.
        if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(mScrollState);
        }

        if (NetWrapper.isNetworkAvailable()) {
            if (mRefreshListener != null) {
                // With 20 items and 8 visible, a refresh fires once the first visible index
                // reaches 12. If every item fits on screen, 0 >= a negative number, so it fires at
                // once.
                if (firstVisibleItem >= totalItemCount - visibleItemCount) {
                    refreshOnScroll();
                }
            }
        }
    }

    public void setRefresh(boolean isRefreshing) {
        // Check and assignment happen under one lock, so a call that does not change the state
        // returns without touching the footer.
        synchronized (this) {
            if (mIsRefreshing != isRefreshing) {
                mIsRefreshing = isRefreshing;
            } else {
                return;
            }
        }

        if (mIsRefreshing) {
            bottomView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the footer's space. onRefreshComplete uses GONE, which collapses it.
            bottomView.setVisibility(View.INVISIBLE);
        }
    }

    private void refreshOnScroll() {
        // Stops repeated onScroll calls near the end from calling the listener again while a
        // refresh is still running.
        synchronized (this) {
            if (mIsRefreshing) {
                return;
            } else {
                mIsRefreshing = true;
            }
        }

        bottomView.setVisibility(View.VISIBLE);
        // The listener must later call setRefresh(false) or onRefreshComplete, or no further
        // refresh will fire.
        mRefreshListener.notifyRefresh();
    }

    public interface OnRefreshListener {
        public void notifyRefresh();
    }

    public interface OnScrollStateListener {
        public void onScrollStateChanged(int scrollState);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Stored so that onScroll can tell when the list is idle.
        this.mScrollState = scrollState;
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(scrollState);
        }
    }

    public void pageImgLoad(int start_index, int end_index) {
    }

    public void onRefreshComplete() {
        synchronized (this) {
            mIsRefreshing = false;
        }

        bottomView.setVisibility(View.GONE);
    }
}
