/*
 * Shows the signed-in account's follows and fans as two radio-button tabs. Pulling down reloads
 * page one, and reaching the end of the list loads the next page of ten. Each load asks the
 * TaskFactory singleton for a task, passing the account id from Frame and a fresh container list
 * for the task to fill. The task's callback posts its Response to mHandler, whose handleMessage
 * merges the page into the accumulated list, updates the adapter, and sets the button count and
 * empty hint. A separate statistics task fills mStatistics for the button labels and the new-fans
 * badge, and checking the fans tab while new fans are pending runs a clear task that hides the
 * badge when it finishes.
 */
package com.jalvotra.expenser.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.SearchFriendsResultActivity;
import com.jalvotra.expenser.UserZoneActivity;
import com.jalvotra.expenser.adapter.RelationAdapter;
import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.frame.data.UserStatistics;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.widget.AutoRefreshListView;
import com.jalvotra.expenser.widget.PullToRefreshLinearLayout;

import java.util.ArrayList;

/**
 * Drives the follows and fans tabs inside RelativeLayout_Search_Friend. Only one tab's panel is
 * attached at a time, and mHint always points at the hint of the panel inflated last; each tab's
 * results go to the hint of its own panel.
 */
public class SearchFriendManager {
	private LayoutInflater mInflater;
	private Activity mActivity;
	private RelativeLayout mRelativeLayoutSearchFriend;
	/** 统计 **/
	private UserStatistics mStatistics = new UserStatistics();
	/**  关注**/
	private ArrayList<User> mFollowsContainer = new ArrayList<User>();
	/**
	 * mFollowsList holds every follow loaded so far and is what the adapter shows, while
	 * mFollowsContainer is replaced by a new empty list on each load and receives only that load's
	 * page.
	 */
	private ArrayList<User> mFollowsList = new ArrayList<User>();
	private RadioButton mFollowButton;
	/**
	 * Stays null until the first load; loadFollow treats null as never loaded, and
	 * loadFollows(false) treats it as nothing to page from.
	 */
	private PageInfo mFollowsPageInfo;
	/** 收听**/
	private ArrayList<User> mFansContainer = new ArrayList<User>();
	/**
	 * Same split as follows: fans accumulated here, the latest page in mFansContainer.
	 */
	private ArrayList<User> mFansList = new ArrayList<User>();
	private RadioButton mFansButton;
	private PageInfo mFansPageInfo;
	/** 共用**/
	private AutoRefreshListView mListViewFollows;
	private AutoRefreshListView mListViewFans;
	private PullToRefreshLinearLayout mRefreshLayoutFollows;
	private PullToRefreshLinearLayout mRefreshLayoutFans;
	private RelationAdapter mFollowsAdapter;
	private RelationAdapter mFansAdapter;
	/**
	 * Set when a load starts and read when its reply is handled, so a refresh clears the list
	 * before appending while paging keeps it.
	 */
	private boolean mIsFollowsFresh;
	private boolean mIsFansFresh;
	
	private TextView mHint;
	private TextView mFollowsHint;
	private TextView mFansHint;
	private static final int PAGE_SIZE = 10;
	/**
	 * Looked up lazily by freshCount or hideNewFans, whichever runs first.
	 */
	private TextView mFansNewCount;
	
	/**
	 * Message codes for mHandler; each task callback posts one with its Response as msg.obj.
	 */
	private static final int HTTP_GET_FOLLOWS 			=	1;
	private static final int HTTP_GET_FANS 				= 	2;
	private static final int HTTP_GET_STATISTICS		=	3;
	private static final int HTTP_CLEAR_NEW_FANS		=	4;
	
	/**
	 * Pull-down refresh always restarts the follows list from the first page.
	 */
	private PullToRefreshLinearLayout.OnRefreshingListener mOnRefreshingFollowsListener = new PullToRefreshLinearLayout.OnRefreshingListener() {

		@Override
		public void onRefreshing() {
			loadFollows(true);
		}
	};

	private PullToRefreshLinearLayout.OnRefreshingListener mOnRefreshingFansListener = new PullToRefreshLinearLayout.OnRefreshingListener() {

		@Override
		public void onRefreshing() {
			loadFans(true);
		}
	};

	/**
	 * Scroll-end paging; loadFollows(false) either requests the next page or just stops the footer
	 * spinner.
	 */
	private AutoRefreshListView.OnRefreshListener mOnRefreshFollowsListener = new AutoRefreshListView.OnRefreshListener() {

		@Override
		public void notifyRefresh() {
			loadFollows(false);
		}
	};
	
	private AutoRefreshListView.OnRefreshListener mOnRefreshFansListener = new AutoRefreshListView.OnRefreshListener() {

		@Override
		public void notifyRefresh() {
			loadFans(false);
		}
	};

	/**
	 * Both radio buttons share this listener, and the one losing its check also fires with false;
	 * those calls are ignored so each switch acts once.
	 */
	private CompoundButton.OnCheckedChangeListener mOnCheckChangeListener = new RadioButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (buttonView != null) {
				if (isChecked) {
					switch (buttonView.getId()) {
					case R.id.rb_follows:
						showFollowsList(true);
						break;
					case R.id.rb_fans:
						showFollowsList(false);
						// The clear request is sent only when the count is positive, so revisiting
						// the fans tab with nothing new sends no request.
						if (mStatistics.getNewFansCount() > 0) {
							clearNewFans();
						}
						break;
					default:
						break;
					}
				}
			}
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.RelativeLayout_Search_Title:
				Intent intent = new Intent(mActivity,
						SearchFriendsResultActivity.class);
				intent.putExtra("result_type", 4);
				mActivity.startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	private ITaskCallback mFollowsCallback = new ITaskCallback() {

		@Override
		public void onStart(Task task) {
		}

		@Override
		public boolean onFinish(Task task, Response res) {
			// Posts instead of touching views here, so all list and widget updates run on
			// mHandler's thread.
			mHandler.sendMessage(mHandler.obtainMessage(HTTP_GET_FOLLOWS, res));
			return true;
		}
	};
	
	private ITaskCallback mFansCallback = new ITaskCallback() {

		@Override
		public void onStart(Task task) {
		}

		@Override
		public boolean onFinish(Task task, Response res) {
			mHandler.sendMessage(mHandler.obtainMessage(HTTP_GET_FANS, res));
			return true;
		}
	};

	/**
	 * Created without a Looper, so it binds to the looper of the thread constructing this manager.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HTTP_GET_FOLLOWS:
				// On failure the toast shows res.note and the list keeps its previous rows. Both
				// refresh indicators are stopped either way so neither widget is left spinning.
				Response res = (Response) msg.obj;
				if (res.isSucceeded()) {
					// 刷新数据
					refreshNewFollows();
				} else {
					Toast.makeText(mActivity, res.note, Toast.LENGTH_SHORT)
							.show();
				}
				mRefreshLayoutFollows.refreshComplete();
				mListViewFollows.onRefreshComplete();
				
				// The hint shows and the list hides exactly when the adapter is empty, for example
				// after a failed first load.
				mFollowsHint.setVisibility(mFollowsAdapter.isEmpty() ? View.VISIBLE : View.GONE);
				mListViewFollows.setVisibility(mFollowsAdapter.isEmpty() ? View.GONE : View.VISIBLE);
				mFollowsHint.setText(mActivity.getResources().getString(R.string.txt_follows_hint));
				break;
			case HTTP_GET_FANS:
				res = (Response) msg.obj;
				if (res.isSucceeded()) {
					// 刷新数据
					refreshNewFans();
				} else {
					Toast.makeText(mActivity, res.note, Toast.LENGTH_SHORT)
							.show();
				}
				mRefreshLayoutFans.refreshComplete();
				mListViewFans.onRefreshComplete();
				
				mFansHint.setVisibility(mFansAdapter.isEmpty() ? View.VISIBLE : View.GONE);
				mListViewFans.setVisibility(mFansAdapter.isEmpty() ? View.GONE : View.VISIBLE);
				mFansHint.setText(mActivity.getResources().getString(R.string.txt_fans_hint));
				break;
			case HTTP_GET_STATISTICS:
				res = (Response) msg.obj;
				if (res.isSucceeded()) {
					// 刷新数据
					freshCount();
				} else {
					Toast.makeText(mActivity, res.note, Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case HTTP_CLEAR_NEW_FANS:
				hideNewFans();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Must be built after the activity's content view holds these ids, because initViews finds the
	 * buttons and the container at once and calls methods on them.
	 */
	public SearchFriendManager(Activity activity) {
		mActivity = activity;
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initViews();
	}

	private void initViews() {
		mRelativeLayoutSearchFriend = (RelativeLayout) mActivity
				.findViewById(R.id.RelativeLayout_Search_Friend);
		// 关注按钮
		mFollowButton = (RadioButton) mActivity
				.findViewById(R.id.rb_follows);
		mFollowButton.setOnCheckedChangeListener(mOnCheckChangeListener);
		// 粉丝按钮
		mFansButton = (RadioButton) mActivity
				.findViewById(R.id.rb_fans);
		mFansButton.setOnCheckedChangeListener(mOnCheckChangeListener);
		
		View view = mActivity.findViewById(R.id.RelativeLayout_Search_Title);
		view.setOnClickListener(mOnClickListener);

		// 初始化好友列表
		initFollowList();
	}
	
	/***
	 * 加载数据
	 */
	public void loadFollow() {
		// Only the first call does anything; after that, refresh and paging go through the
		// listeners.
		if (mFollowsPageInfo == null) {
			loadFollows(true);
			loadUserCount();
		}
	}
	
	public void loadFollows(boolean isFresh) {
		// Paging guard: no page info, an empty last page, or every row loaded (say 20 held of a
		// total of 20) means nothing more to fetch, so only the spinner is stopped.
		if (!isFresh) {
			if (mFollowsPageInfo == null
					|| mFollowsContainer.size() == 0
					|| mFollowsList.size() >= mFollowsPageInfo.getTotalSize()) {
				mListViewFollows.onRefreshComplete();
				return;
			}
		}
		mListViewFollows.setRefresh(true);
		
		mIsFollowsFresh = isFresh;
		// A new list each time, so the task fills a list that no earlier request holds.
		mFollowsContainer = new ArrayList<User>();

		TaskFactory taskFactory = TaskFactory.getInstance();
		if (!isFresh) {
			if (mFollowsPageInfo != null) {
				// The next page starts one page size past the previous start: 1, then 11, then 21.
				mFollowsPageInfo = new PageInfo(mFollowsPageInfo.getStartIndex() + PAGE_SIZE, PAGE_SIZE);
			} else {
				mFollowsPageInfo = new PageInfo(1, PAGE_SIZE);
			}
		} else {
			// Refresh always restarts at index 1.
			mFollowsPageInfo = new PageInfo(1, PAGE_SIZE);
		}
		// The account id is narrowed from long to int for this task.
		taskFactory.createFindFollowTask(mFollowsPageInfo, (int) Frame.getInstance().getAccountId(), mFollowsContainer, mFollowsCallback);
		taskFactory.run();
	}
	
	private void loadUserCount() {
		TaskFactory factory = TaskFactory.getInstance();
		long userId = Frame.getInstance().getAccountId();
		// Posts the statistics Response to mHandler, which relabels the buttons on success.
		factory.createGetUserStatistics(userId, mStatistics, new ITaskCallback() {

			@Override
			public void onStart(Task task) {
			}

			@Override
			public boolean onFinish(Task task, Response res) {
				mHandler.sendMessage(mHandler.obtainMessage(HTTP_GET_STATISTICS, res));
				return true;
			}
		});

		factory.run();
	}
	
	private void loadFans(boolean isFresh) {
		if (!isFresh) {
			if (mFansPageInfo == null
					|| mFansContainer.size() == 0
					|| mFansList.size() >= mFansPageInfo.getTotalSize()) {
				mListViewFans.onRefreshComplete();
				return;
			}
		}
		mListViewFans.setRefresh(true);
		
		mIsFansFresh = isFresh;
		mFansContainer = new ArrayList<User>();

		TaskFactory taskFactory = TaskFactory.getInstance();
		if (!isFresh) {
			if (mFansPageInfo != null) {
				// Fans page from the number of rows already held: 10 loaded gives a start of 11,
				// and 20 gives 21.
				mFansPageInfo = new PageInfo(mFansList.size() + 1, PAGE_SIZE);
			} 
		} else {
			mFansPageInfo = new PageInfo(1, PAGE_SIZE);
		}
		taskFactory.createFindFansTask(mFansPageInfo, (int) Frame.getInstance().getAccountId(), mFansContainer, mFansCallback);
		taskFactory.run();
	}
	
	/**
	 * Replaces whatever the container holds with a newly inflated panel, then wires pull refresh,
	 * scroll-end paging and item clicks to the follows handlers. The constructor calls it, so
	 * follows is the tab shown first.
	 */
	private void initFollowList() {
		mRelativeLayoutSearchFriend.removeAllViews();
		View view = mInflater.inflate(R.layout.panel_pull_fresh_listview, null);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mRelativeLayoutSearchFriend.addView(view, lp);
		mHint = (TextView) view.findViewById(R.id.view_hint);
		mFollowsHint = mHint;

		mRefreshLayoutFollows = (PullToRefreshLinearLayout) view
				.findViewById(R.id.Refresh_Friend);
		mRefreshLayoutFollows
				.setOnRefreshingListener(mOnRefreshingFollowsListener);
		mListViewFollows = (AutoRefreshListView) view
				.findViewById(R.id.AutoRefreshListView_Friend);
		mListViewFollows
				.setDivider(mActivity.getResources().getDrawable(R.drawable.setting_list_divider));
		mListViewFollows.setOnRefreshListener(mOnRefreshFollowsListener);
		mFollowsAdapter = new RelationAdapter(mActivity, mListViewFollows);
		mListViewFollows.setAdapter(mFollowsAdapter);
		mListViewFollows.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's item id is passed to UserZoneActivity as the user id.
				long userId = parent.getItemIdAtPosition(position);
				Intent intent = new Intent(mActivity,
						UserZoneActivity.class);
				intent.putExtra("user_id", userId);
				mActivity.startActivity(intent);
			}
		});
		mListViewFollows
				.setOnScrollStateListener(new AutoRefreshListView.OnScrollStateListener() {

					@Override
					public void onScrollStateChanged(int scrollState) {
					}
				});
	}
	
	/**
	 * Fans counterpart of initFollowList, built the first time the fans tab is checked.
	 */
	private void initFansList() {
		mRelativeLayoutSearchFriend.removeAllViews();
		View view = mInflater.inflate(R.layout.panel_pull_fresh_listview, null);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mRelativeLayoutSearchFriend.addView(view, lp);
		mHint = (TextView) view.findViewById(R.id.view_hint);
		mFansHint = mHint;

		mRefreshLayoutFans = (PullToRefreshLinearLayout) view
				.findViewById(R.id.Refresh_Friend);
		mRefreshLayoutFans
				.setOnRefreshingListener(mOnRefreshingFansListener);
		mListViewFans = (AutoRefreshListView) view
				.findViewById(R.id.AutoRefreshListView_Friend);
		mListViewFans
				.setDivider(mActivity.getResources().getDrawable(R.drawable.setting_list_divider));
		mListViewFans.setOnRefreshListener(mOnRefreshFansListener);
		mFansAdapter = new RelationAdapter(mActivity, mListViewFans);
		mListViewFans.setAdapter(mFansAdapter);
		mListViewFans.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				long userId = parent.getItemIdAtPosition(position);
				Intent intent = new Intent(mActivity,
						UserZoneActivity.class);
				intent.putExtra("user_id", userId);
				mActivity.startActivity(intent);
			}
		});
	}

	/**
	 * true shows follows and false shows fans. The first visit to a tab builds its panel, and
	 * later visits attach the cached refresh layout directly. Every visit reloads page one.
	 */
	private void showFollowsList(boolean isShow) {
		if (isShow) {
			// 初始化控件
			if (mRefreshLayoutFollows == null) {
				initFollowList();
			} else {
				mRelativeLayoutSearchFriend.removeAllViews();
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				mRelativeLayoutSearchFriend.addView(mRefreshLayoutFollows, lp);
			}
			loadFollows(true);
		} else {
			// 初始化控件
			if (mRefreshLayoutFans == null) {
				initFansList();
			} else {
				mRelativeLayoutSearchFriend.removeAllViews();
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				mRelativeLayoutSearchFriend.addView(mRefreshLayoutFans, lp);
			}
			loadFans(true);
		}
	}
	
	/**
	 * Labels both buttons from mStatistics and sets the new-fans badge.
	 */
	private void freshCount() {
		mFansNewCount = (TextView) mActivity.findViewById(R.id.TextView_New_Fans);
		
		String followCountString = mActivity.getResources().getString(
				R.string.search_friend_follows_count,
				String.valueOf(mStatistics.getFollowCount()));
		mFollowButton.setText(followCountString);
		
		String fansCountString = mActivity.getResources().getString(
				R.string.search_friend_fans_count,
				String.valueOf(mStatistics.getFansCount()));
		mFansButton.setText(fansCountString);

		int newCount = mStatistics.getNewFansCount();
		if (newCount > 0) {
			String s = null;
			// Counts below 100 show as digits (5 gives "5"); 100 and above show "N" to fit the
			// badge.
			if (newCount < 100) {
				s = String.valueOf(newCount);
			} else {
				s = "N";
			}
			mFansNewCount.setText(s);
			mFansNewCount.setVisibility(View.VISIBLE);
		} else {
			mFansNewCount.setVisibility(View.INVISIBLE);
		}
	}
	
	private void clearNewFans() {
		TaskFactory factory = TaskFactory.getInstance();
		// Posts HTTP_CLEAR_NEW_FANS whatever the Response says, and the handler hides the badge
		// without checking it.
		factory.createClearStatisticsTask(3, new ITaskCallback() {
			
			@Override
			public void onStart(Task task) {
			}
			
			@Override
			public boolean onFinish(Task task, Response res) {
				mHandler.sendMessage(mHandler.obtainMessage(HTTP_CLEAR_NEW_FANS, res));
				return true;
			}
		});
		
		factory.run();
	}
	
	/**
	 * 更新数据
	 */
	private void refreshNewFollows() {
		// A refresh replaces the rows and paging appends: 10 held plus a page of 10 gives 20.
		if (mIsFollowsFresh) {
			mFollowsList.clear();
		}
		mFollowsList.addAll(mFollowsContainer);
		
		mFollowsAdapter.setUsers(mFollowsList);
		mFollowsAdapter.notifyDataSetChanged();
		
		// Relabels the button from the page info's total, replacing the text freshCount set from
		// statistics.
		String followCountString = mActivity.getResources()
				.getString(R.string.search_friend_follows_count,
						String.valueOf(mFollowsPageInfo.getTotalSize()));
		mFollowButton.setText(followCountString);
	}

	private void refreshNewFans() {
		if (mIsFansFresh) {
			mFansList.clear();
		}
		mFansList.addAll(mFansContainer);

		
		mFansAdapter.setUsers(mFansList);
		mFansAdapter.notifyDataSetChanged();
		
		String fansCountString = mActivity.getResources()
				.getString(R.string.search_friend_fans_count,
						String.valueOf(mFansPageInfo.getTotalSize()) + "");
		mFansButton.setText(fansCountString);
	}
	
	private void hideNewFans() {
		// The badge may not be looked up yet if the statistics reply has not been handled.
		if (mFansNewCount == null) {
			mFansNewCount = (TextView) mActivity.findViewById(R.id.TextView_New_Fans);
		}
		mFansNewCount.setVisibility(View.INVISIBLE);
	}
	
}
