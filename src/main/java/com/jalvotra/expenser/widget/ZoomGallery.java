/*
 * Shows the adapter's bitmaps one at a time on a SurfaceView, with the previous and next images
 * drawn beside the current one, lets the centre image zoom in powers of two, and pages between
 * images by swiping. The surface callbacks start a render thread that sleeps on the thread object
 * until markDirty sets mIsDirty, then calls Draw, which paints the three GalleryFrames shifted by
 * the shared mXOffset and mYOffset. Touches go through MyScroller: drags move the offsets
 * directly, while a fling or a release sets mScrollingOffset and animates it through a Handler.
 * When that animation ends, finishScrolling either moves the selection or snaps the image back.
 * setSelectIndex needs an adapter to have been set first.
 */
package com.jalvotra.expenser.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 图像放大、缩小、滚屏
 *
 */
public class ZoomGallery extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
	/**
	 * Gives the item count and the bitmap at an index; the current index and its two neighbours
	 * are fetched each time the selection moves.
	 */
	public interface BaseGalleryAdapter
	{
		int getCount();
		Bitmap getItem(int index);
	}
	
	static public interface OnSelectedChangeListener
	{
		void onSelectedChanged(ZoomGallery gallery, int index);
	}

	/**
	 * Volatile because onDestroy writes it on the UI thread while the render loop reads it.
	 */
	private volatile boolean    mIsAlive = true;
	/**
	 * Set under the mRenderer lock and cleared by run before each Draw, so several markDirty calls
	 * made before a frame is drawn lead to a single redraw.
	 */
	private boolean             mIsDirty = true;
	private SurfaceHolder       mSurfaceHolder = null;
	private Thread              mRenderer;
	private Paint               mPaint;
	private int                 mWidth;
	private int                 mHeight;
	private int                 mSkipW; // 最小滚动宽度，只有超过某个宽度才滚动浏览
	private BaseGalleryAdapter  mAdapter;
	private int                 mCurIndex = 0;
	/**
	 * Subtracted from every frame's x position in GalleryFrame.draw, so a larger value moves the
	 * images left.
	 */
	private int                 mXOffset = 0;
	/**
	 * Applied only to the centre frame, and changed only while it is zoomed.
	 */
	private int                 mYOffset = 0;
	private OnSelectedChangeListener mSelectListener;
	private GalleryFrame        mCurFrame;  // 当前框体
	private GalleryFrame        mLeftFrame; // 左框体
	private GalleryFrame        mRightFrame; // 右框体
	/**
	 * Set by the gesture listener and cleared on each down, so onTouchEvent still consumes events
	 * that the detector handled.
	 */
	private boolean             mIsHandleScroll;//内部滚动已经处理
	/**
	 * Distance the animation subtracts from mXOffset. Negative values push the images left,
	 * positive values push them right.
	 */
	private int                 mScrollingOffset;
	private boolean             mIsScrollingPerformed;
	private MyScroller          mScroller;

	public ZoomGallery(Context context)
	{
		this(context, null);
	}

	public ZoomGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.init(context);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		mWidth  = width;
		mHeight = height;
		// A gap wider than a third of the screen decides paging; for example, a width of 1080
		// gives 360.
		mSkipW  = mWidth / 3;
		mCurFrame.recalcBoundary();
		mLeftFrame.recalcBoundary();
		mRightFrame.recalcBoundary();
		markDirty();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		mIsDirty = true;
		mIsAlive = true;
		// A new thread starts for each surface; surfaceDestroyed joins the previous one first.
		mRenderer = new Thread(this);
		mRenderer.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		onDestroy();
	}

	public void setAdapter(BaseGalleryAdapter adapter)
	{
		mAdapter = adapter;
		// A null centre bitmap makes the next Draw load all three frames from the new adapter.
		mCurFrame.setBitmap(null);
		// No listener call happens here; Draw posts it once the frames have been loaded.
		mCurIndex = 0;
		mXOffset = 0;
		mYOffset = 0;
		markDirty();
	}
	
	public void setSelectedChangeListener(OnSelectedChangeListener listener)
	{
		mSelectListener = listener;
	}

	public int getSelectIndex()
	{
		return mCurIndex;
	}
	
	public int setSelectIndex(int nIdx)
	{
		return setSelectIndex(nIdx, false, true);
	}
	
	/**
	 * Clamps to [0, count-1]; with 5 items, 7 becomes 4 and -2 becomes 0. It shares the view's
	 * monitor with Draw, so the frames never change halfway through a draw. Draw passes
	 * redraw=false because it is already drawing.
	 */
	private synchronized int setSelectIndex(int nIdx, boolean notify, boolean redraw)
	{
		mCurIndex = Math.max(Math.min(nIdx, mAdapter.getCount() - 1), 0);
		mXOffset = 0;
		mYOffset = 0;
		mCurFrame.setBitmap(mAdapter.getItem(mCurIndex));
		// At either end the neighbour is null, and GalleryFrame.draw skips a null bitmap.
		mLeftFrame.setBitmap(mCurIndex > 0 ? mAdapter.getItem(mCurIndex - 1) : null);
		mRightFrame.setBitmap(mCurIndex < (mAdapter.getCount() - 1) ? mAdapter.getItem(mCurIndex + 1) : null);
		if (redraw)
		{
			markDirty();
		}
		if (notify)
		{
			notifySelectedChanged();
		}
		return mCurIndex;
	}

	private void init(Context context)
	{
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLACK);

		// The frames are built before the surface has a size, so recalcBoundary returns early
		// until bitmaps are set.
		mCurFrame = new GalleryFrame(GalleryFrame.POS_CENTER);
		mLeftFrame = new GalleryFrame(GalleryFrame.POS_LEFT);
		mRightFrame = new GalleryFrame(GalleryFrame.POS_RIGHT);
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		setFocusable(true);
		// Takes the down event, so the moves and the up of a swipe reach onTouchEvent too.
		setClickable(true);
		
		mScroller = new MyScroller(context);
	}

	private void notifySelectedChanged()
	{
		final OnSelectedChangeListener listener = mSelectListener;
		if (listener != null)
		{
			// Captures the index now, so the listener sees the value from the time of the change.
			final int nIndex = mCurIndex;
			// Draw calls this on the render thread, so the listener runs on the UI thread.
			post(new Runnable()
			{
				public void run()
				{
					listener.onSelectedChanged(ZoomGallery.this, nIndex);
				}
			});
		}
	}
	
	public void onZoomIn()
	{
		// Only the centre frame zooms, through 1, 2 and 4; it returns false at 4, and then nothing
		// is redrawn.
		boolean bZoomed = mCurFrame.zoomIn();
		if (bZoomed) markDirty();
	}

	public void onZoomOut()
	{
		boolean bZoomed = mCurFrame.zoomOut();
		if (bZoomed)
		{
			// The boundary shrinks, so the old pan offsets could leave the image off screen.
			mXOffset = 0;
			mYOffset = 0;
			markDirty();
		}
	}

	private void markDirty()
	{
		// Does nothing before surfaceCreated has made the thread, whose object is the monitor that
		// run waits on.
		if (mRenderer != null)
		{
			synchronized (mRenderer)
			{
				mIsDirty = true;
				mRenderer.notifyAll();
			}
		}
	}

	public void onDestroy()
	{
		// Cleared before notifying, so the woken run loop sees false and exits.
		mIsAlive = false;
		synchronized (mRenderer)
		{
			mRenderer.notifyAll();
		}
		// The surface must not be drawn on once surfaceDestroyed returns, and surfaceCreated must
		// not start a second render thread beside this one.
		try
		{
			mRenderer.join();
		} catch (InterruptedException e) {
			
		}
	}

	public void onPause()
	{
		
	}
	
	public void onResume()
	{
		// Forces a redraw when the view resumes.
		markDirty();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean bRet = false;
		if (event == null) return bRet;

		switch (event.getAction()) 
		{
		case MotionEvent.ACTION_DOWN:
			mIsHandleScroll = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (getParent() != null)
			{
				// Stops a scrolling parent from taking over the drag once the finger moves.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_UP:
			break;
		default:
			// Any other action value, such as cancel or a second pointer, returns false without
			// reaching the gesture detector.
			return bRet;
		}
		
		// The event is consumed if MyScroller handled it or a gesture already did; otherwise the
		// SurfaceView default applies.
		bRet = mScroller.onTouchEvent(event) ? true : (mIsHandleScroll ? true : super.onTouchEvent(event));
		
		return bRet;
	}

	@Override
	public void run()
	{
		while (mIsAlive)
		{
			synchronized (mRenderer)
			{
				// The flag is checked under the same lock that markDirty uses, so a request made
				// just before the wait is not lost.
				if (!mIsDirty)
				{
					try
					{
						mRenderer.wait();
					} catch (Exception e) {
						
					}
				}
				mIsDirty = false;
			}

			// Rechecked after waking so that nothing is drawn once onDestroy has asked the loop to
			// stop.
			if (!mIsAlive) break;

			Draw();
		}
	}

	private synchronized void Draw()
	{
		// 锁定SurfaceHolder画布
		Canvas canvas = null;
		canvas = mSurfaceHolder.lockCanvas();
		// lockCanvas returns null when the surface cannot be drawn on; the frame is skipped.
		if (mSurfaceHolder == null || canvas == null) return;

		// Fills the screen with the black paint before the frames are drawn.
		canvas.drawRect(0, 0, mWidth, mHeight, mPaint);

		if (mAdapter != null && mAdapter.getCount() > 0)
		{
			final int nIndex = mCurIndex;
			// Clamps an index left out of range after the adapter shrank, and notifies the
			// listener.
			if (nIndex < 0)
			{
				setSelectIndex(0, true, false);
			}
			else if (nIndex >= mAdapter.getCount())
			{
				setSelectIndex(mAdapter.getCount() - 1, true, false);
			}
			
			// setAdapter does not load bitmaps, so the three frames are filled here on the first
			// draw. The listener is then posted to the UI thread.
			if (mCurFrame.mBitmap == null)
			{
				setSelectIndex(nIndex, true, false);
			}
			mCurFrame.draw(canvas);
			// Neighbour frames are drawn only when a neighbouring item exists.
			if (nIndex > 0) mLeftFrame.draw(canvas);
			if (nIndex < (mAdapter.getCount() - 1)) mRightFrame.draw(canvas);
			
			// 绘制完一定要解锁画布并post，否则看不到绘制的结果
			mSurfaceHolder.unlockCanvasAndPost(canvas);
		}
		else
		{
			mSurfaceHolder.unlockCanvasAndPost(canvas);
		}
	}
	
	/**
	 * mBoundary is the area the image may occupy and mDestArea is the rectangle the bitmap is
	 * drawn into; mPosition decides where the frame sits relative to the centre frame's boundary.
	 */
	private class GalleryFrame
	{
		static final int POS_CENTER = 0;
		static final int POS_LEFT   = 1;
		static final int POS_RIGHT  = 2;
		private int  mPosition;
		/**
		 * Always 1, 2 or 4, and above 1 only for the centre frame.
		 */
		private int  mZoomScale = 1;
		private Bitmap mBitmap;
		Rect mBoundary;
		Rect mDestArea;
		
		GalleryFrame(int position)
		{
			this(position, null);
		}
		
		GalleryFrame(int position, Bitmap bitmap)
		{
			mPosition = position;
			mBitmap = bitmap;
			mBoundary = new Rect();
			mDestArea = new Rect();
			recalcBoundary();
		}
		
		void setBitmap(Bitmap bitmap)
		{
			mBitmap = bitmap;
			// A new bitmap always starts unzoomed.
			mZoomScale = 1;
			recalcBoundary();
		}
		
		boolean zoomIn()
		{
			boolean bRet = true;
			if (mPosition != POS_CENTER
				|| mZoomScale >= 4)
			{
				bRet = false;
			}
			else
			{
				mZoomScale <<= 1;
				recalcBoundary();
			}
			
			return bRet;
		}
		
		boolean zoomOut()
		{
			boolean bRet = true;
			if (mPosition != POS_CENTER
				|| mZoomScale <= 1)
			{
				bRet = false;
			}
			else
			{
				mZoomScale >>= 1;
				recalcBoundary();
			}
			
			return bRet;
		}
		
		/**
		 * Example of the zoomed path: screen 1080x1920, bitmap 800x600, scale 2 gives 1600x1200.
		 * Then nW=1600 and nH=1920, so the boundary is (-260,0,1340,1920), and calcDestArea yields
		 * (-260,360,1340,1560).
		 */
		void recalcBoundary()
		{
			if (mBitmap == null) return;
			
			final int nScreenW = mWidth;
			final int nScreenH = mHeight;
			final int nBmpW = mBitmap.getWidth();
			final int nBmpH = mBitmap.getHeight();
			boolean bNeedCenter = true;
					
			if (mPosition != POS_CENTER
				|| mZoomScale == 1)
			{
				// At scale 1 a bitmap that fits is drawn at its natural size and centred, while a
				// larger one is shrunk to fit.
				bNeedCenter = !(nBmpW <= nScreenW && nBmpH <= nScreenH);
				mBoundary.set(0, 0, nScreenW, nScreenH);
				calcDestArea(nBmpW, nBmpH, nScreenW, nScreenH, bNeedCenter);
			}
			else
			{
				bNeedCenter = !(mZoomScale * nBmpW <= nScreenW && mZoomScale * nBmpH <= nScreenH);
				int nW = Math.max(mZoomScale * nBmpW, nScreenW);
				int nH = Math.max(mZoomScale * nBmpH, nScreenH);
				int nOffX = (nScreenW - nW) >> 1;
				int nOffY = (nScreenH - nH) >> 1;
				mBoundary.set(nOffX, nOffY, nOffX + nW, nOffY + nH);
				calcDestArea(nBmpW * mZoomScale, nBmpH * mZoomScale, nW, nH, bNeedCenter);
			}
		}

		/**
		 * Cross-multiplying compares aspect ratios without floats. For a 2000x1000 bitmap in
		 * 1080x1920, 3,840,000 > 1,080,000, so the width fills at 1080x540 and the image is
		 * centred at y offset 690.
		 */
		void calcDestArea(int nBmpW, int nBmpH, int nBoundW, int nBoundH, boolean bFullFill)
		{
			int nDestAreaW = nBmpW;
			int nDestAreaH = nBmpH;
			
			if (bFullFill)
			{
				if (nBmpW * nBoundH > nBmpH * nBoundW)
				{
					nDestAreaW = nBoundW;
					nDestAreaH = nBoundW * nBmpH / nBmpW;
				}
				else
				{
					nDestAreaW = nBoundH * nBmpW / nBmpH;
					nDestAreaH = nBoundH;
				}
			}
			int nOffX = ((nBoundW - nDestAreaW) >> 1) + mBoundary.left;
			int nOffY = ((nBoundH - nDestAreaH) >> 1) + mBoundary.top;
			mDestArea.set(nOffX, nOffY, nOffX + nDestAreaW, nOffY + nDestAreaH);
		}
		
		void draw(Canvas canvas)
		{
			if (mBitmap == null) return;

			// Side frames ignore the vertical pan.
			final int nOffX = -mXOffset;
			final int nOffY = mPosition == GalleryFrame.POS_CENTER ? -mYOffset : 0;
			Rect rc = new Rect(mDestArea);
			int nX = nOffX;
			int nY = nOffY;
			if (mPosition == GalleryFrame.POS_LEFT)
			{
				// The left frame sits one screen width to the left of the centre frame's left
				// edge, and the right frame starts at its right edge.
				nX += mCurFrame.mBoundary.left - mWidth;
			}
			else if (mPosition == GalleryFrame.POS_RIGHT)
			{
				nX += mCurFrame.mBoundary.right;
			}
			
			int nSaveCount = canvas.getSaveCount();
			// Saving and restoring keeps this frame's translation out of the frames drawn after
			// it.
			canvas.save();

			if (nX != 0 || nY != 0)
			{
				canvas.translate(nX, nY);
			}
			canvas.drawBitmap(mBitmap, null, rc, mPaint);
			canvas.restoreToCount(nSaveCount);
		}
	}
	
	/**
	 * The Handler is created while the view is being constructed, so animation steps and
	 * finishScrolling run on that thread's looper.
	 */
	public class MyScroller
	{
		/** Scrolling duration */
		private static final int SCROLLING_DURATION = 400;
		/** Minimum delta for scrolling */
		public static final int MIN_DELTA_FOR_SCROLLING = 1;
		
		/** Scrolling processing */
		private final int MESSAGE_SCROLL = 0;
		/** Justifying processing */
		private final int MESSAGE_JUSTIFY = 1;
		private Context mContext;
		private GestureDetector mGestureDetector;
		private Scroller mScroller;
		private int mLastScrollX;
		private Handler animationHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Each step adds the change since the last step to mXOffset and re-posts itself
				// until the Scroller ends. justify replaces MESSAGE_SCROLL with MESSAGE_JUSTIFY,
				// so finished animations normally end in finishScrolling.
				mScroller.computeScrollOffset();
				int currX = mScroller.getCurrX();
				int delta = mLastScrollX - currX;
				mLastScrollX = currX;
				if (delta != 0) {
					// A planned offset beyond one screen width in either direction is clamped and
					// the scroller stopped.
					if (mScrollingOffset > mWidth) {
						mScrollingOffset = mWidth;
						stopScrolling();
					} else if (mScrollingOffset < -mWidth) {
						mScrollingOffset = -mWidth;
						stopScrolling();
					}
				}
				
				mXOffset += delta;

				// scrolling is not finished when it comes to final X, so just finish it
				if (Math.abs(currX - mScroller.getFinalX()) < MyScroller.MIN_DELTA_FOR_SCROLLING) {
					currX = mScroller.getFinalX();
					mScroller.forceFinished(true);
				}

				if (!mScroller.isFinished()) {
					animationHandler.sendEmptyMessage(msg.what);
				} else if (msg.what == MESSAGE_SCROLL) {
					justify();
				} else {
					MyScroller.this.finishScrolling();
				}

				if (delta != 0) 
				{
					markDirty();
				}
			}

			
		};

		/**
		 * Constructor
		 * @param context the current context
		 */
		public MyScroller(Context context) 
		{
			mContext = context;
			mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					mIsHandleScroll = true;
					
					// distanceX is positive when the finger moves left, so adding it makes the
					// content follow the finger.
					mXOffset += distanceX;
					
					// 放大滚屏
					if (mCurFrame.mZoomScale > 1)
					{
						final int nTopY = mCurFrame.mBoundary.top - mYOffset;
						final int nBottomY = mCurFrame.mBoundary.bottom - mYOffset;
						// Vertical panning is allowed only while the zoomed image's top edge stays
						// above the screen top and its bottom edge stays below the screen bottom.
						if (distanceY < 0 && nTopY - distanceY < 0)
						{
							mYOffset += distanceY;
						}
						else if (distanceY > 0 && nBottomY - distanceY > mHeight) 
						{
							mYOffset += distanceY;
						}
					}
					
					markDirty();

					return true;
				}

				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
				{
					mIsHandleScroll = true;
					boolean bRet = true;
					
					// At scale 1 with width 1080: after dragging right by 500, mXOffset is -500
					// and the left gap is 500 ≥ 360, so 580 is scheduled and the previous image
					// follows. A 200 drag schedules -200 and snaps back to 0.
					final int nLeftSpace = mCurFrame.mBoundary.left - mXOffset;
					final int nRightSpace = mWidth - mCurFrame.mBoundary.right + mXOffset;
					if (nLeftSpace > 0 && (nLeftSpace < mSkipW || mCurIndex <= 0))
					{
						mScrollingOffset = mXOffset - mCurFrame.mBoundary.left;
					}
					else if (nRightSpace > 0 && (nRightSpace < mSkipW || mCurIndex >= mAdapter.getCount() - 1))
					{
						mScrollingOffset = nRightSpace;
					}
					else if (nLeftSpace >= mSkipW && mCurIndex > 0)
					{
						mScrollingOffset = mWidth - nLeftSpace;
					}
					else if (nRightSpace >= mSkipW && mCurIndex < (mAdapter.getCount() - 1))
					{
						mScrollingOffset = nRightSpace - mWidth;
					}
					else
					{
						bRet = false;
					}
					
					if (bRet)
					{
						justify();
					}
					
					return bRet;
				}
			});
			mGestureDetector.setIsLongpressEnabled(false);
			mScroller = new Scroller(context);
		}

		public void setInterpolator(Interpolator interpolator) {
			mScroller.forceFinished(true);
			// Stops the running animation before replacing the Scroller, which would otherwise
			// report stale positions.
			mScroller = new Scroller(mContext, interpolator);
		}

		public void scroll(int distance, int time) {
			mScroller.forceFinished(true);
			// startScroll begins at 0, so the first step's delta is measured from the start of the
			// scroll.
			mLastScrollX = 0;
			mScroller.startScroll(0, 0, distance, 0, time != 0 ? time : SCROLLING_DURATION);

			setNextMessage(MESSAGE_SCROLL);
			startScrolling();
		}
		
		public void stopScrolling() {
			mScroller.forceFinished(true);
		}

		public boolean onTouchEvent(MotionEvent event)
		{
			boolean bRet = true;
			
			// With no items, touches are left to the view.
			if (mAdapter == null || mAdapter.getCount() <= 0) return false;

			if (!mGestureDetector.onTouchEvent(event)) {
				switch (event.getAction()) 
				{
				case MotionEvent.ACTION_DOWN:
					bRet = false;
					break;
				case MotionEvent.ACTION_MOVE:
					bRet = false;
					break;
				default:
				}

				// A release without a fling uses the same gap rules as onFling to page or snap
				// back.
				if (event.getAction() == MotionEvent.ACTION_UP) 
				{
					final int nLeftSpace = mCurFrame.mBoundary.left - mXOffset;
					final int nRightSpace = mWidth - mCurFrame.mBoundary.right + mXOffset;
					if (nLeftSpace > 0 && (nLeftSpace < mSkipW || mCurIndex <= 0))
					{
						mScrollingOffset = mXOffset - mCurFrame.mBoundary.left;
					}
					else if (nRightSpace > 0 && (nRightSpace < mSkipW || mCurIndex >= mAdapter.getCount() - 1))
					{
						mScrollingOffset = nRightSpace;
					}
					else if (nLeftSpace >= mSkipW && mCurIndex > 0)
					{
						mScrollingOffset = mWidth - nLeftSpace;
					}
					else if (nRightSpace >= mSkipW && mCurIndex < (mAdapter.getCount() - 1))
					{
						mScrollingOffset = nRightSpace - mWidth;
					}
					else
					{
						bRet = false;
					}
					
					if (bRet)
					{
						justify();
					}
				}
			}

			return bRet;
		}

		/**
		 * Set next message to queue. Clears queue before.
		 * @param message the message to set
		 */
		private void setNextMessage(int message) {
			clearMessages();
			animationHandler.sendEmptyMessage(message);
		}

		/**
		 * Clears messages from queue
		 */
		private void clearMessages() {
			animationHandler.removeMessages(MESSAGE_SCROLL);
			animationHandler.removeMessages(MESSAGE_JUSTIFY);
		}

		private void justify() 
		{
			// Offsets of 1 pixel or less skip the animation; the justify message then finds the
			// Scroller finished and calls finishScrolling at once.
			if (Math.abs(mScrollingOffset) > MyScroller.MIN_DELTA_FOR_SCROLLING) 
			{
				scroll(mScrollingOffset, 0);
			} 
			setNextMessage(MESSAGE_JUSTIFY);
		}

		private void startScrolling() 
		{
			if (!mIsScrollingPerformed) 
			{
				mIsScrollingPerformed = true;
			}
		}

		void finishScrolling() 
		{
			if (mIsScrollingPerformed) 
			{
				mScrollingOffset = 0;
				mIsScrollingPerformed = false;
			}
			// After a paging animation the gap is about a full width, more than mSkipW, so the
			// selection moves and the offsets reset for the new, unzoomed centre frame. A smaller
			// left gap is closed by aligning mXOffset with boundary.left.
			final int nLeftSpace = mCurFrame.mBoundary.left - mXOffset;
			final int nRightSpace = mWidth - mCurFrame.mBoundary.right + mXOffset;
			if (nLeftSpace > 0)
			{
				if (nLeftSpace > mSkipW && mCurIndex > 0)
				{
					setSelectIndex(mCurIndex - 1, true, false);
					mXOffset = 0;
					mYOffset = 0;
				}
				else
				{
					mXOffset = mCurFrame.mBoundary.left;
				}
			}
			else if (nRightSpace > 0)
			{
				if (nRightSpace > mSkipW && mCurIndex < (mAdapter.getCount() - 1))
				{
					setSelectIndex(mCurIndex + 1, true, false);
					mXOffset = 0;
					mYOffset = 0;
				}
			}
		}
	}
}
