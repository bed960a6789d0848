package com.jalvotra.expenser.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 滚轮的滚动控制：手势、惯性滑动和对齐动画。
 * The boolean horizontal of scroll/onTouchEvent selects the axis.
 */
public class WheelScroller {
	/**
	 * Scrolling listener interface
	 */
	public interface ScrollingListener {
		/**
		 * Starting callback called when scrolling is started
		 */
		void onStarted();

		/**
		 * Scrolling callback called when scrolling is performed.
		 *
		 * @param distance the distance to scroll
		 */
		void onScroll(int distance);

		/**
		 * Finishing callback called after justifying
		 */
		void onFinished();

		/**
		 * Justifying callback called to justify a view when scrolling is ended
		 */
		void onJustify();

		/**
		 * Called on a fling; the listener starts s.fling(...) from 0,0 itself
		 */
		void onFling(Scroller s, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
	}

	// Scrolling duration
	private static final int SCROLLING_DURATION = 400;

	// Minimum delta for scrolling
	private static final int MIN_DELTA_FOR_SCROLLING = 1;

	// 动画每一步的间隔（约一帧）
	private static final int FRAME_DELAY = 16;

	private ScrollingListener mListener;

	private Context mContext;

	private GestureDetector mGestureDetector;
	private Scroller mScroller;
	private int mLastScroll;
	private float mLastTouched;
	private boolean mIsScrollingPerformed;

	// The axis of the current scrolling
	private boolean mHorizontal;

	public WheelScroller(Context context, ScrollingListener listener) {
		mGestureDetector = new GestureDetector(context, mGestureListener);
		mGestureDetector.setIsLongpressEnabled(false);

		mScroller = new Scroller(context);

		mListener = listener;
		mContext = context;
	}

	/**
	 * Set the the specified scrolling interpolator
	 */
	public void setInterpolator(Interpolator interpolator) {
		mScroller.forceFinished(true);
		mScroller = new Scroller(mContext, interpolator);
	}

	/**
	 * Scroll the wheel
	 *
	 * @param distance the scrolling distance
	 * @param time the scrolling duration, 0 for the default
	 * @param horizontal true for the x axis
	 */
	public void scroll(int distance, int time, boolean horizontal) {
		mScroller.forceFinished(true);
		mHorizontal = horizontal;
		mLastScroll = 0;
		if (horizontal) {
			mScroller.startScroll(0, 0, distance, 0, time != 0 ? time : SCROLLING_DURATION);
		} else {
			mScroller.startScroll(0, 0, 0, distance, time != 0 ? time : SCROLLING_DURATION);
		}
		setNextMessage(MESSAGE_SCROLL);
		startScrolling();
	}

	/**
	 * Stops scrolling
	 */
	public void stopScrolling() {
		mScroller.forceFinished(true);
	}

	/**
	 * Handles Touch event
	 *
	 * @param event the motion event
	 * @param horizontal true for the x axis
	 */
	public boolean onTouchEvent(MotionEvent event, boolean horizontal) {
		mHorizontal = horizontal;
		float pos = horizontal ? event.getX() : event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastTouched = pos;
				mScroller.forceFinished(true);
				clearMessages();
				break;

			case MotionEvent.ACTION_MOVE:
				// perform scrolling
				int distance = (int) (pos - mLastTouched);
				if (distance != 0) {
					startScrolling();
					mListener.onScroll(distance);
					mLastTouched = pos;
				}
				break;
			default:
				break;
		}

		if (!mGestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
			justify();
		}

		return true;
	}

	// gesture listener
	private SimpleOnGestureListener mGestureListener = new SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			mScroller.forceFinished(true);
			mListener.onFling(mScroller, e1, e2, velocityX, velocityY);
			// 监听器没有开始滑动时直接对齐
			if (mScroller.isFinished()) {
				justify();
			} else {
				mLastScroll = 0;
				setNextMessage(MESSAGE_SCROLL);
			}
			return true;
		}
	};

	// Messages
	private static final int MESSAGE_SCROLL = 0;
	private static final int MESSAGE_JUSTIFY = 1;

	/**
	 * Set next message to queue. Clears queue before.
	 */
	private void setNextMessage(int message) {
		clearMessages();
		mAnimationHandler.sendEmptyMessage(message);
	}

	/**
	 * Clears messages from queue
	 */
	private void clearMessages() {
		mAnimationHandler.removeMessages(MESSAGE_SCROLL);
		mAnimationHandler.removeMessages(MESSAGE_JUSTIFY);
	}

	// animation handler
	private Handler mAnimationHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			mScroller.computeScrollOffset();
			int curr = mHorizontal ? mScroller.getCurrX() : mScroller.getCurrY();
			int delta = mLastScroll - curr;
			mLastScroll = curr;
			if (delta != 0) {
				mListener.onScroll(delta);
			}

			// scrolling is not finished when it comes to final position, so finish it manually
			int finalPos = mHorizontal ? mScroller.getFinalX() : mScroller.getFinalY();
			if (Math.abs(curr - finalPos) < MIN_DELTA_FOR_SCROLLING) {
				mScroller.forceFinished(true);
			}
			if (!mScroller.isFinished()) {
				mAnimationHandler.sendEmptyMessageDelayed(msg.what, FRAME_DELAY);
			} else if (msg.what == MESSAGE_SCROLL) {
				justify();
			} else {
				finishScrolling();
			}
		}
	};

	/**
	 * Justifies wheel
	 */
	private void justify() {
		mListener.onJustify();
		setNextMessage(MESSAGE_JUSTIFY);
	}

	/**
	 * Starts scrolling
	 */
	private void startScrolling() {
		if (!mIsScrollingPerformed) {
			mIsScrollingPerformed = true;
			mListener.onStarted();
		}
	}

	/**
	 * Finishes scrolling
	 */
	private void finishScrolling() {
		if (mIsScrollingPerformed) {
			mListener.onFinished();
			mIsScrollingPerformed = false;
		}
	}
}
