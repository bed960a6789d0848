/*
 * Shows sharings found by a keyword or tag search in a paged waterfall list, with pull-to-refresh,
 * a go-to-top button and loading of further pages. The intent's RESULT_TYPE picks the mode, and
 * downSharing reads the keywords or tags from the intent before searchSharing builds a PageInfo
 * and starts a task. The task callback fills mDownloadContainer with one page and posts to
 * mHandler, which appends that page to mSharing and hands it to the waterfall. mIsHttpRunning
 * stops a second request from starting until the current one has been handled.
 */
package com.jalvotra.expenser;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.data.TagData;
import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.data.Tag;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.widget.WaterfallRefreshLayout;
import com.jalvotra.expenser.widget.WaterfallView;

import java.util.ArrayList;

public class SearchSharingResultActivity extends BaseActivity
	implements WaterfallView.IWaterfallHandler {
	
	/**
	 * Intent extra keys and RESULT_TYPE values a caller uses to start this screen; a RESULT_TYPE
	 * other than SEARCH_KEYWORDS or SEARCH_TAGS makes downSharing and pull-to-refresh do nothing.
	 */
	public static final String KEYWORDS = "key_words";
	public static final String RESULT_TYPE = "result_type";
	public static final int SEARCH_KEYWORDS = 1;
	public static final int SEARCH_TAGS = 2;
	public static final String TAGS = "tags";
	
	private static final int PAGE_SIZE = 20;
	
	/**
	 * What codes for the messages the task callback posts to mHandler.
	 */
	private static final int RELOAD_COMPLETE = 1;
	private static final int LOAD_SUCCESS = 2;
	private static final int LOAD_FAIL = 3;
	
	private View mHint;
	private View mSearchResultList;
	private WaterfallRefreshLayout mRefreshLayout;
	private WaterfallView mWaterfallView;
	private View mBtnGotoTop;
	
	/**
	 * mSharing holds every item shown so far, in waterfall order, so onClickItem can index it;
	 * mDownloadContainer is the buffer the running task fills with one page only.
	 */
	private ArrayList<Sharing> mSharing = new ArrayList<Sharing>();
	private ArrayList<Sharing> mDownloadContainer = new ArrayList<Sharing>();
	
	private String mSearchKeyWords;
	private ArrayList<Tag> mSearchTags = new ArrayList<Tag>();
	
	/**
	 * Read once in initView, and defaults to SEARCH_KEYWORDS when the extra is absent.
	 */
	private int mPageStatus;
    private PageInfo mPageInfo;
    private boolean mIsFresh;
    private boolean mIsHttpRunning;
	
	WaterfallRefreshLayout.OnRefreshingListener mOnRefreshingListener = new WaterfallRefreshLayout.OnRefreshingListener() {        
        @Override
        public void onRefreshing() {
            // Pull-to-refresh reloads from the first page using the search terms stored by
            // downSharing.
            switch (mPageStatus) {
            case SEARCH_KEYWORDS:
            	searchSharing(true, mSearchKeyWords, null);
            	break;
            case SEARCH_TAGS:
            	searchSharing(true, null, mSearchTags);
            	break;
            default:
            	break;
            }
        }
    };
    
    private WaterfallRefreshLayout.OnScrollListener mOnScrollListener = new WaterfallRefreshLayout.OnScrollListener() {
        @Override
        public void onScrollTop() {
            // The go-to-top button appears once the list scrolls down and is hidden again at the
            // top.
            if (mBtnGotoTop != null) {
                mBtnGotoTop.setVisibility(View.GONE);                	            
            }
        }
        
        @Override
        public void onScrollDown() {
            if (mBtnGotoTop != null) {
                mBtnGotoTop.setVisibility(View.VISIBLE);                	            
            }
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_sharing_result);
		
		initView();
	}
	
	private void initView() {
		mPageStatus = getIntent().getIntExtra(RESULT_TYPE, SEARCH_KEYWORDS);
		
		mHint = findViewById(R.id.view_hint);
		mSearchResultList = findViewById(R.id.RelativeLayout_Waterfall);
		
		((TextView)findViewById(R.id.title)).setText(R.string.search_result);
		View view = findViewById(R.id.btnBack);
        view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        findViewById(R.id.btnOK).setVisibility(View.GONE);
        
        mBtnGotoTop = findViewById(R.id.Button_GotoTop);
        mBtnGotoTop.setOnClickListener(new View.OnClickListener() {                
            @Override
            public void onClick(View v) {
                // Ignored while the list is still scrolling; otherwise the whole mSharing list is
                // handed back with the fresh flag, which redraws it from the first item.
                if ((mWaterfallView != null) && (!mWaterfallView.getIsScrollingPerformed())) {
                    mBtnGotoTop.setVisibility(View.GONE);
                    mWaterfallView.onRefresh(mSharing, true, null);
                }                
            }
        });
        
        mRefreshLayout = (WaterfallRefreshLayout)findViewById(R.id.Refresh_Waterfall);
		mRefreshLayout.setOnRefreshingListener(mOnRefreshingListener);
		mRefreshLayout.setOnScrollListener(mOnScrollListener);
		
		mWaterfallView = (WaterfallView)findViewById(R.id.waterfall);
		mWaterfallView.setWaterfallHandler(this);
		
		// First page load; later pages come through loadData, which calls downSharing again.
		downSharing(true);
	}
	
	/**
	 * Re-reads the search terms from the intent on every call, so later pages use the same terms
	 * as the first; in SEARCH_TAGS mode the TAGS extra must hold Tag parcelables.
	 */
	private void downSharing(boolean isFreash) {
		switch (mPageStatus) {
        case SEARCH_KEYWORDS:
        	mSearchKeyWords = getIntent().getStringExtra(KEYWORDS);
        	searchSharing(isFreash, mSearchKeyWords, null);
        	break;
        case SEARCH_TAGS:
        	Parcelable[] tagArray = getIntent().getParcelableArrayExtra(TAGS);	        	
            // Cleared first so repeated calls do not add the same tags twice.
            mSearchTags.clear();
            for (int i = 0; i < tagArray.length; i++) {
            	mSearchTags.add((Tag)tagArray[i]);
            }
            searchSharing(isFreash, null, mSearchTags);	        	
            break;
        default:
        	break;
        }
	}
	
	/**
	 * A fresh load always passes the first guard, while loading more needs a PageInfo from an
	 * earlier request. Example: a total of 45 with 20 items in the last page requests another
	 * page, but a total of 15 with 15 items returned stops here.
	 */
	private void searchSharing(boolean isFresh, String keyWords, ArrayList<Tag> tags) {
		// Loading more pages only makes sense while the total has not been reached
		if ((!isFresh) && ((mPageInfo == null) || (mDownloadContainer.size() >= mPageInfo.getTotalSize()))) {
            return;
        }
        // Drops the call while a request is outstanding; the flag is cleared in mHandler, or below
        // when there is nothing to search for.
        if(mIsHttpRunning) {
            return;
        }
        
        mIsFresh = isFresh;
        mIsHttpRunning = true;
        if (mIsFresh) {
            mPageInfo = new PageInfo(1, PAGE_SIZE);
            mDownloadContainer.clear();
        } else {
            // The next page starts after the items already in the waterfall: with 20 shown,
            // PageInfo is (21, 20), whereas a fresh load uses (1, 20).
            mPageInfo = new PageInfo(mWaterfallView.getDataSize() + 1, PAGE_SIZE);
            mDownloadContainer.clear();
        }

        TaskFactory taskFactory = TaskFactory.getInstance();
        // Keywords take precedence over tags, and an empty keyword string counts as no keywords.
        if (keyWords != null && !"".equals(keyWords)) {
        	mSearchKeyWords = keyWords;
        	taskFactory.createSearchSharingByKeyTask(mPageInfo, keyWords, mDownloadContainer, mCallback);
        } else if (tags != null && tags.size() > 0) {
        	taskFactory.createSearchSharingByTagsTask(mPageInfo, tags, mDownloadContainer, mCallback);
        } else {
            // With no terms, a fresh load still stops the refresh animation through
            // RELOAD_COMPLETE.
            mIsHttpRunning = false;
            if (mIsFresh) {
                mHandler.sendEmptyMessage(RELOAD_COMPLETE);
            }
        }
        
        taskFactory.run();
	}
	
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case RELOAD_COMPLETE:
                mRefreshLayout.refreshComplete();
                break;
            case LOAD_SUCCESS:
            	// Appends the new page, and hands the view only that page. On a fresh load, mSharing
            	// was emptied in onFinish before LOAD_SUCCESS was posted.
            	for (Sharing item : mDownloadContainer) {
                    mSharing.add(item);
            	}
            	mWaterfallView.onRefresh(mDownloadContainer, mIsFresh, null);
            	// An empty page, on a fresh load or a later one, shows the no-result hint and
            	// hides the list.
            	if (mDownloadContainer.size() <= 0) {
            		mHint.setVisibility(View.VISIBLE);
                    mSearchResultList.setVisibility(View.GONE);
            	} else {
            		mHint.setVisibility(View.GONE);
                    mSearchResultList.setVisibility(View.VISIBLE);
            	}
                mIsHttpRunning = false;
                break;
            case LOAD_FAIL:
                // msg.obj carries the response note that onFinish attached, and it is shown as a
                // toast.
                mIsHttpRunning = false;
            	mRefreshLayout.refreshComplete();
                String note = msg.obj.toString();
                Toast.makeText(SearchSharingResultActivity.this, note,
					Toast.LENGTH_SHORT).show();
                break;
            default:
            	break;
            }
        }
	};
	
	/**
	 * mIsHttpRunning is cleared once the main thread has handled the result, so the next page can
	 * be requested as soon as this one is shown.
	 */
	private ITaskCallback mCallback = new ITaskCallback() {
		@Override
		public void onStart(Task task) {
			
		}

		@Override
		public boolean onFinish(Task task, Response res) {
            // On a fresh load the old results are dropped before the new page is posted, and the
            // refresh indicator is stopped whether the request succeeded or failed.
            if (mIsFresh) {
            	mSharing.clear();
            	mHandler.sendEmptyMessage(RELOAD_COMPLETE);
            }
            if (res.isSucceeded()) {
            	mHandler.sendEmptyMessage(LOAD_SUCCESS);
            } else {
            	// On failure the buffer is emptied and passed to the waterfall as a non-fresh
            	// update, so no items are added.
            	mDownloadContainer.clear();
                Message msg = new Message();
                msg.what = LOAD_FAIL;
                msg.obj = res.note;
                mHandler.sendMessage(msg);
                mWaterfallView.onRefresh(mDownloadContainer, false, null);
            }
            return true;
		}
	};
	
	@Override
	public boolean hasMoreData() {
		// Uses the total from the PageInfo of the latest request; for example, a total of 45 with
		// 40 items shown gives true.
		return mPageInfo.getTotalSize() > mWaterfallView.getDataSize();
	}
	
	@Override
	public void loadData(boolean isReload) {
		// A reload always proceeds; loading more proceeds only while hasMoreData holds, and
		// searchSharing checks the total again.
		if (isReload || hasMoreData()) {
			downSharing(isReload);
		}
	}
	
	@Override
	public void onClickItem(int nSelectIdx) {
		// Bounds-checked against mSharing, which follows the waterfall's order; the detail screen
		// receives the item and its position, using request code 2.
		if (nSelectIdx >= 0 && nSelectIdx < mSharing.size()) {
            Intent i = new Intent(this, SharingDetailActivity.class);
        	i.putExtra("sharing", mSharing.get(nSelectIdx));
        	i.putExtra("extra_position", nSelectIdx);
        	startActivityForResult(i, 2);
        }
	}

	@Override
	public void onClickHeardItem(int nSelectIdx) {

	}

	@Override
	public void onScrollAt(int nPos) {

	}
	
	/**
	 * Reads the recommended, non-deleted tags from the local database in orderNo order and wraps
	 * each one in a TagData. A null cursor, no rows or any exception gives an empty list, and the
	 * finally block closes the cursor in every case.
	 */
	public static ArrayList<TagData> getTags() {
        ArrayList<TagData> tags = new ArrayList<TagData>();
        Cursor c = null;
        try {
            StringBuilder sql = new StringBuilder("select * from tag");
            sql.append("  where isDeleted = 0 and isRecommended = 1 order by orderNo ");

            c = Frame.getInstance().getDB().rawQuery(sql.toString(), null);
            if (c == null || !c.moveToFirst())
                return tags;
            do {
                TagData data = new TagData();
                Tag tag = new Tag();
                tag.setId(c.getLong(c.getColumnIndex("id")));
                tag.setName(c.getString(c.getColumnIndex("tag")));
                // Flag columns are stored as integers, and any non-zero value becomes true.
                tag.setBlack(c.getInt(c.getColumnIndex("isBlack")) != 0);
                tag.setDefault(c.getInt(c.getColumnIndex("isDefault")) != 0);
                tag.setDelete(c.getInt(c.getColumnIndex("isDeleted")) != 0);

                data.setTag(tag);
                tags.add(data);
            } while (c.moveToNext());
        } catch (Exception e) {
            tags.clear();
            return tags;
        } finally {
            if (c != null)
                c.close();
        }
        return tags;
    }
	
}
