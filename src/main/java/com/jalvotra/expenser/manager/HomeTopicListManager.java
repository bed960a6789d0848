/*
 * Runs a paged list of topics for the current city. Pulling the layout down reloads the list from
 * the first item, and reaching the end of the list loads the next page. Each load asks TaskFactory
 * for a topics task that fills mTopicsContainer. The task's finish callback clears the running
 * flag and posts the Response to mHandler. The handler copies the page into mTopicsList, clearing
 * it first on a refresh, updates the adapter, stores the reported total and stops both refresh
 * indicators. While a request is in flight, loadDatas drops further calls, and the constructor
 * starts the first refresh.
 */
package com.jalvotra.expenser.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.jalvotra.expenser.DetailTopicActivity;
import com.jalvotra.expenser.MyApp;
import com.jalvotra.expenser.R;
import com.jalvotra.expenser.adapter.TopicListAdapter;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.Topic;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.widget.AutoRefreshListView;
import com.jalvotra.expenser.widget.PullToRefreshLinearLayout;

import java.util.ArrayList;

public class HomeTopicListManager {
	
	private AutoRefreshListView mListView;
	private TopicListAdapter mAdapter;
	private PageInfo mTopicsPageInfo;
	/**
	 * Total topic count read from the last page info; load-more stops once mTopicsList holds this
	 * many.
	 */
	private int mTotalSize;
	private boolean mHttpTaskRunning;
	private PullToRefreshLinearLayout mRefreshLayout;
	private Activity mActivity;
	/**
	 * Tells the handler whether the request in flight was a refresh, so it knows to clear the old
	 * topics first.
	 */
	private boolean mIsfresh;
	
	private static final int PAGE_SIZE = 5;
	/**
	 * Receives one page from the task; it is cleared before each request and only copied out after
	 * a successful response.
	 */
	private ArrayList<Topic> mTopicsContainer = new ArrayList<Topic>();
	/**
	 * The adapter is built on this same list, so it is changed in place and the adapter is
	 * notified afterwards.
	 */
	private ArrayList<Topic> mTopicsList = new ArrayList<Topic>();
	
	private AutoRefreshListView.OnRefreshListener mOnRefreshListener = new AutoRefreshListView.OnRefreshListener() {
		@Override
		public void notifyRefresh() {
			loadDatas(false);
		}
	};
	
	private PullToRefreshLinearLayout.OnRefreshingListener mOnRefreshingTopicsListener = new PullToRefreshLinearLayout.OnRefreshingListener() {
		
		@Override
		public void onRefreshing() {
			loadDatas(true);
		}
	};
	
	public boolean isTaskRunning(){
		return mHttpTaskRunning;
	}
	
	public HomeTopicListManager(Activity activity, View parentView){
		this.mActivity = activity;
		initView(parentView);
	}
	
	private static final int HTTP_GET_TOPICS = 1;
	
	private void initView(View parentView){
		parentView.findViewById(R.id.commom_head).setVisibility(View.GONE);// 为了隐藏专题列表中的标题栏
		mRefreshLayout = (PullToRefreshLinearLayout)parentView.findViewById(R.id.refresh_topic);
		mRefreshLayout.setOnRefreshingListener(mOnRefreshingTopicsListener);
		mListView = (AutoRefreshListView)parentView.findViewById(R.id.list_topics);
		mListView.setOnRefreshListener(mOnRefreshListener);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks at positions past the loaded topics are ignored.
				if (position < mTopicsList.size()) {
					Topic topic = mTopicsList.get(position);
					Intent intent = new Intent(mActivity ,DetailTopicActivity.class);
					intent.putExtra("topic_id",topic.getTopicID());
					intent.putExtra("topic_name",topic.getName());
					intent.putExtra("topic_stores",topic.getmStores());
					mActivity.startActivityForResult(intent, 2);
				}
				
			}
			
		});
		mAdapter = new TopicListAdapter(mActivity, mTopicsList,mListView);
		mListView.setAdapter(mAdapter);
		
		// The first load is a refresh, so it starts at item 1 and sets mTopicsPageInfo for later
		// load-more checks.
		loadDatas(true);
	}
	/**
	 * The Handler binds to the looper of the thread that builds this manager, so list and adapter
	 * changes happen there rather than in the task callback.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HTTP_GET_TOPICS:
				Response res = (Response) msg.obj;
				if (res.isSucceeded()) {
					// The old topics are dropped only when the new page succeeded, so a failed
					// refresh keeps the previous list on screen.
					if (mIsfresh) {
						mTopicsList.clear();
					}
					for (int i = 0; i < mTopicsContainer.size(); i++) {
						Topic topic = mTopicsContainer.get(i);
						mTopicsList.add(topic);
					}
					if (mTopicsList != null) {
						System.out.println("=======the size is===="+ mTopicsList.size());
					}
					mAdapter.notifyDataSetChanged();
				}
				mListView.invalidateViews();

				// This runs even after a failure, reading the total from the page info object that
				// was handed to the request.
				mTotalSize = mTopicsPageInfo.getTotalSize();
				// Stop the refresh indicators
				mRefreshLayout.refreshComplete();
				mListView.onRefreshComplete();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * @param isfresh
	 *            true if want to refresh the list,else load more topics
	 */
	private void loadDatas(boolean isfresh) {
		// Load-more does nothing before any page info exists or once every topic is loaded. With a
		// total of 12 and 12 shown, it only stops the footer indicator.
		if (!isfresh && (mTopicsPageInfo == null || mTopicsList.size() >= mTotalSize)) {
			mListView.onRefreshComplete();
			return;
		}
		// Refreshes are dropped too while a request runs.
		if (mHttpTaskRunning) {
			return;
		}
		this.mIsfresh = isfresh;
		mHttpTaskRunning = true;
		mTopicsContainer.clear();
		if (isfresh) {
			mListView.setRefresh(true);
			mTopicsPageInfo = new PageInfo(1, PAGE_SIZE);
		} else {
			// The next page starts one past the loaded count. With 10 topics shown, it asks for
			// PAGE_SIZE (5) items starting at 11.
			mTopicsPageInfo = new PageInfo(mTopicsList.size() + 1, PAGE_SIZE);
		}

		// create task to load list data
		TaskFactory factory = TaskFactory.getInstance();
        factory.creatGetTopicsTask(MyApp.s_city, mTopicsPageInfo, 0, mTopicsContainer,  new ITaskCallback() {
            public void onStart(Task task) {
            }
            public boolean onFinish(Task task, Response res) {
                mHttpTaskRunning = false;
                // The response goes through the handler so the UI work runs on the handler's
                // thread.
                mHandler.sendMessage(mHandler.obtainMessage(HTTP_GET_TOPICS, res));
                return false; 
            }
        });
        factory.run();	
	}

}
