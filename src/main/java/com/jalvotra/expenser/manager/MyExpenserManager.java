/*
 * Shows a paged list of sharings inside a pull-to-refresh frame, and swaps in a hint view when the
 * list is empty. loadingList(true) restarts at index 1 and replaces the list, while
 * loadingList(false) moves the shared mPageInfo start forward by PAGE_SIZE and appends. The task
 * callback moves to the UI thread, stops both indicators and merges the page. It also steps the
 * start back after a failed load-more, then refreshes the adapter and the list or hint visibility.
 * onActivityResult applies edits and deletions from the detail screen for code 2 and reloads for
 * code 3.
 */
package com.jalvotra.expenser.manager;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.SharingDetailActivity;
import com.jalvotra.expenser.adapter.SharingDetailAdapter;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.widget.AutoRefreshListView;
import com.jalvotra.expenser.widget.PullToRefreshLinearLayout;

import java.util.ArrayList;

public class MyExpenserManager {

    public static final int HANDLE_DOWNLOAD_SHARING = 1;
    private static final int PAGE_SIZE = 10; 
    private View mBtnGotoTop; // 'Back-To-Top' button 
    private SharingDetailAdapter mAdapter;
    private AutoRefreshListView mListView;
    private boolean mIsTaskRunning;
    
    /**
     * A start of -9 means a load-more before any refresh moves it to 1 (-9 + 10).
     */
    private PageInfo mPageInfo = new PageInfo(-9, PAGE_SIZE);
    /**
     * The adapter shares this list, so every change is followed by notifyDataSetChanged.
     */
    private ArrayList<Sharing> mSharings = new ArrayList<Sharing>();

	// hint
    private View mHint;
    
    private PullToRefreshLinearLayout mPullFrame;
    
    private Activity mActivity;
    
    public MyExpenserManager(Activity activity, View parentView){
    	this.mActivity = activity;
    	initUI(parentView);
    }
    
    
    private void initUI(View view) {
        mListView = (AutoRefreshListView) view.findViewById(R.id.myExpenser);
        mHint = view.findViewById(R.id.view_hint);
     
        mBtnGotoTop = view.findViewById(R.id.Button_GotoTop);
        mPullFrame = (PullToRefreshLinearLayout) view.findViewById(R.id.pullFrame);
    
        mPullFrame.setOnRefreshingListener(new PullToRefreshLinearLayout.OnRefreshingListener() {
           
           @Override
           public void onRefreshing() {
              loadingList(true);
           }
        });
        

        mAdapter = new SharingDetailAdapter(mActivity, mSharings, mListView);
        mListView.setAdapter(mAdapter);        
        mListView.setOnRefreshListener(new AutoRefreshListView.OnRefreshListener() {
           @Override
           public void notifyRefresh() {
              loadingList(false);
           }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           
       		@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
       			Intent i = new Intent(mActivity, SharingDetailActivity.class);
			    i.putExtra("sharing", mSharings.get(position));
			    i.putExtra("extra_position", position);
			    // The detail screen reports back under request code 2 with extra_position, and
			    // onActivityResult uses that to update this entry.
			    mActivity.startActivityForResult(i, 2);
			}
      	});
        mBtnGotoTop.setVisibility(View.GONE);
    }
	    
    private void loadingList(final boolean isCleanSharing) {
       	// The total is compared with the start of the last requested page before it moves. With a
       	// total of 25, a start of 21 still allows one more request (the start moves to 31), and
       	// the next call stops because 25 < 31.
       	if (!isCleanSharing && mPageInfo.getTotalSize() < mPageInfo.getStartIndex()) {
    		mPullFrame.refreshComplete();	
            mListView.onRefreshComplete();
           return;
        }

    	mIsTaskRunning = true;
        mListView.setRefresh(true);
        // Each request gets its own list, so a later call cannot mix its results into this one.
        final ArrayList<Sharing> sharings = new ArrayList<Sharing>();

        TaskFactory tf = TaskFactory.getInstance();
        if (!isCleanSharing) {
            // The start moves before the request and is rolled back in the callback if the load
            // fails.
            mPageInfo.setStartIndex(mPageInfo.getStartIndex() + PAGE_SIZE);
        } else {
           mPageInfo.setStartIndex(1);
        }
        
        tf.createGetSharingTask(mPageInfo, sharings, new ITaskCallback() {
            public void onStart(Task task) {
            }
            	
            public boolean onFinish(Task task, final Response res) {
            	mIsTaskRunning = false;
				// View and mSharings changes are posted to the UI thread.
				mActivity.runOnUiThread(new Runnable() {
			        
					@Override
					public void run() {
						mPullFrame.refreshComplete();	
				        mListView.onRefreshComplete();
				        
		                if (res.isSucceeded()) {
		                   // A refresh clears the list even when the new page is empty, while an
		                   // empty load-more page changes nothing.
		                   if (isCleanSharing || sharings.size() > 0) {
		                       if (isCleanSharing) {
		                           mSharings.clear();
		                       }
		                       if (sharings.size() > 0) {
		                           mSharings.addAll(sharings);
		                       }
		                    }
		                }else{
		                	
		                	Toast.makeText(mActivity, res.note, Toast.LENGTH_SHORT).show();
		                	if (!isCleanSharing) {
		                	    // Stepping back lets the next load-more ask for the same page
		                	    // again.
		                	    mPageInfo.setStartIndex(mPageInfo.getStartIndex() - PAGE_SIZE);
		                	}
		                }
		                
		                mAdapter.notifyDataSetChanged();
		                initListView();
					}
				});
               
               return true;
           }
        });
       
        
        tf.run();
    }
	
	private void initListView(){
		// The hint replaces the list whenever no sharings are loaded, such as after a deletion
		// empties it.
		if (mSharings.size() > 0) {
    	    mListView.invalidateViews();
    	    mListView.setVisibility(View.VISIBLE);
    	    mHint.setVisibility(View.GONE);
    	} else {
    	    mHint.setVisibility(View.VISIBLE);
    	    mListView.setVisibility(View.GONE);
    	}
	}
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
           return;
        }
        
        switch (requestCode) {
        	//更新分享记录
	        case 2: {
	            int position = data.getIntExtra("extra_position", 0);
	            if( position >= 0 && position < mSharings.size() ){
	               Sharing sharing = data.getParcelableExtra("sharing");
	               if (sharing.isDelete()) {
	                   mSharings.remove(position);
	               } else {
	                   mSharings.set(position, sharing); 
	               }
	               mAdapter.notifyDataSetChanged();
	               initListView();
	            }
	        }
	        break;
	        //刷新list
	        case 3:{
	        	// Code 3 reloads the whole list from the first item.
	        	loadingList(true);
	        }
	        break;
        }
    }
    
    
    public boolean isTaskRunning() {
    	return mIsTaskRunning;
    }
}
