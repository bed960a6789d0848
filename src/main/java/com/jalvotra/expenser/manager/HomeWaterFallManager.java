/*
 * Feeds a WaterfallView of sharings and serves as its handler: the view asks for more data and
 * reports item clicks, and a pull on the WaterfallRefreshLayout triggers a reload. loadData builds
 * a SiteCondition for the current city and calls download, which starts a paged task into a fresh
 * container. That task's finish goes through mCallback, which copies the results into mSharings
 * and hands the page to the view. Indicator and toast work goes through mHandler. With the hot
 * flag set, a reload also fetches topics through loadTopics, and the view receives them with
 * reload updates. onActivityResult applies edits and deletions from the detail screen to
 * mSharings.
 */
package com.jalvotra.expenser.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.jalvotra.expenser.DetailTopicActivity;
import com.jalvotra.expenser.MyApp;
import com.jalvotra.expenser.R;
import com.jalvotra.expenser.SharingDetailActivity;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.data.SiteCondition;
import com.jalvotra.expenser.frame.data.Topic;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.widget.WaterfallRefreshLayout;
import com.jalvotra.expenser.widget.WaterfallView;

import java.util.ArrayList;

public class HomeWaterFallManager  implements WaterfallView.IWaterfallHandler{
	
	private static final int RELOAD_COMPLETE = 1;
	private static final int LOAD_FAIL = 2;
	private static final int UPDATE_LOCATION_FAIL = 3;
	private static final int PAGE_SIZE = 10;
	private static final int HOT = -2;
	
	private View mContentView;
	private WaterfallView mWaterfallView;
	private ArrayList<Sharing> mDownloadContainer;// 每次下载的新内容存放到这个地方，然后复制到mSharings
	private WaterfallRefreshLayout mRefreshLayout;
	private boolean mIsTaskRunning;
	private boolean mIsFresh;
	/**
	 * Replaced on every download; hasMoreData reads its total size.
	 */
	private PageInfo mPageInfo = new PageInfo(1, 10);
	private ArrayList<Sharing> mSharings = new ArrayList<Sharing>();
	private Activity mActivity;
    private int mDistance = HOT;
	private boolean mIsCheckedHot;
	
	
	/**
	 * Topic requests always ask for two items starting at 1.
	 */
	private PageInfo mTopicsPageInfo= new PageInfo(1,2);
	private ArrayList<Topic> mTopicsContainer = new ArrayList<Topic>();
	private ArrayList<Topic> mTopicsList = new ArrayList<Topic>();
	
	public HomeWaterFallManager(Activity activity,boolean isChcekedHot){
		mDownloadContainer = new ArrayList<Sharing>();
		this.mActivity = activity;
		this.mIsCheckedHot = isChcekedHot;
		initViews();
	}
	
	private void initViews(){
		mContentView = mActivity.findViewById(R.id.LinearLayout_Content_View);
		mRefreshLayout = (WaterfallRefreshLayout)mActivity.findViewById(R.id.Refresh_Waterfall);
		mRefreshLayout.setOnRefreshingListener(mOnRefreshingListener);
		mWaterfallView = (WaterfallView)mActivity.findViewById(R.id.waterfall);
		mWaterfallView.setWaterfallHandler(this);
	}
	
	public boolean isTaskRunning() {
		return mIsTaskRunning;
	}
	
	private WaterfallRefreshLayout.OnRefreshingListener mOnRefreshingListener = new WaterfallRefreshLayout.OnRefreshingListener() {
		
		@Override
		public void onRefreshing() {
			loadData(true);
		}
	};

	@Override
	public boolean hasMoreData() {
		// More data exists while the reported total exceeds what the view holds. For example, a
		// total of 25 with 20 shown gives true.
		return mPageInfo.getTotalSize() > mWaterfallView.getDataSize();
	}

	@Override
	public void loadData(boolean isReload) {
		// A reload always proceeds, while load-more needs hasMoreData. No check is made against a
		// request already running.
		if(isReload || hasMoreData()){
			if (isReload && mIsCheckedHot) {
				// Topics are fetched alongside the sharings, and only on a reload in hot mode.
				loadTopics();
			}
			SiteCondition sc = new SiteCondition(0, 0, 0);
			sc.setCity(MyApp.s_city);
			if(!mIsCheckedHot){
				// This sort value is set only outside hot mode.
				sc.setSort(1);
			}
			mIsTaskRunning = true;
		    download(isReload, sc);
		}
	}
	
	private ITaskCallback mCallback = new ITaskCallback() {
		public void onStart(Task task) {
		}
		
		public boolean onFinish(Task task, Response res) {
			mIsTaskRunning = false;
			// On a reload, the old sharings are cleared only on success, but the refresh indicator
			// is stopped either way.
			if (mIsFresh) {
				if (res.isSucceeded()) {
					mSharings.clear();
				}
				mHandler.sendEmptyMessage(RELOAD_COMPLETE);
			}
			
			if (res.isSucceeded()) {
				for (Sharing item : mDownloadContainer) {
					mSharings.add(item);
				}
				// The view gets only the newly downloaded page, plus the topics when this was a
				// reload.
				mWaterfallView.onRefresh(mDownloadContainer, mIsFresh, mIsFresh ? mTopicsList : null);
				return true;
			}
			// On failure the container is emptied, so the view gets an empty, non-reload update,
			// and the response note is shown as a toast.
			mDownloadContainer.clear();
			Message msg = new Message();
			msg.what = LOAD_FAIL;
			msg.obj = res.note;
			mHandler.sendMessage(msg);
			mWaterfallView.onRefresh(mDownloadContainer, false, null);
			return true;
		}
	};
	
	private void download(boolean isReload, SiteCondition sc){
		TaskFactory taskFactory = TaskFactory.getInstance();
		// Each download gets its own container, stored in mDownloadContainer, so the wrapper
		// callback can tell a current response from a stale one by identity.
		final ArrayList<Sharing> container = new ArrayList<Sharing>();
		mDownloadContainer = container;
		mIsFresh = isReload;
		if(isReload){
			mPageInfo = new PageInfo(1,PAGE_SIZE);
		}else{
			// Load-more starts after what the view holds. With 20 shown, it asks for 10 items
			// starting at 21.
			mPageInfo = new PageInfo(mWaterfallView.getDataSize() + 1, PAGE_SIZE);
		}
		taskFactory.createGetHotTask(mPageInfo, sc, container, new ITaskCallback() {
			public void onStart(Task task) {
				mCallback.onStart(task);
			}
			public boolean onFinish(Task task, Response res) {
				// A response to an older request is dropped once a newer download has started.
				return container != mDownloadContainer || mCallback.onFinish(task, res);
			}
		});
		taskFactory.run();
	}
	
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RELOAD_COMPLETE:
				mRefreshLayout.refreshComplete();
				break;
			case LOAD_FAIL:
				String note = msg.obj.toString();
				Toast.makeText(mActivity, note, Toast.LENGTH_SHORT).show();
				break;
			case UPDATE_LOCATION_FAIL:
				// Both lists are emptied and the view gets an empty update before the no-location
				// toast.
				mDownloadContainer.clear();
				mSharings.clear();
		        mWaterfallView.onRefresh(mDownloadContainer, mIsFresh, mIsFresh ? mTopicsList : null);
				Toast.makeText(mActivity, R.string.no_location, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
		
	};
	
	private void loadTopics(){
		// The old topics are cleared as soon as a new topic request starts.
		mTopicsList.clear();
		mTopicsContainer.clear();
		
		TaskFactory factory = TaskFactory.getInstance();
        factory.creatGetTopicsTask(MyApp.s_city, mTopicsPageInfo, 1, mTopicsContainer,  new ITaskCallback() {
            public void onStart(Task task) {
            }
            public boolean onFinish(Task task, Response res) {
            	if (res.isSucceeded()) {
	            	for (Topic item : mTopicsContainer) {
	                   mTopicsList.add(item);
	                }
	            	// The topic request finishes on its own, so it pushes the topics to the view
	            	// along with whatever the current sharing container holds.
	            	mWaterfallView.onRefresh(mDownloadContainer, mIsFresh, mIsFresh ? mTopicsList : null);
				}
            	return false; 
            }
        });
        factory.run();
	}

	@Override
	public void onClickItem(int nSelectIdx) {
		// The index is checked against mSharings, which onActivityResult keeps aligned with the
		// view.
		if (nSelectIdx >= 0 && nSelectIdx < mSharings.size()) {
			Intent i = new Intent(mActivity, SharingDetailActivity.class);
		    i.putExtra("sharing", mSharings.get(nSelectIdx));
		    i.putExtra("fromWhere", "hot");
		    i.putExtra("extra_position", nSelectIdx);
		    // Request code 2 is handled in onActivityResult, which uses extra_position to find the
		    // entry again.
		    mActivity.startActivityForResult(i, 2);
		}
	}

	@Override
	public void onClickHeardItem(int nSelectIdx) {
		// Topic clicks index mTopicsList, which holds only the topics from the last successful
		// topic request.
		if (nSelectIdx >= 0 && nSelectIdx < mTopicsList.size()) {
			Intent i = new Intent(mActivity, DetailTopicActivity.class);
			i.putExtra("topic_id",mTopicsList.get(nSelectIdx).getTopicID());
			i.putExtra("topic_name",mTopicsList.get(nSelectIdx).getName());
			i.putExtra("topic_stores",mTopicsList.get(nSelectIdx).getmStores());
			mActivity.startActivityForResult(i, 2);
		}
	}

	@Override
	public void onScrollAt(int nPos) {
		
	}
	
	public void onPause(){
		mWaterfallView.onPause();
	}
	public void onResume(){
		mWaterfallView.onResume();
	}
	
	public View getContentView(){
		return mContentView;
	}
	
	public void setmContentView(View view){
		this.mContentView = view;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode != Activity.RESULT_OK){
			return;
		}
        switch (requestCode) {
	        case 2 : {
	            // A missing position extra defaults to 0.
	            int position = data.getIntExtra("extra_position", 0);
	            if (position >= 0 && position < mSharings.size()) {
	               Sharing sharing = data.getParcelableExtra("sharing");
	               // A deletion is removed from both mSharings and the view at the same index,
	               // while an edit only replaces the entry in mSharings.
	               if (sharing.isDelete()) {
	                  mSharings.remove(position);
	                  mWaterfallView.onRemoveAt(position);
	               } else {
	                  mSharings.set(position, sharing); 
	               }
	            }
	          } break;
        }
	}

}
