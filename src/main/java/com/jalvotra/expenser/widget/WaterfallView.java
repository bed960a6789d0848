/*
 * Lays out, scrolls and draws a column grid of sharing cards, with full-width topic cards stacked
 * above them, and loads their images lazily. Data comes in pages: refresh asks the
 * IWaterfallHandler to loadData, and the handler answers by calling onRefresh. onRefresh wraps
 * each Topic or Sharing in a ShareDrawable, fixes its rectangle in content coordinates and may ask
 * for another page. Drags move mVerticalOffset directly through the GestureDetector, while flings
 * run a Scroller that animationHandler steps one message at a time. onDraw lets every
 * ShareDrawable draw itself shifted by mVerticalOffset, and images are decoded or downloaded
 * through MultimediaRepository mostly when no fling is running.
 */
package com.jalvotra.expenser.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.data.Topic;
import com.jalvotra.expenser.frame.multimedia.FileStorage;
import com.jalvotra.expenser.frame.multimedia.MultimediaRepository;
import com.jalvotra.expenser.frame.utils.ErrorHandler;

import java.util.ArrayList;

/**
 * mData is read and changed inside synchronized (mData) blocks, and refresh state inside
 * synchronized methods. Redraws are requested with postInvalidate, which may be called from any
 * thread.
 */
public class WaterfallView extends View implements View.OnTouchListener {
	/**
	 * One card in the grid. mArea is its rectangle in content coordinates, fixed when it is added.
	 * It is shifted by the view's offset only at draw time, and it is also used for hit testing
	 * taps.
	 */
	static class ShareDrawable{
		private Rect mArea = new Rect();
		private Sharing mShare;
		private Topic mTopic = new Topic();
		boolean mHasImage = true;	///< used by async decode
		boolean mIsLoading = false;	///< used by async decode
        /**
         * Set true only by setIsHeard from addHeardItem. It selects the full-width layout, the
         * large image size and the topic detail panel instead of the badge, target and mood
         * decorations.
         */
        private boolean mIsHeard=false;
		WaterfallView mView;

		public ShareDrawable(WaterfallView view, Sharing share) {
			mView = view;
			mShare = share;
		}	
		
		/**热点构造函数.*/
		public ShareDrawable(WaterfallView view, Topic topic) {
			mView = view;
			mTopic = topic;
		}
	
		/**
		 * Layout metrics shared by every card of every WaterfallView. The defaults hold until
		 * initDrawInfo replaces them, except mTargetHeight, which initDrawInfo leaves at 20.
		 */
		static private GradientDrawable sGradientBg;
		static private int mTopPadding   = 20;
		static private int mBottomPadding= 20;
		static private int mLeftPadding  = 10;
		static private int mRightPadding = 10;
		static private int mVertInterval = 20;
	    static private int mMoneyBigSize = 20;
	    static private int mMoneySmlSize = 12;
	    static private int mMoneyHeight  = 40;
	    static private int mTargetHeight= 20;
	    static private int mStoreSize    =14;
		
	    /**
	     * Because these fields are static, the last view to run this sets the metrics for all
	     * views. mMoneyHeight is the pixel height of a digit string at the big text size, and it
	     * is used as the height of a text row under the picture. It also leaves mPaintMoney at
	     * mMoneyBigSize.
	     */
	    static void initDrawInfo(WaterfallView view) {
	    	mTopPadding = view.mRes.getDimensionPixelSize(R.dimen.size5);
	    	mBottomPadding = view.mRes.getDimensionPixelSize(R.dimen.size5);
	    	mLeftPadding = view.mRes.getDimensionPixelSize(R.dimen.size5);
	    	mRightPadding = view.mRes.getDimensionPixelSize(R.dimen.size5);
	    	mVertInterval = view.mRes.getDimensionPixelSize(R.dimen.size10);
	    	mMoneyBigSize = view.mRes.getDimensionPixelSize(R.dimen.textSize16);
	    	mStoreSize = view.mRes.getDimensionPixelSize(R.dimen.text_size14);
	    	mMoneySmlSize = view.mRes.getDimensionPixelSize(R.dimen.text_size10);;
	    	sGradientBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, view.mRes.getIntArray(R.array.hot_bg_colors));
	    	view.mPaintMoney.setTextSize(mMoneyBigSize);
		    Rect rc = new Rect();
		    view.mPaintMoney.getTextBounds("123456789.0", 0, 11, rc);
		    mMoneyHeight = rc.bottom - rc.top;
	    }
	    
        /**
         * A topic card spans the whole view width. Its image slot is square unless the first topic
         * image has a non-zero ratio; with width 480 and ratio 0.5 the slot is 240 high. If the
         * list is empty or null, the exception is logged and the slot stays square.
         */
        void initAreaAtHeard(int left, int top) {
            mArea.left = left;
            mArea.top  = top;
            mArea.right = left + mView.mViewWidth;
            int w = mView.mViewWidth, h = mView.mViewWidth;
            try {
            	if (mTopic.getTopicImages().get(0).getRatio() != 0) {
                	h = (int) (w * mTopic.getTopicImages().get(0).getRatio());
                }
            } catch (Exception e) {
            	ErrorHandler.printLog("WaterfallView", "get ratio failed!", e);
            }
            mArea.bottom = top + mTopPadding + h + mBottomPadding;
        }
		
		/**
		 * Same as the topic layout but one column wide, with a text row (mMoneyHeight plus
		 * mVertInterval) reserved under the image. For example, a column width of 200 with ratio
		 * 1.5 gives a 300 px image slot. There is no zero check here, so a ratio of 0 makes the
		 * slot 0 high.
		 */
		void initAreaAt(int left, int top) {
			mArea.left	= left;
			mArea.top	= top;
			mArea.right = left + mView.mColumnWidth;
			int w = mView.mColumnWidth,
					h = mView.mColumnWidth;
			try {
				h = (int) (w * mShare.getSharingImages().get(0).getRatio());
			} catch (Exception e) {
				ErrorHandler.printLog("WaterfallView", "get ratio failed!", e);
			}
			mArea.bottom = top + mTopPadding + mMoneyHeight + mVertInterval + h + mBottomPadding; 
		}

		Rect getArea() {
            return mArea;
        }

		/**
		 * r is a copy moved into screen coordinates, so mArea stays in content coordinates. Cards
		 * wholly above or below the visible height are skipped, which keeps a long list cheap to
		 * draw.
		 */
		void draw(Canvas canvas) {
			Rect r = new Rect(mArea);
			r.top -= mView.mVerticalOffset;
			r.bottom -= mView.mVerticalOffset;
			if (r.bottom < 0 || r.top > mView.mViewHeight)
				return;
			drawBackground(canvas, r);
			// 每个view都要初始化上面的图片，防止重用和item上下滚动的时候图像显示不正确
			String url = "";
            // Once mHasImage is false, nothing sets it back to true, so the card keeps showing the
            // no-picture icon.
            if(mIsHeard){
            	if (mTopic != null && mTopic.getTopicImages().size() > 0) {
    				url = mTopic.getTopicImages().get(0).getUrl();
    			} else {
    				mHasImage = false;
    			}
                // The size argument (480 for topics, 200 for sharings) is the key used for every
                // getBitmap, hasFile, decode and download call on this card's image, so each call
                // must pass the same value.
                drawBitmap(canvas, r, url, 480);
                drawTopicDetail(canvas,r,mTopic);
            }else{
            	if (mShare != null && mShare.getSharingImages() != null && mShare.getSharingImages().size() > 0) {
    				url = mShare.getSharingImages().get(0).getUrl();
    			} else {
    				mHasImage = false;
    			}
            	drawBitmapSize(canvas, r);
    			drawTarget(canvas, r);
    			drawMood(canvas, r);
    			drawBitmap(canvas, r, url, 200);
            }
		}

		// for background
        private void drawBackground(Canvas canvas, Rect rc) {
        	mView.mItemBg.setBounds(rc);
        	mView.mItemBg.draw(canvas);
        }

        /** for picture. */
        private void drawBitmap(Canvas canvas, Rect rc, String url, int imgSize) {
            // 没有url时不绘制图片
            if (url == null || url.length() <= 0)
                return;
            // The image slot is the card inset by the paddings. Sharing cards also give up the
            // text row at the bottom, matching the height added in initAreaAt.
            Rect rcDst = new Rect(rc);
            rcDst.left  += mLeftPadding;
            rcDst.right -= mRightPadding;
            rcDst.top   += mTopPadding;
            if(mIsHeard){
                rcDst.bottom-= mBottomPadding;
            }else{
                rcDst.bottom-= mBottomPadding + mMoneyHeight + mVertInterval;
            }
            // 如果服务器端返回无图，直接画背景渐变
            if (!mHasImage) {
                drawDefaultPic(canvas, rcDst);
                return;
            }
			// 先从缓存中取,然后再decode或从网络获取
			MultimediaRepository rep = MultimediaRepository.getInstance();
			// While a fling is running, getBitmap is asked not to decode and no download is
			// started, so scrolling uses only cached bitmaps.
			boolean isDecode = mView.mScroller.isFinished();
			
			Bitmap bmp	= rep.getBitmap(url, imgSize, isDecode);
			if (bmp == null) {
				// A local file is decoded whenever it exists, but a download starts only when the
				// scroller is idle. Either way the gradient placeholder is drawn now, and the
				// async callback's postInvalidate brings the real bitmap on a later draw.
				if (rep.hasFile(url, imgSize)) {	// 如果从网络下载,还是这个判断,图可能未显示
					decode(url, imgSize);
				} else if (isDecode) {
					download(url, imgSize);
				}
				drawDefaultPic(canvas, rcDst);
			} else {
	        	canvas.drawBitmap(bmp, null, rcDst, mView.mPaint);
			}
		}
        
        /**
         * Draws the gradient for every missing picture. The icon is added only when the card is
         * known to have no image; a card still loading gets just the gradient.
         */
        private void drawDefaultPic(Canvas canvas, Rect rc) {
        	// 绘制无图背景
        	sGradientBg.setBounds(rc);
        	sGradientBg.draw(canvas);
        	// 有图但尚未加载时只画背景渐变
        	if (mHasImage)
        		return;
        	// 绘制无图图标
        	Bitmap bmp	= mView.mDefaultBmp;
            // Subtraction binds tighter than the shift, so this is half the spare width. A 200 px
            // slot with an 80 px icon gives 60, centring the icon at its own width. If the icon is
            // wider than the slot, the margin clamps to 0 and the icon is scaled into the slot.
            int xf = Math.max(rc.width() - bmp.getWidth() >> 1, 0);
            int yf = Math.max(rc.height()- bmp.getHeight()>> 1, 0);
            Rect rcDst	= new Rect(rc.left + xf, 
            		rc.top + yf, 
            		rc.right - xf, 
            		rc.bottom - yf);
            canvas.drawBitmap(bmp, null, rcDst, mView.mPaint);
        }
        
        /** for bitmap size. */
        private void drawBitmapSize(Canvas canvas, Rect rc) {
        	// 判断图片数量
        	int nSize = mShare.getSharingImages() == null ? 0 : mShare.getSharingImages().size();
            // Only 2, 3 or 4 images get a badge, mapped to mSizeBmps[0..2]. It is drawn at its
            // natural size in the top-right corner inside the paddings.
            if (nSize < 2 || nSize > 4)
            	return;
            Bitmap sizeBmp	= mView.mSizeBmps[nSize - 2];
            Rect imgDst		= new Rect(rc);
            imgDst.right	-= mRightPadding;
            imgDst.left		= imgDst.right - sizeBmp.getWidth();
            imgDst.top		+= mTopPadding;
            imgDst.bottom	= imgDst.top + sizeBmp.getHeight();
        	canvas.drawBitmap(sizeBmp, null, imgDst, mView.mPaint);
        }
        
        /** for store. */
        private void drawTarget(Canvas canvas, Rect rc) {
            // mPaintMoney is shared by all text drawing, so each routine sets the colour, size and
            // alignment it needs before using it.
            Paint pTxt	= mView.mPaintMoney;
            pTxt.setColor(Color.BLACK);
            pTxt.setTextSize(mStoreSize);
            pTxt.setTextAlign(Paint.Align.LEFT);
            if (mShare.getTradeTarget() != null && mShare.getTradeTarget().getName() != null) {
            	String target = mShare.getTradeTarget().getName();
            	// Names of 10 or more characters are cut to their first 9. The baseline sits
            	// mTargetHeight/2 above the card bottom, inside the reserved text row.
            	if (target.length() >= 10) {
            		canvas.drawText(target, 0, 9, rc.left + mLeftPadding, rc.bottom - mTargetHeight/2, pTxt);
            	} else {
            		canvas.drawText(target, rc.left + mLeftPadding, rc.bottom - mTargetHeight/2, pTxt);
            	}
            }
        }
        
        private void drawMood(Canvas canvas, Rect rc) {
        	// A count of 0 draws nothing.
        	int count = mShare.getSharingCount().getMoodCount();
        	if (count == 0)
        		return;
        	// 绘制赞
            Paint pTxt	= mView.mPaintMoney;
            String favor= String.valueOf(count);

            pTxt.setColor(Color.WHITE);
            pTxt.setTypeface(null);
            
            // 测量文本区域
            Rect rc1 = new Rect();
            pTxt.setTextSize(mMoneySmlSize);
            pTxt.getTextBounds(favor, 0, favor.length(), rc1);
            
            // 绘制图标
            Bitmap moodBmp	= mView.mMoodBmp;
            // Only the copy of rc1 is reused; all four edges are then set. This puts the icon at
            // the card's bottom-right corner, 2 px below the card bottom.
            Rect imgDst		= new Rect(rc1);
            imgDst.right	= rc.right;
            imgDst.left		= imgDst.right - moodBmp.getWidth();
            imgDst.bottom	= rc.bottom + 2;
            imgDst.top		= imgDst.bottom - moodBmp.getHeight(); 
        	canvas.drawBitmap(moodBmp, null, imgDst, mView.mPaint);
        	// 绘制文本
        	int imgDstWidth=moodBmp.getWidth();
        	int txtWidth = rc1.width();
        	// Centres the count over the icon. For example, a 40 px icon and a 12 px wide number
        	// give 14. Two or more digits are nudged right by half the right padding, a single
        	// digit by 2 px. The baseline is 14 px above the card bottom.
        	int spliteImgLeft = (imgDstWidth-txtWidth)/2 ;
        	if(count > 9){
        		canvas.drawText(favor, imgDst.left + spliteImgLeft+mRightPadding/2,  rc.bottom - 14 , pTxt);
        	}else{
        		canvas.drawText(favor, imgDst.left + spliteImgLeft+2,  rc.bottom - 14 , pTxt);
        	}
        }

        
        private void drawTopicDetail(Canvas canvas, Rect rc, Topic topicDetail) {
            Paint pTxt	= mView.mPaintMoney;
            // 0x7f in the alpha byte makes the panel half-transparent black behind the white text.
            pTxt.setColor(0x7f000000);
            // rc is the local copy made in draw, so changing it here does not affect the image,
            // which is already drawn. Since topic cards start at x 0, this puts the panel's left
            // edge at about half the width. The panel's height fits two text rows plus paddings.
            rc.left = (rc.right-mRightPadding)/2;
            rc.top = rc.bottom-mBottomPadding*2-mMoneyHeight*2-mTopPadding;
            rc.right -= mRightPadding;
            rc.bottom -=mBottomPadding;
            canvas.drawRect(rc, pTxt);
            
            pTxt.setColor(0xffffffff);
            Rect rc1 = new Rect();
            String name = topicDetail.getName();
            // The title is cut to 15 characters and the nickname to 6, so they fit the half-width
            // panel.
            if(name.length()>15){
            	name = name.substring(0,15);
            }
            pTxt.setTextSize(mMoneyBigSize);
            pTxt.getTextBounds(name, 0, name.length(), rc1);
            pTxt.setTextAlign(Paint.Align.LEFT);
            // The title baseline is one title text height plus the top padding below the panel
            // top. The nickname and date share a second line one more text height and padding
            // lower.
            canvas.drawText(name, rc.left+mRightPadding, rc.top+ rc1.bottom-rc1.top+mTopPadding, pTxt);

            if(topicDetail.getUser()!=null){
                String nickName = topicDetail.getUser().getNickname();

                if(nickName.length()>6){
                	nickName = nickName.substring(0,6);
                }
                pTxt.setTextSize(mMoneySmlSize);
                pTxt.setColor(0x99ffffff);
                canvas.drawText(nickName, rc.left + mRightPadding, rc.top +(rc1.bottom-rc1.top)*2+mTopPadding*2 , pTxt);
            }
            
            // The date is right-aligned by measuring it with the paint as the nickname step left
            // it. When there is no user, it keeps the title's size and white colour instead.
            String date = topicDetail.getDate();
            Rect rc2 = new Rect();
            pTxt.getTextBounds(date, 0, date.length(), rc2);
            canvas.drawText(date, rc.right-mRightPadding-rc2.width() , rc.top +(rc1.bottom-rc1.top)*2+mTopPadding*2 , pTxt);
        }

        void setIsHeard(boolean isHeard) {
            mIsHeard = isHeard;
        }
        /**
		 * 解码图片,有的图片是先下载,再解码,有的图片是直接从本地取,再解码
		 * @param url	url
		 * @param imageSize	image size
		 */
		void decode(final String url,	final int imageSize) {
			// 加载缩略图
			if (mHasImage && !mIsLoading) {
				// The flag is set before the request, so redraws during the async work do not
				// start another request for this card. abort clears it so the request can be made
				// again after a fling.
				mIsLoading	= true;
				MultimediaRepository.getInstance().getBitmapAsync(url, 
						imageSize, 
						new MultimediaRepository.GetMultimediaListener() {
							@Override
							public void onFinish(FileStorage file) {
								try {
									// A decoded bitmap only triggers a redraw; the next draw takes
									// it from the repository cache. A null bitmap marks the card
									// as having no image, so later draws show the icon and stop
									// requesting.
									if(file.getBitmap() != null) {
										mView.postInvalidate();
									} else {
										mHasImage = false;
										ErrorHandler.printLog("Waterfall", "download failed!", null);
									}
								} finally {
									mIsLoading	= false;
								}
							}
		        	}
		        );
			}
		}

		/**
		 * 下载图片
		 * @param url	url
		 * @param imageSize	image size
		 */
		void download(final String url,	final int imageSize) {
			// 加载缩略图
			if (mHasImage && !mIsLoading) {
				// Uses the same guard as decode. After a successful download, the redraw finds the
				// file through hasFile and calls decode, so an image takes two async steps the
				// first time.
				mIsLoading = true;
				MultimediaRepository.getInstance().download(url, 
						imageSize, 
						new MultimediaRepository.GetMultimediaListener() {
							@Override
							public void onFinish(FileStorage file) {
								try {
									if (file.isFileExist()) {
										// 重画
										mView.postInvalidate();
									} else {
										mHasImage = false;
										ErrorHandler.printLog("Waterfall", "download failed!", null);
									}
								} catch (Exception e) {
									ErrorHandler.printLog("Waterfall", "download succeed but get failed!", e);
								} catch (OutOfMemoryError e) {
									System.gc();
									e.printStackTrace();
								} finally {
									mIsLoading = false;
								}
							}
		        	}
		        );
			}
		}
	}
	private static final int		DEFAULT_COLUMN		= 2;	///< 默认列数
	private static final int		MIN_DELTA_SCROLL	= 1;	///< minimum scroll
	/**
	 * After loadData the caller must deliver the page through onRefresh; until then mIsRefreshing
	 * blocks further loads. hasMoreData is consulted only for follow-up pages, not for a reload.
	 */
	public interface IWaterfallHandler {
		/**
		 * 通知外面需要载入数据,外面取到数据后必须调用WaterfallView.onRefresh方法
		 * @param isFirstTime 是否第一次取
		 */
		void loadData(boolean isFirstTime);
		/**
		 * 点击了某个item
		 * @param position item在列表中的索引
		 */
		public void onClickItem(int position);
		/**
		 * 点击了热点item
		 * @param position 热点item在列表中的索引
		 */
        public void onClickHeardItem(int position);
		/**
		 * 判断是否还有数据可以刷新
		 * @return 是否还有数据
		 */
		public boolean hasMoreData();
		
		/**
		 * Receives the new vertical offset in content pixels each time a drag or fling changes it.
		 */
		public void onScrollAt(int offset);
	}

	/**
	 * Added to a column's height to give the next card's top, so it is the vertical gap between
	 * cards.
	 */
	private int		mRowInterval	= 0;				///< 竖列距
	/**
	 * The horizontal gap between columns, used in the column width and each card's left edge.
	 * Without XML attributes it is 2 px, since it starts as DEFAULT_COLUMN.
	 */
	private int		mColumnInterval	= DEFAULT_COLUMN;	///< 横行距
	
	/**
	 * Set in onMeasure through initDimensions. Cards added before the first measure get a column
	 * width of 0, and card rectangles are not recomputed when the width changes.
	 */
	private int		mViewWidth;
	private int		mViewHeight;
	private int		mColumnWidth;
	/**
	 * The bottom of the tallest column, in content pixels. Scrolling is enabled only while this
	 * exceeds mViewHeight.
	 */
	private int		mTotalHeight	= 0;
	/**
	 * The number of content pixels scrolled off the top, kept between 0 and the scroll limit set
	 * by updateVerticalOffset.
	 */
	private int		mVerticalOffset;

    /**
     * Insertion order matters: onRemoveAt indexes it directly, and tap handling counts through it
     * per card kind.
     */
    private ArrayList<ShareDrawable> mData = new ArrayList<ShareDrawable>();
	/**
	 * The bottom edge of the last card in each column; its length is the column count.
	 */
	private int[] mColumnHeight;	///< automatically new
	
	private IWaterfallHandler mHandler;
	private Paint mPaint;
	private Paint mPaintMoney;
	private GestureDetector mGestureDetector;
	private Scroller mScroller;
	/**
	 * True from the start of a fling until finishScrolling, so a touch-down can stop a fling.
	 */
	private boolean mIsScrollingPerformed;
	/**
	 * The Scroller's previous Y; each animation step scrolls by the difference from it.
	 */
	private int mLastScrollY;
	/**
	 * True between loadData and onRefresh. It blocks new loads, adds 50 px of scroll room and
	 * shows the loading text.
	 */
	private boolean mIsRefreshing;
    private boolean mHasHeard;
	
	private Context		mContext;
	private Resources	mRes;
	private Bitmap		mDefaultBmp;
	private Bitmap[]	mSizeBmps;
	private Bitmap      mMoodBmp;
	private Bitmap      mWholeBg;
	private NinePatchDrawable	mItemBg;

	/**
	 * 设置hander，并且会马上调用loadData通知外面取第一次载入的数据
	 * @param handler
	 */
	public void setWaterfallHandler(IWaterfallHandler handler) {
		// Setting the handler starts the first load at once, so the handler must be ready to
		// answer with onRefresh.
		mHandler = handler;
		refresh(true);
	}

	public WaterfallView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mRes = mContext.getResources();
		int nColumnNum	= DEFAULT_COLUMN;
		// 设置
		if (attrs != null) {
			// Attributes are read by index: 0 is the column count (default 2), 1 the column gap
			// (default 4 px) and 2 the row gap (default 10 px).
			TypedArray params = mContext.obtainStyledAttributes(attrs, R.styleable.Waterfall);
			nColumnNum      = params.getInt(0, DEFAULT_COLUMN);
			mRowInterval    = params.getDimensionPixelSize(2, 10);
			mColumnInterval = params.getDimensionPixelSize(1, 4);
			params.recycle();
		}
		// The column count is fixed here for the life of the view.
		mColumnHeight	= new int[nColumnNum];
		init();
	}

	public WaterfallView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WaterfallView(Context context) {
		this(context, null, 0);
	}

	/**
	 * 刷新请求，默认用户下拉刷新
	 */
	public synchronized void refresh(boolean reload) {
		// A reload is always requested when idle, but a follow-up page only if the handler reports
		// more data.
		if (mHandler != null && !mIsRefreshing && (reload || mHandler.hasMoreData())) {
			mHandler.loadData(reload);
			mIsRefreshing = true;
		}
	}

	/**
	 * loadData之后由外面调用此函数传入数据
	 * @param data
	 */
	public synchronized void onRefresh(final ArrayList<Sharing> data, final boolean reload, ArrayList<Topic> topics) {
		// Clearing the flag first lets the prefetch check below start the next load.
		mIsRefreshing = false;
		// A reload resets the scroll position and every column, so the new page is laid out from
		// the top.
		if (reload) {
			mTotalHeight = 0;
			mVerticalOffset = 0;
			for (int i = 0; i < mColumnHeight.length; ++i) {
				mColumnHeight[i] = 0;
			}
			synchronized (mData) {
				mData.clear();
			}
		}
		synchronized (mData) {
		    // Topics are placed only on a reload and before the sharings, so every topic card sits
		    // above the grid.
		    if(reload&&topics!=null){
                for (Topic item : topics) {
                    addHeardItem(new ShareDrawable(this, item));
                }
            }
			for (Sharing item : data) {
				addItem(new ShareDrawable(this, item));
			}
		}
		// Prefetches while less than two screens of content remain below the offset. For example,
		// with a view 800 high, content 2000 high and offset 500, 1500 <= 1600 asks for another
		// page.
		if (mTotalHeight - mVerticalOffset <= (mViewHeight << 1)) {
		    refresh(false);
		}
		postInvalidate();
	}
	
	public int getCurrentScrollY() {
		return mVerticalOffset;
	}

	/**
	 * @param position	remove view in the position
	 */
	public void onRemoveAt(int position) {
		// position indexes mData with topic and sharing cards mixed, unlike the per-kind indexes
		// passed to the click callbacks.
		synchronized (mData) {
			if (position < 0 || position >= mData.size())
				return;
			// Every remaining card is laid out again from empty columns, so cards after the
			// removed one reflow into the shortest columns. The scroll offset is kept.
			ArrayList<ShareDrawable> temp = new ArrayList<ShareDrawable>(mData);
			temp.remove(position);
			mData.clear();
			mTotalHeight = 0;
			for (int i = 0; i < mColumnHeight.length; ++i) {
				mColumnHeight[i] = 0;
			}
			for (ShareDrawable item : temp) {
				if (item.mIsHeard) {
					addHeardItem(item);
				} else {
					addItem(item);
				}
			}
		}
		postInvalidate();
	}
	
	/**
	 * Touches are routed through onTouch into the detector. Long press is turned off, so a held
	 * finger does not stop scroll and tap detection.
	 */
	private void init() {
		mPaint	= new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setStrokeWidth(0);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);

		mPaintMoney	= new Paint();
		mPaintMoney.setAntiAlias(true);
		mPaintMoney.setTextSize(10);
		mPaintMoney.setTextAlign(Paint.Align.LEFT);
		mPaintMoney.setStyle(Paint.Style.FILL);

		// touch listener
		setOnTouchListener(this);
		mGestureDetector = new GestureDetector(mContext, mGestureListener);
        mGestureDetector.setIsLongpressEnabled(false);
        mScroller = new Scroller(mContext);
		
		mDefaultBmp	= BitmapFactory.decodeResource(mRes, R.drawable.hot_no_pic);
		mItemBg		= (NinePatchDrawable) mRes.getDrawable(R.drawable.hot_item_bg);
		mMoodBmp	= BitmapFactory.decodeResource(mRes, R.drawable.mood_home_favor);
		int []sizeIds = {	R.drawable.size2,
							R.drawable.size3,
							R.drawable.size4 };
		mSizeBmps = new Bitmap[sizeIds.length];
		for (int i = 0; i < sizeIds.length; i++) {
			mSizeBmps[i]= BitmapFactory.decodeResource(mRes, sizeIds[i]);
		}
		mWholeBg= BitmapFactory.decodeResource(mRes, R.drawable.view_bg);
        BitmapDrawable drawable = new BitmapDrawable(mWholeBg);
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        drawable.setDither(true);
        setBackgroundDrawable(drawable);
		// Must run after mPaintMoney is created, because it measures text with that paint.
		ShareDrawable.initDrawInfo(this);
	}

	/**
	 * For example, a width of 720, a gap of 4 and 2 columns give (720 - 4) / 2 = 358 px per
	 * column.
	 */
	private void initDimensions(int w, int h) {
		if (mViewHeight != h) {
			mViewHeight = h;
		}
		if (mViewWidth != w) {
			mViewWidth	= w;
			mColumnWidth= (mViewWidth - mColumnInterval * (mColumnHeight.length - 1)) / mColumnHeight.length;
		}
	}

    /**
     * A topic card goes below column 0's current height at x 0. Then every column is raised to its
     * bottom, so later cards start underneath it.
     */
    private void addHeardItem(ShareDrawable data) {
        int left=0;
        int top=mColumnHeight[0]+mRowInterval;
        data.initAreaAtHeard(left, top);
        data.setIsHeard(true);
        for(int i=0;i<mColumnHeight.length;++i){
            mColumnHeight[i]=data.getArea().bottom;
            mTotalHeight = Math.max(mTotalHeight, mColumnHeight[i]);
        }
        mData.add(data);
    }
	/**
	 * Picks the shortest column; a tie goes to the lower index because the comparison is strict.
	 * For example, heights [300, 250] with a gap of 4 and a width of 358 choose column 1 at left
	 * 362, top 250 plus the row gap.
	 */
	private void addItem(ShareDrawable data) {
		int minHeight = mColumnHeight[0];
		int findIdx	= 0;
		for (int i = 1; i < mColumnHeight.length; ++i) {
			if (mColumnHeight[i] < minHeight) {
				minHeight = mColumnHeight[i];
				findIdx = i;
			}
		}
		int left	= findIdx * (mColumnInterval + mColumnWidth);
		int top		= minHeight + mRowInterval;
		data.initAreaAt(left, top);
		
		mColumnHeight[findIdx] = data.getArea().bottom;
        mTotalHeight = Math.max(mTotalHeight, mColumnHeight[findIdx]);
		mData.add(data);
	}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A touch-down during a fling only stops it, and that event is not given to the detector.
        // Returning true keeps the rest of every gesture coming to this view.
        if(event.getAction() == MotionEvent.ACTION_DOWN && mIsScrollingPerformed) {
            finishScrolling();
            postInvalidate();
        } else {
            // call listener on scroll
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    public int getDataSize() {
        synchronized (mData) {
            return mData.size();
        }
    }

    private synchronized void updateVerticalOffset(int offset) {
    	// While a page is loading, 50 px extra lets the loading text below the content be scrolled
    	// into view.
    	int totalHeight = (mIsRefreshing ? mTotalHeight + 50 : mTotalHeight);
    	if(mTotalHeight > mViewHeight) {
            int nTotalOffset = mVerticalOffset + offset;
	    	// Hitting either end clamps the offset and ends any fling. For example, with content
	    	// 2000, view 800 and a load running, the largest offset is 1250.
	    	if(nTotalOffset <= 0) {
	    		nTotalOffset = 0;
	    		finishScrolling();
	    	} else if (totalHeight - nTotalOffset <= mViewHeight) {
	    		nTotalOffset = totalHeight - mViewHeight;
	    		finishScrolling();
	    	} 
	    	if(nTotalOffset != mVerticalOffset) {
	    		mVerticalOffset = nTotalOffset;
                // Listeners and prefetching run only when the offset really changed, so repeated
                // pushes at an end cost nothing.
                mHandler.onScrollAt(mVerticalOffset);
                if (mTotalHeight - mVerticalOffset <= (mViewHeight << 1)) {
                    refresh(false);
                }
                postInvalidate();
	    	}
    	}
    }

    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        	boolean retval = false;
            // call listener on scroll
	        if(mTotalHeight > mViewHeight) {
	            // distanceY is the previous Y minus the current Y, so dragging the finger up gives
	            // a positive value and scrolls further down the content.
	            updateVerticalOffset((int)distanceY);
	            retval = true;
	        }
            return retval;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	boolean retval = false;
        	if(mTotalHeight > mViewHeight) {
                startScrolling((int)velocityX, (int)velocityY);
                retval = true;
            }
            return retval;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // call listener on click
            int x = (int)e.getX();
            // The tap is turned into content coordinates to match mArea.
            int y = (int)e.getY() + mVerticalOffset;
            synchronized (mData) {
                int i = 0, j = 0;
                // The first card containing the point wins. i and j count sharing and topic cards
                // separately, so each callback gets the card's position among its own kind. With
                // one topic first, tapping mData entry 2 gives onClickItem(1).
                for(ShareDrawable item : mData) {
                    if(item.mArea.contains(x, y)) {
                        if (item.mIsHeard) {
                            Log.i("Waterfall", "click heard item " + j);
                            mHandler.onClickHeardItem(j);
                        } else {
                            Log.i("Waterfall", "click item " + i);
                            mHandler.onClickItem(i);
                        }
                        return true;
                    }
                    if (item.mIsHeard)
                        ++j;
                    else
                        ++i;
                }
            }
            return super.onSingleTapUp(e);
        }
    };
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = measureExactSize(widthMeasureSpec);
        int h = measureExactSize(heightMeasureSpec);
        initDimensions(w, h);
        setMeasuredDimension(w, h);
    }

    // can't wrap content, for wrapping content maybe scrollview in scrollview, so don't support.
    private int measureExactSize(int measureSpec) {
        // Only exact sizes are honoured; AT_MOST logs an error and, like UNSPECIFIED, falls back
        // to 500 px.
        int result = 500;
        switch (MeasureSpec.getMode(measureSpec)) {
	        case MeasureSpec.AT_MOST:
	            Log.e("Waterfall", "Not support wrap content mode!");
	        break;
	        case MeasureSpec.EXACTLY:
	            result = MeasureSpec.getSize(measureSpec);
	        break;
	        case MeasureSpec.UNSPECIFIED:
	        default:
	            result = 500;
	        break;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mData) {
	        // Each card does its own culling, so looping over all of them draws only the visible
	        // ones.
	        for (ShareDrawable item : mData) {
	            item.draw(canvas);
	        }
        }
        drawRefreshing(canvas);
    }
    
    private synchronized void drawRefreshing(Canvas canvas) {
        if (mIsRefreshing) {
        	// The loading text is drawn just under the end of the content, and only while that
        	// spot is on screen.
        	int y = mTotalHeight - mVerticalOffset;
        	if (y >= 0 && y < mViewHeight) {
	            Paint pTxt	= mPaintMoney;
	            pTxt.setColor(Color.GRAY);
	            pTxt.setTextSize(mRes.getDimension(R.dimen.textSize20));
	            pTxt.setTextAlign(Paint.Align.CENTER);
	            canvas.drawText(mRes.getString(R.string.loading), mViewWidth>>1, y + 25, pTxt);
        	}
        }
    }
    
	public void onPause() {
		// Stops repository work and clears the loading flags so cards can request again later.
		abort();
	}

	public void onResume() {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Decodes again the bitmaps that onDetachedFromWindow recycled. mMoodBmp and mItemBg are
		// not recycled there, so they are not reloaded here.
		if (mDefaultBmp == null) {
			mDefaultBmp = BitmapFactory.decodeResource(mRes, R.drawable.hot_no_pic);
		}
		int []sizeIds = {	R.drawable.size2,
							R.drawable.size3,
							R.drawable.size4 };
		for (int i = 0; i < sizeIds.length; i++) {
			if (mSizeBmps[i] == null) {
				mSizeBmps[i] = BitmapFactory.decodeResource(mRes, sizeIds[i]);
			}
		}
		if (mWholeBg == null) {
			mWholeBg = BitmapFactory.decodeResource(mRes, R.drawable.view_bg);
			BitmapDrawable drawable = new BitmapDrawable(mWholeBg);
			drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			drawable.setDither(true);
			setBackgroundDrawable(drawable);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		Log.i("Waterfall", "onDetached!");
		mPaintMoney.setTypeface(null);
		// Recycled bitmaps are set to null so that onAttachedToWindow knows to decode them again.
		if (mDefaultBmp != null) {
			mDefaultBmp.recycle();
			mDefaultBmp = null;
		}
		if (mWholeBg != null) {
			mWholeBg.recycle();
			mWholeBg = null;
		}
		for (int i = 0; i < mSizeBmps.length; i++) {
			if (mSizeBmps[i] != null) {
				mSizeBmps[i].recycle();
				mSizeBmps[i] = null;
			}
		}
		super.onDetachedFromWindow();
	}

	final private int MESSAGE_SCROLL	= 0;
	final private int MESSAGE_JUSTIFY	= 1;
    
	private void setNextMessage(int message) {
		// Removing pending messages first keeps only one animation loop running.
		clearMessages();
		animationHandler.sendEmptyMessage(message);
	}

	private void clearMessages() {
		animationHandler.removeMessages(MESSAGE_SCROLL);
		animationHandler.removeMessages(MESSAGE_JUSTIFY);
	}

	private void startScrolling(int velocityX, int velocityY) {
		// 应该不存在merge的问题，因为fling的时候touch事件不会被传递下来
		if ((velocityY <= 0 || mVerticalOffset > 0) && 
			(velocityY >= 0 || mTotalHeight - mVerticalOffset > mViewHeight)) {
			mLastScrollY			= 0;
			mIsScrollingPerformed	= true;
			int maxY = Integer.MAX_VALUE;
			int minY = -maxY;
			// The fling starts at 0 with negated velocity and almost unlimited bounds. Only the
			// change in Y is used, and updateVerticalOffset applies the real limits.
			mScroller.fling(0, 0, -velocityX, -velocityY, 0, 0, minY, maxY);
		    setNextMessage(MESSAGE_SCROLL);
			// 要停止后台程序
			abort();
		}
	}
	
	/** something to change state before fling. */
	private void abort() {
		MultimediaRepository.getInstance().abort();
		// 滚动时设置下载标志，滚动结束后重新下载
		synchronized (mData) {
			for (ShareDrawable drawable : mData) {
				drawable.mIsLoading = false;
			}
		}
	}

	/**
	 * The redraw runs with the scroller finished, so drawBitmap may decode and download images for
	 * the visible cards.
	 */
	void finishScrolling() {
    	mScroller.forceFinished(true);
        clearMessages();
        mIsScrollingPerformed = false;
        postInvalidate();
    }

	public boolean getIsScrollingPerformed() {
		return mIsScrollingPerformed;
	}
	
	/**
	 * Bound to the looper of the thread that builds the view. Each message moves the content by
	 * the Scroller's Y change since the last step; for example, a Y of 120 after 100 scrolls by
	 * 20.
	 */
	private Handler animationHandler = new Handler() {
		@Override
		public void handleMessage (Message msg) {
			mScroller.computeScrollOffset();
			int nCurrY = mScroller.getCurrY();
			int delta = (nCurrY - mLastScrollY);
			mLastScrollY = nCurrY;
			if(delta != 0) {
				updateVerticalOffset(delta);
			}
			
            // scrolling is not finished when it comes to final Y
            // so, finish it manually
	    	if (Math.abs(nCurrY - mScroller.getFinalY()) < MIN_DELTA_SCROLL) {
	    		nCurrY = mScroller.getFinalY();
	    		mScroller.forceFinished(true);	// 这句话要留着，如果没来得及finishScrolling有可能再一次fling
	    	}
	    	if (!mScroller.isFinished()) {
				// Messages are posted without delay, so the loop runs once per pass through the
				// message queue until the Scroller finishes.
				animationHandler.sendEmptyMessage(msg.what);
			} else {
				finishScrolling();
			}
		}
	};
}
