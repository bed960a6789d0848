/*
 * Shows one user's two relation lists, the users they follow and their fans, as two tabs that take
 * turns in one container view. Launch extras give the user id, title, starting tab and counts.
 * Each tab is built and first loaded only when it is first shown, then kept and re-attached on
 * later switches. Loads run as TaskFactory tasks that fill a new container list; their callbacks
 * post a message to mHandler, which stops the refresh indicators and then either merges the page
 * into the shown list or shows the response note. Opening the fans tab while new fans are counted
 * starts a task that resets that count and hides its badge.
 */
package com.jalvotra.expenser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.adapter.RelationAdapter;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.widget.AutoRefreshListView;
import com.jalvotra.expenser.widget.PullToRefreshLinearLayout;

import java.util.ArrayList;

public class FriendsActivity extends BaseActivity {
	/**
	 * Intent extra keys read by initData; USER_ID is also used when opening UserZoneActivity from
	 * a list row.
	 */
	public static final String NICK_NAME = "nick_name";//昵称key
	public static final String USER_ID = "user_id";//用户ID key
	public static final String TYPE = "type";//类型 key
	/**
	 * Values for the TYPE extra. Only TYPE_FOLLOWS opens the follows tab; any other value,
	 * including the missing-extra default 0, opens the fans tab.
	 */
	public static final int TYPE_FOLLOWS = 1;
	public static final int TYPE_FANS = 2;
	public static final String FOLLOW_COUNT = "follow_count";
	public static final String FANS_COUNT = "fans_count";
	public static final String NEW_FANS_COUNT = "new_fans_count";
	
	private static final int PAGE_SIZE = 20;
	
	private User mUser = new User();
	
	/**
	 * Each list keeps two collections. The container receives only the page that is loading and is
	 * replaced by a new list for every request. The list holds everything shown and is what the
	 * adapter displays.
	 */
	private ArrayList<User> mFollowsContainer = new ArrayList<User>();
	private ArrayList<User> mFollowsList = new ArrayList<User>();
	private ArrayList<User> mFansContainer = new ArrayList<User>();
	private ArrayList<User> mFansList = new ArrayList<User>();
	/**
	 * Built for every request and passed to the task. Its total size later becomes the tab's count
	 * and limits how far "load more" can go.
	 */
	private PageInfo mFollowsPageInfo;
	private PageInfo mFansPageInfo;
	private RelationAdapter mFollowsAdapter;
	private RelationAdapter mFansAdapter;
	private PullToRefreshLinearLayout mRefreshLayoutFollows;
	private PullToRefreshLinearLayout mRefreshLayoutFans;
	private AutoRefreshListView mListViewFollows;
	private AutoRefreshListView mListViewFans;
	private LayoutInflater mInflater;
	/**
	 * Records whether the request in flight was a fresh load, so its result replaces the list
	 * instead of being appended to it.
	 */
	private boolean mIsFollowsFresh;
	private boolean mIsFansFresh;
	private TextView mFansNewCount;
	private RadioButton mFollowButton;
	private RadioButton mFansButton;
	
	private String mNickName;
	private long mUserId;
	private int mType, mFollowCount, mFansCount, mNewFansCount;
	private TextView mHint;
	RelativeLayout mRelativeLayoutSearchFriend;
	
	/**
	 * Message codes for mHandler. CLEAR_NEW_FANS is also passed to the clear-statistics task.
	 */
	private static final int FOLLOWS_GET_FINISH = 1;
	private static final int FANS_GET_FINISH = 2;
	private static final int CLEAR_NEW_FANS = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends);
		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initData();
		initViews();
	}


	private void initData(){
		mNickName = getIntent().getStringExtra(NICK_NAME);
		mUserId	= getIntent().getLongExtra(USER_ID, 0);
		mType = getIntent().getIntExtra(TYPE, 0);
		mFollowCount = getIntent().getIntExtra(FOLLOW_COUNT, 0);
		mFansCount = getIntent().getIntExtra(FANS_COUNT, 0);
		mNewFansCount = getIntent().getIntExtra(NEW_FANS_COUNT, 0);
	}
	
	private void initViews(){
	    View view = findViewById(R.id.btnBack);
	    view.setOnClickListener(mOnClickListener);
	    findViewById(R.id.btnOK).setVisibility(View.INVISIBLE);		
		
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(mNickName);
		
		mRelativeLayoutSearchFriend = (RelativeLayout)findViewById(R.id.RelativeLayout_Search_Friend);
		mHint = (TextView)findViewById(R.id.view_hint);
		mFollowButton = (RadioButton)findViewById(R.id.rb_follows);
		mFansButton = (RadioButton)findViewById(R.id.rb_fans);
		mFansNewCount = (TextView)findViewById(R.id.TextView_New_Fans);
		
		
		// Builds and loads only the starting tab; the other one is built the first time the user
		// switches to it.
		if(mType == TYPE_FOLLOWS){
			initFollowList();
			loadFollows(true);
		}else{
			// The button is checked before the listeners are attached at the end of this method,
			// so no change callback fires and the fans tab is not built or loaded twice.
			mFansButton.setChecked(true);
			initFansList();
	    	loadFans(true);
	    	if( mNewFansCount > 0 ){
	    		clearNewFans();
	    	}			
		}
		mFollowButton.setOnCheckedChangeListener(mOnCheckChangeListener);
		mFansButton.setOnCheckedChangeListener(mOnCheckChangeListener);
		refreshCount();
	}
	
	private void refreshCount(){
		String followCount = getString(R.string.search_friend_follows_count,String.valueOf(mFollowCount));
		mFollowButton.setText( followCount);
		String fansCount = getString(R.string.search_friend_fans_count,String.valueOf(mFansCount));
		mFansButton.setText( fansCount );
		// Badge rule: counts from 1 to 99 show as digits, 100 or more show "N", and 0 or less
		// hides it. For example, 7 shows "7" and 150 shows "N".
		if( mNewFansCount > 0 ){
			String s;
			if( mNewFansCount < 100 ){
				s = String.valueOf(mNewFansCount);
			}else{
				s = "N";
			}
			
			mFansNewCount.setText(s);
			mFansNewCount.setVisibility(View.VISIBLE);
		}else{
			mFansNewCount.setVisibility(View.INVISIBLE);
		}
		
	}
	
	//初始化刷新列表
    private void initFollowList(){
    	// Empties the shared container, so any tab already shown is detached but its views are
    	// kept in their fields.
    	mRelativeLayoutSearchFriend.removeAllViews();
        View view = mInflater.inflate(R.layout.panel_pull_fresh_listview, mRelativeLayoutSearchFriend);
        mRefreshLayoutFollows = (PullToRefreshLinearLayout)view.findViewById(R.id.Refresh_Friend);
    	mRefreshLayoutFollows.setOnRefreshingListener(mOnRefreshingFollowsListener);
        mListViewFollows = (AutoRefreshListView)view.findViewById(R.id.AutoRefreshListView_Friend);
        mListViewFollows.setDivider( getResources().getDrawable( R.drawable.setting_list_divider ));
        mListViewFollows.setOnRefreshListener(mOnRefreshFollowsListener);
        mFollowsAdapter = new RelationAdapter(this, mListViewFollows);
        mListViewFollows.setAdapter(mFollowsAdapter);
        mListViewFollows.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				// The adapter's item id for the tapped row is passed on as the user id of the
				// profile to open.
				long userId = parent.getItemIdAtPosition( position );
				Intent intent = new Intent(FriendsActivity.this, UserZoneActivity.class);
				intent.putExtra(USER_ID, userId);
				startActivity(intent);
			
				
			}
		});
        
    }

    public void loadFollows(boolean isFresh){
    	// A fresh load always runs. "Load more" runs only after a previous request has happened,
    	// its last page was not empty, and fewer users are shown than the reported total. For
    	// example, with 40 shown out of 45 it runs, but with 45 out of 45 it only stops the footer
    	// spinner.
    	if(isFresh || (mFollowsPageInfo != null && mFollowsContainer.size() != 0 &&
    			mFollowsList.size() < mFollowsPageInfo.getTotalSize())){
	    	mListViewFollows.setRefresh(true);
	    	mIsFollowsFresh = isFresh;
	    	// A new list is made so the task fills its own container and the previous page's list
	    	// is never changed.
	    	mFollowsContainer = new ArrayList<User>();
	   	 	TaskFactory taskFactory = TaskFactory.getInstance();
	   	 	if(isFresh)
	   	 		mFollowsPageInfo = new PageInfo(1, PAGE_SIZE);
	   	 	else
	   	 		mFollowsPageInfo = new PageInfo(mFollowsList.size() + 1, PAGE_SIZE);
	    	taskFactory.createFindFollowTask(mFollowsPageInfo, mUserId, mFollowsContainer, mFollowsCallback);
	   	 	taskFactory.run();
    	}else{
    		mListViewFollows.onRefreshComplete();
    	}
    }
    
    private PullToRefreshLinearLayout.OnRefreshingListener mOnRefreshingFollowsListener = new PullToRefreshLinearLayout.OnRefreshingListener() {
		
		@Override
		public void onRefreshing() {
			loadFollows(true);
		}
	};
    
    private AutoRefreshListView.OnRefreshListener mOnRefreshFollowsListener = new AutoRefreshListView.OnRefreshListener() {
        @Override
        public void notifyRefresh() {
        	loadFollows(false);
        }
    };
    
    /**
     * Does not touch views itself; it forwards the response to mHandler, whose handleMessage does
     * the UI work.
     */
    private ITaskCallback mFollowsCallback = new ITaskCallback() {
   	 @Override
   	 public void onStart(Task task) {
   	 }

   	 @Override
   	 public boolean onFinish(Task task, Response res) {
   		Message msg = mHandler.obtainMessage(FOLLOWS_GET_FINISH, res);
		mHandler.sendMessage(msg);
   		return true;
   	 }
    };    
    
    private void refreshNewFollows(){
    	// A fresh load replaces the shown users and a "load more" appends to them.
    	if(mIsFollowsFresh)
    		mFollowsList.clear();
    	mFollowsList.addAll(mFollowsContainer);        
    	mFollowsAdapter.setUsers(mFollowsList);
    	mFollowsAdapter.notifyDataSetChanged();
    	// The follow count on the tab button is updated from the total in the page info passed to
    	// the finished task.
    	mFollowCount = mFollowsPageInfo.getTotalSize();
    	refreshCount();
    	// When no users are shown, the hint replaces the list container.
    	initHintView(mFollowsList.size() <= 0 , true);
    }

    //初始化刷新列表
    private void initFansList(){
    	mRelativeLayoutSearchFriend.removeAllViews();
        View view = mInflater.inflate(R.layout.panel_pull_fresh_listview, mRelativeLayoutSearchFriend);
        mRefreshLayoutFans = (PullToRefreshLinearLayout)view.findViewById(R.id.Refresh_Friend);
    	mRefreshLayoutFans.setOnRefreshingListener(mOnRefreshingFansListener);
        mListViewFans = (AutoRefreshListView)view.findViewById(R.id.AutoRefreshListView_Friend);
        mListViewFans.setDivider( getResources().getDrawable( R.drawable.setting_list_divider ));
        mListViewFans.setOnRefreshListener(mOnRefreshFansListener);
        mFansAdapter = new RelationAdapter(this, mListViewFans);
        mListViewFans.setAdapter(mFansAdapter);
        mListViewFans.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				long userId = parent.getItemIdAtPosition( position );
				Intent intent = new Intent(FriendsActivity.this, UserZoneActivity.class);
				intent.putExtra(USER_ID, userId);
				startActivity(intent);
			}
        	
		});
    }
    
    private void loadFans(boolean isFresh){
    	if(isFresh || (mFansPageInfo != null && mFansContainer.size() != 0 &&
    			mFansList.size() < mFansPageInfo.getTotalSize())){
	    	mListViewFans.setRefresh(true);
	    	mIsFansFresh = isFresh;
	    	mFansContainer = new ArrayList<User>();
	   	 	TaskFactory taskFactory = TaskFactory.getInstance();
	   	 	if(isFresh)
	   	 		mFansPageInfo = new PageInfo(1, PAGE_SIZE);
	   	 	else
	   	 		mFansPageInfo = new PageInfo(mFansList.size() + 1, PAGE_SIZE);
	    	taskFactory.createFindFansTask(mFansPageInfo, mUserId, mFansContainer, mFansCallback);
	   	 	taskFactory.run();
    	}else{
    		mListViewFans.onRefreshComplete();
    	}
    }
    
    private PullToRefreshLinearLayout.OnRefreshingListener mOnRefreshingFansListener = new PullToRefreshLinearLayout.OnRefreshingListener() {
		
		@Override
		public void onRefreshing() {
			loadFans(true);
		}
	};
    
    private AutoRefreshListView.OnRefreshListener mOnRefreshFansListener = new AutoRefreshListView.OnRefreshListener() {
        @Override
        public void notifyRefresh() {
        	loadFans(false);
        }
    };
    
    private ITaskCallback mFansCallback = new ITaskCallback() {
   	 @Override
   	 public void onStart(Task task) {
   	 }

   	 @Override
   	 public boolean onFinish(Task task, Response res) {
   		Message msg = mHandler.obtainMessage(FANS_GET_FINISH, res);
		mHandler.sendMessage(msg);
   		return true;
   	 }
    };    
    
    private void refreshNewFans(){
    	if(mIsFansFresh)
    		mFansList.clear();
    	mFansList.addAll(mFansContainer);        
    	mFansAdapter.setUsers(mFansList);
    	mFansAdapter.notifyDataSetChanged();
    	mFansCount = mFansPageInfo.getTotalSize();
    	refreshCount();
    	initHintView(mFansList.size() <= 0 , false);
    }    
    
    /**
     * Runs a clear-statistics task. Its completion is posted as CLEAR_NEW_FANS, which zeroes
     * mNewFansCount and hides the badge.
     */
    private void clearNewFans(){
    	TaskFactory factory = TaskFactory.getInstance();
    	factory.createClearStatisticsTask(CLEAR_NEW_FANS, new ITaskCallback() {
			
			@Override
			public void onStart(Task task) {
				
			}
			
			@Override
			public boolean onFinish(Task task, Response res) {
				Message msg = mHandler.obtainMessage(CLEAR_NEW_FANS, res);
				mHandler.sendMessage(msg);
				return true;
			}
		});
    	factory.run();
    	
    }
    // 切换 我关注的 和 我的Fans显示
    private void showFollowsList(boolean isShow){
    	if(isShow){//显示关注列表
    		// A null refresh layout means this tab was never built, so it is inflated and loaded
    		// from the first page.
    		if(mRefreshLayoutFollows == null){
    			initFollowList();
    			loadFollows(true);
    		}else{
    			// Re-attaches the kept layout with its existing rows and updates the hint without
    			// loading again.
    			mRelativeLayoutSearchFriend.removeAllViews();
    			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                mRelativeLayoutSearchFriend.addView(mRefreshLayoutFollows, lp);
    			initHintView(mFollowsList.size() <= 0 , true);

    		}
    	}else{//显示Fans列表
    		if(mRefreshLayoutFans == null){
    			initFansList();
    	    	loadFans(true);
    		}else{
    			mRelativeLayoutSearchFriend.removeAllViews();
    			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                mRelativeLayoutSearchFriend.addView(mRefreshLayoutFans, lp);
    			initHintView(mFansList.size() <= 0 , false);
    		}
    	}
    }

    
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnBack:
				FriendsActivity.this.finish();
				break;
				
			case R.id.RelativeLayout_Follows://我的关注
				showFollowsList(true);
				break;
			case R.id.RelativeLayout_Fans://我的Fans
				showFollowsList(false);
				// Clears new fans only when some are counted, which avoids a server call on every
				// switch to the fans tab.
				if( mNewFansCount > 0 ){
		    		clearNewFans();
		    	}
				break;
			default:
				break;
			}
			
		}
	};    
	/**
	 * Created on the thread that builds the activity, so task callbacks from any thread end up
	 * running this switch there.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch ( msg.what ){
			case FOLLOWS_GET_FINISH:
				// Both indicators are stopped whatever the outcome: the pull-down header and the
				// list's "load more" footer.
				mRefreshLayoutFollows.refreshComplete();
				mListViewFollows.onRefreshComplete();
				Response res = (Response)msg.obj; 
				if(res.isSucceeded()){
					refreshNewFollows();
				}else{
					Toast.makeText(FriendsActivity.this, res.note, Toast.LENGTH_SHORT).show();
				}
				break;
			case FANS_GET_FINISH:
				mRefreshLayoutFans.refreshComplete();
				mListViewFans.onRefreshComplete();
				Response response = (Response)msg.obj; 
				if(response.isSucceeded()){
					refreshNewFans();
				}else{
					Toast.makeText(FriendsActivity.this, response.note, Toast.LENGTH_SHORT).show();
				}
				break;
			case CLEAR_NEW_FANS:
				// The count and badge are reset without looking at the response.
				mNewFansCount = 0;
				TextView textNew = (TextView) findViewById(R.id.TextView_New_Fans);
				textNew.setVisibility( View.INVISIBLE );
				break;
			}
		}
		
	};	
	private void initHintView(boolean isShowHint,boolean isFollow){

		// Guards against calls made before initViews has found these views.
		if(mHint==null||mRelativeLayoutSearchFriend==null)
			return;
		mHint.setVisibility(isShowHint?View.VISIBLE:View.GONE);
		mHint.setText(isFollow? R.string.txt_follows_hint:R.string.txt_fans_hint );
		// The hint and the list container are shown one at a time: the container is hidden while
		// the hint is visible.
		mRelativeLayoutSearchFriend.setVisibility(isShowHint?View.GONE:View.VISIBLE);
	}

    private CompoundButton.OnCheckedChangeListener mOnCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// A switch reports the button being unchecked as well as the one being checked; acting
			// only on the checked button makes each switch run once.
			if( buttonView != null && isChecked ){
				switch(buttonView.getId()){
				case R.id.rb_follows:
					showFollowsList(true);
					break;
				case R.id.rb_fans:
					showFollowsList(false);
					if(mNewFansCount > 0){
						clearNewFans();
					}
					break;
				}
			}
		}
	};
}
