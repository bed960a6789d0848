/*
 * Adds pull-to-refresh to a waterfall child, starting scrolled down by the header height so the
 * header area is hidden. Once the child is at its top and the finger pulls far enough,
 * dispatchTouchEvent drags the header in and switches the label between pull and release. On
 * release it either starts refreshing, shrinking the child and calling the listener, or scrolls
 * the header away. refreshComplete undoes refreshing, and the Scroller with computeScroll animates
 * both moves.
 */
package com.jalvotra.expenser.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.jalvotra.expenser.R;

public class WaterfallRefreshLayout extends LinearLayout {

	public static final int PULL_TO_REFRESH = 1;
	public static final int RELEASE_TO_REFRESH = 2;
	public static final int REFRESHING = 3;

	private int mStatus = PULL_TO_REFRESH;

	private WaterfallView mChildListView;

	private float mLastTouchY;

	private boolean mHasInterceptTouch;

	private boolean mRemeasure;

	private int mHeadHeight;

	private Scroller mScroller;
	
	private OnRefreshingListener mOnRefreshingListener; 
	
	private OnScrollListener mOnScrollListener;

	public WaterfallRefreshLayout(Context context) {
		this(context, null);
	}

	public WaterfallRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The header height in pixels: a scroll equal to it hides the header, and a scroll of zero
		// shows it fully.
		mHeadHeight = context.getResources().getDimensionPixelOffset(R.dimen.size50);
		mScroller = new Scroller(context);
		
		scrollTo(0, mHeadHeight);
	}

	/**
	 * Acts only while refreshing. It gives back the height taken from the child at release, then
	 * animates from 0 to the header height over twice that many milliseconds, assuming the header
	 * is still fully shown.
	 */
	public void refreshComplete() {

		if (mStatus == REFRESHING) {
			mChildListView.getLayoutParams().height += mHeadHeight;
			mStatus = PULL_TO_REFRESH;

			((TextView) findViewById(R.id.TextView_Msg)).setText(R.string.pull);
			findViewById(R.id.progressBar).setVisibility(View.GONE);

			mScroller.startScroll(0, 0, 0, mHeadHeight, Math.abs(mHeadHeight) * 2);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The second child is measured and its layout height pinned to the measured value on the
		// first pass, or again after setRemeasure(true).
		if (mChildListView == null || mRemeasure) {

			if (mChildListView == null) {
				mChildListView = (WaterfallView) getChildAt(1);
			}

			mChildListView.measure(widthMeasureSpec, heightMeasureSpec);

			int height = mChildListView.getMeasuredHeight();
			mChildListView.getLayoutParams().height = height;

			mRemeasure = false;
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		// The first event only fetches the second child and is consumed.
		if (mChildListView == null) {

			mChildListView = (WaterfallView) getChildAt(1);
			return true;
		}

		final float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			mLastTouchY = y;
			break;
		case MotionEvent.ACTION_MOVE:

			if(mChildListView.getCurrentScrollY() >= 80) {
			    if(mOnScrollListener != null) {
			        mOnScrollListener.onScrollDown();
			    }
			} else if(mOnScrollListener != null) {
                mOnScrollListener.onScrollTop();
			}
			
			if (mChildListView.getCurrentScrollY() <= 0) {

				// Intercepting starts only after the finger has moved down more than the header
				// height past the last recorded position; that first step just resets the
				// reference point.
				if (mHasInterceptTouch || (y - mLastTouchY) > mHeadHeight) {

					if (!mHasInterceptTouch) {

						mLastTouchY = y;
						mHasInterceptTouch = true;
						return true;
					}

					// With the header already hidden, upward moves are swallowed without scrolling
					// past it.
					if (getScrollY() >= mHeadHeight && y < mLastTouchY) {
						return true;
					}

					// A positive scroll means part of the header is still hidden, so the state is
					// pull; at zero or less, release is shown.
					if (getScrollY() > 0) {

						if (mStatus != PULL_TO_REFRESH) {
							mStatus = PULL_TO_REFRESH;
							((TextView) findViewById(R.id.TextView_Msg)).setText(R.string.pull);
						}

					} else if (mStatus == PULL_TO_REFRESH) {
						mStatus = RELEASE_TO_REFRESH;
						((TextView) findViewById(R.id.TextView_Msg)).setText(R.string.release);
					}

					if (mStatus != REFRESHING) {
						// Shift binds looser than minus, so the rate is header / ((height -
						// header) / 4), capped at 1. Example: a header of 100 and a height of 1100
						// give 100/250 = 0.4, so a 50 pixel pull scrolls 20.
						float fMoveRate = Math.min(1f, (float) mHeadHeight / (getHeight() - mHeadHeight >> 2));
						int distanceY = (int) ((mLastTouchY - y) * fMoveRate);

						scrollBy(0, distanceY);

						mLastTouchY = y;
						return true;
					}
				}
			} else {
				mLastTouchY = y;
			}

			return super.dispatchTouchEvent(event);
		case MotionEvent.ACTION_UP:

			if (mHasInterceptTouch) {

				// Refreshing animates to scroll zero, with the header fully shown; otherwise the
				// header returns to hidden. The duration is twice the current offset in
				// milliseconds.
				int distanceY = -getScrollY();
				mHasInterceptTouch = false;

				if (mStatus == RELEASE_TO_REFRESH) {

					mScroller.startScroll(0, getScrollY(), 0, distanceY, Math.abs(distanceY) * 2);
					mStatus = REFRESHING;
					mChildListView.getLayoutParams().height -= mHeadHeight;

					((TextView) findViewById(R.id.TextView_Msg)).setText(R.string.refreshing);
					findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

					if (mOnRefreshingListener != null) {
						mOnRefreshingListener.onRefreshing();
					}
				} else if (mStatus != REFRESHING) {
					mScroller.startScroll(0, getScrollY(), 0, distanceY + mHeadHeight, Math.abs(distanceY) * 2);
				}

				// Called directly so the first animation step applies at once.
				computeScroll();

				return true;
			}

			return super.dispatchTouchEvent(event);

		default:
			return super.dispatchTouchEvent(event);
		}

		return super.dispatchTouchEvent(event);
	}

	@Override
	public void computeScroll() {

		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else {
			super.computeScroll();
		}
	}

	public boolean isRemeasure() {
		return mRemeasure;
	}

	public void setRemeasure(boolean remeasure) {
		this.mRemeasure = remeasure;
	}

	/**
	 * A message whose what is PULL_TO_REFRESH or RELEASE_TO_REFRESH sets the matching label; any
	 * other message is ignored.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case PULL_TO_REFRESH:

				((TextView) findViewById(R.id.TextView_Msg)).setText(R.string.pull);
				break;

			case RELEASE_TO_REFRESH:

				((TextView) findViewById(R.id.TextView_Msg)).setText(R.string.release);
				break;

			default:
				break;
			}
		}
	};

	public OnRefreshingListener getOnRefreshingListener() {
		return mOnRefreshingListener;
	}

	public void setOnRefreshingListener(OnRefreshingListener onRefreshingListener) {
		this.mOnRefreshingListener = onRefreshingListener;
	}

	
	public void setOnScrollListener(OnScrollListener listener) {
	    this.mOnScrollListener = listener;
	}
	public static interface OnRefreshingListener {

		public void onRefreshing();
	}
	
	public static interface OnScrollListener {
        
        public void onScrollDown();
        public void onScrollTop();
    }
}
