/*
 * Shows a list of users found in one of five modes, chosen by the RESULT_TYPE intent extra: Sina
 * or Tencent weibo contacts, given tags, a typed nickname, or recommended users. Pull-to-refresh,
 * the list's load-more callback and the search button all call searchFriends or recommendFriends,
 * which start a TaskFactory task that fills mContainer. The task callback posts the Response to
 * mHandler, which appends mContainer to mResultUsers and hands that list to SearchUserAdapter.
 * Tapping a row's follow control sends a follow or unfollow task, and a successful reply flips
 * that user's flag locally. One mIsHttpRunning flag, set before each request and cleared in
 * mHandler, lets only one request of any kind run at a time.
 */
package com.jalvotra.expenser;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.adapter.SearchUserAdapter;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.Tag;
import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.util.HelpUtil;
import com.jalvotra.expenser.widget.AutoRefreshListView;
import com.jalvotra.expenser.widget.PullToRefreshLinearLayout;

import java.util.ArrayList;

/**
 * Implements TextWatcher only so the search button can be enabled or disabled as the nickname
 * field changes.
 */
public class SearchFriendsResultActivity extends BaseActivity implements TextWatcher {
	private static final int PAGE_SIZE = 10;
	public static final String RESULT_TYPE = "result_type";
	public static final String TAGS = "tags";
	public static final int SEARCH_SINA = 1;
	public static final int SEARCH_TENCENT = 2;
	public static final int SEARCH_TAGS = 3;
	public static final int SEARCH_NICKNAME = 4;
	public static final int RECOMMENT_USER = 5;
	private PullToRefreshLinearLayout mRefreshLayout;
	private AutoRefreshListView mSearchResultList;
	private EditText mEditText;
	/**
	 * Holds the search mode from RESULT_TYPE, one of SEARCH_SINA to RECOMMENT_USER. It is read
	 * once in initResultFriendViews, and both refresh listeners use it to pick which request to
	 * repeat.
	 */
	private int mPageStatus;
	private SearchUserAdapter mSearchResultAdapter;
	/**
	 * True from the moment a request is started until mHandler handles its reply. Search, paging
	 * and follow all check it, so a tap made while a reply is pending is dropped without notice.
	 */
	private boolean mIsHttpRunning;
	private static final int HTTP_FIND_FRIENDS = 1;
	private static final int HTTP_FOLLOW = 2;
	/**
	 * The user whose follow state is being changed. mHandler flips this object's flag when the
	 * follow reply succeeds.
	 */
	private User mUser;
	/**
	 * Receives only the page the running task fetches. mHandler copies it into mResultUsers, which
	 * keeps every user shown across pages.
	 */
	private ArrayList<User> mContainer = new ArrayList<User>();
	private ArrayList<User> mResultUsers = new ArrayList<User>();
	private ArrayList<Tag> mSearchTags = new ArrayList<Tag>();
	private PageInfo mPageInfo;
	private TextView mHint;
	/**
	 * Cleared when a page comes back shorter than the page size. Load-more then stops without a
	 * network call until a fresh load sets it again.
	 */
	private boolean mHasMore = true;
	/**
	 * Set to SEARCH_SINA or SEARCH_TENCENT and passed on as sourceSystem, so a positive value
	 * selects the weibo task.
	 */
	private int mSearchWeiboType;
	private String mSearchNickname;
	private View mBtnDoSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initResultFriendViews();
	}

	// 连接结果监听器
	private ITaskCallback mFollowCallback = new ITaskCallback() {

		@Override
		public void onStart(Task task) {
		}

		@Override
		public boolean onFinish(Task task, Response res) {
			mHandler.sendMessage(mHandler.obtainMessage(HTTP_FOLLOW, res));
			return true;
		}
	};
	private ITaskCallback mITaskCallback = new ITaskCallback() {
		@Override
		public void onStart(Task task) {

		}

		@Override
		public boolean onFinish(Task task, Response res) {
			// A short page ends paging: with a page size of 10, a reply of 7 users sets mHasMore
			// false. The reply is then passed through mHandler so the views are updated on that
			// handler's thread.
			if (res.isSucceeded() && mContainer.size() < mPageInfo.getPageSize()) {
				mHasMore = false;
			}
			mHandler.sendMessage(mHandler.obtainMessage(HTTP_FIND_FRIENDS, res));
			return true;
		}
	};
	// 点击连接按钮的监听器
	private SearchUserAdapter.OnClickFollowListener mOnClickFollowListener = new SearchUserAdapter.OnClickFollowListener() {

		@Override
		public void onClickFollow(User user) {
			// 连接和取消连接方法
			dowithFollowStatus(user);
		}
	};

	private PullToRefreshLinearLayout.OnRefreshingListener mOnRefreshingListener = new PullToRefreshLinearLayout.OnRefreshingListener() {

		@Override
		public void onRefreshing() {
			// Pull-to-refresh restarts from the first page, so mHasMore is reset in every mode
			// before the request. Passing -1 or 0 as sourceSystem keeps the weibo branch in
			// searchFriends from being chosen.
			switch (mPageStatus) {
			case SEARCH_SINA:
			case SEARCH_TENCENT:
				mHasMore = true;
				searchFriends(true, mSearchWeiboType, null, null);
				break;
			case SEARCH_TAGS:
				mHasMore = true;
				searchFriends(true, -1, null, mSearchTags);
				break;
			case SEARCH_NICKNAME:
				mHasMore = true;
				searchFriends(true, 0, mSearchNickname, null);
				break;
			case RECOMMENT_USER:
				mHasMore = true;
				recommendFriends(true, 0, null);
				break;

			default:
				break;
			}

		}
	};
	// 加载下一页的监听器
	private AutoRefreshListView.OnRefreshListener mRefreshListener = new AutoRefreshListView.OnRefreshListener() {

		@Override
		public void notifyRefresh() {
			// Repeats the same arguments with isFresh false. When mHasMore is false this only
			// completes the spinners; otherwise it asks for the page after the users already
			// shown.
			switch (mPageStatus) {
			case SEARCH_SINA:
			case SEARCH_TENCENT:
				searchFriends(false, mSearchWeiboType, null, null);
				break;
			case SEARCH_TAGS:
				searchFriends(false, -1, null, mSearchTags);
				break;
			case SEARCH_NICKNAME:
				searchFriends(false, 0, mSearchNickname, null);
				break;
			case RECOMMENT_USER:
				recommendFriends(false, 0, null);
				break;
			default:
				break;
			}
		}
	};
	// 按钮点击监听器
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			case R.id.btnClear:
				mEditText.setText("");
				break;
			// A new nickname search starts from the first page. A blank field never reaches here,
			// because checkIsEnabled disables this button.
			case R.id.btnSearch:
				mHasMore = true;
				String nickname = mEditText.getText().toString().trim();
				searchFriends(true, 0, nickname, null);
				break;
			case R.id.btnOK:
				// This button is wired only on the recommend page. It opens HomeActivity with
				// isHot set to false and closes this screen.
				Intent intent = new Intent(SearchFriendsResultActivity.this, HomeActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isHot", false);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				mEditText.setText("");
				break;
			}
		}
	};
	/**
	 * Created while the activity is built, so it is bound to the main thread's looper. The task
	 * callbacks post their replies here so that view updates run on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HTTP_FIND_FRIENDS:
				Response res = (Response) msg.obj;
				if (res.isSucceeded()) {
					// mContainer holds just the page that was fetched, so appending it builds the
					// full list across pages.
					mResultUsers.addAll(mContainer);
					mSearchResultList.invalidateViews();
					displaySearchResult();
				} else {
					Toast.makeText(SearchFriendsResultActivity.this, res.note, Toast.LENGTH_SHORT).show();
				}
				// Both refresh widgets are completed on success and on failure, so no spinner is
				// left running, and the busy flag is cleared for the next request.
				mRefreshLayout.refreshComplete();
				mSearchResultList.onRefreshComplete();
				mIsHttpRunning = false;
				break;
			case HTTP_FOLLOW:
				Response resp = (Response) msg.obj;
				if (resp.isSucceeded()) {
					// The request asked for the opposite of the current state, so on success the
					// local flag is flipped to match what was requested.
					if (mUser.isFollow()) {
						mUser.stopFollow();
					} else {
						mUser.follow();
					}
					mSearchResultAdapter.notifyDataSetChanged();
					Toast.makeText(SearchFriendsResultActivity.this, R.string.handle_success, Toast.LENGTH_SHORT).show();

				} else {
					Toast.makeText(SearchFriendsResultActivity.this, resp.note, Toast.LENGTH_SHORT).show();
				}
				mRefreshLayout.refreshComplete();
				mSearchResultList.onRefreshComplete();
				mIsHttpRunning = false;
				break;
			}
		}
	};

	private void initResultFriendViews() {
		// Defaults to SEARCH_SINA when the extra is absent.
		mPageStatus = getIntent().getIntExtra(RESULT_TYPE, SEARCH_SINA);
		setContentView(R.layout.activity_search_friend_result);
		TextView textViewTitle = (TextView) findViewById(R.id.title);
		View textViewBack;
		mEditText = (EditText) findViewById(R.id.etSearch);
		mHint = (TextView) findViewById(R.id.view_hint);
		mRefreshLayout = (PullToRefreshLinearLayout) findViewById(R.id.refresh_user_result);
		mRefreshLayout.setOnRefreshingListener(mOnRefreshingListener);
		mSearchResultList = (AutoRefreshListView) findViewById(R.id.AutoRefreshListView_Search_Result);
		mSearchResultAdapter = new SearchUserAdapter(this, mPageStatus, mSearchResultList, mSearchTags);
		mSearchResultAdapter.setOnClickFollowListener(mOnClickFollowListener);
		mSearchResultList.setAdapter(mSearchResultAdapter);
		mSearchResultList.setOnRefreshListener(mRefreshListener);

		mSearchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mEditText != null) {
					HelpUtil.hideSoftInput(SearchFriendsResultActivity.this, mEditText);
				}
				// The adapter's item id is used as the user id passed to UserZoneActivity.
				long userId = parent.getItemIdAtPosition(position);
				Intent intent = new Intent(SearchFriendsResultActivity.this, UserZoneActivity.class);
				intent.putExtra("user_id", userId);
				startActivity(intent);
			}
		});
		// Every mode except recommendations wires the back button and hides OK. Only nickname mode
		// shows the search bar and attaches the text watcher.
		switch (mPageStatus) {
		case SEARCH_SINA:
			textViewBack = findViewById(R.id.btnBack);
			textViewBack.setOnClickListener(mOnClickListener);
			TextView textViewOK = (TextView) findViewById(R.id.btnOK);
			textViewOK.setVisibility(View.GONE);
			textViewTitle.setText(R.string.search_friend_sina);
			mSearchWeiboType = mPageStatus;
			break;
		case SEARCH_TENCENT:
			textViewBack = findViewById(R.id.btnBack);
			textViewBack.setOnClickListener(mOnClickListener);
			TextView textViewOK2 = (TextView) findViewById(R.id.btnOK);
			textViewOK2.setVisibility(View.GONE);
			textViewTitle.setText(R.string.search_friend_tengxun);
			mSearchWeiboType = mPageStatus;
			break;
		case SEARCH_TAGS:
			textViewBack = findViewById(R.id.btnBack);
			textViewBack.setOnClickListener(mOnClickListener);
			TextView textViewOK3 = (TextView) findViewById(R.id.btnOK);
			textViewOK3.setVisibility(View.GONE);
			// This mode needs the tags extra. Each Parcelable is cast to Tag and added to
			// mSearchTags, the same list the adapter was given.
			Parcelable[] tagArray = getIntent().getParcelableArrayExtra(TAGS);
			for (int i = 0; i < tagArray.length; i++) {
				mSearchTags.add((Tag) tagArray[i]);
			}
			textViewTitle.setText(R.string.search_friend_tag);
			break;
		case SEARCH_NICKNAME:
			textViewBack = findViewById(R.id.btnBack);
			textViewBack.setOnClickListener(mOnClickListener);
			TextView textViewOK4 = (TextView) findViewById(R.id.btnOK);
			textViewOK4.setVisibility(View.GONE);
			textViewTitle.setText(R.string.search_friend_nickname);
			View tagsSearchBar = findViewById(R.id.search_bar);
			tagsSearchBar.setVisibility(View.VISIBLE);

			View btnClearText = findViewById(R.id.btnClear);
			btnClearText.setOnClickListener(mOnClickListener);

			mBtnDoSearch = findViewById(R.id.btnSearch);
			mBtnDoSearch.setOnClickListener(mOnClickListener);
			mEditText.addTextChangedListener(this);
			break;
		// Recommendations hide the back button and turn OK into a next-step button. This case then
		// falls into default, which does nothing.
		case RECOMMENT_USER:
			View textViewBack4 = findViewById(R.id.btnBack);
			textViewBack4.setVisibility(View.INVISIBLE);
			TextView textViewOK5 = (TextView) findViewById(R.id.btnOK);
			textViewOK5.setText("下一步");
			textViewOK5.setOnClickListener(mOnClickListener);
			textViewTitle.setText(R.string.search_recommend_user);
		default:
			break;
		}
	}

	/**
	 * An empty result shows the hint view and hides the list; otherwise the adapter is given
	 * mResultUsers.
	 */
	private void displaySearchResult() {
		HelpUtil.hideSoftInput(this, mEditText);
		if (mResultUsers.size() <= 0) {
			mHint.setVisibility(View.VISIBLE);
			mSearchResultList.setVisibility(View.GONE);
		} else {
			mSearchResultAdapter.setUsers(mResultUsers);
			mSearchResultAdapter.notifyDataSetChanged();
			mHint.setVisibility(View.GONE);
			mSearchResultList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sends an empty tag id list together with MyApp.s_city, and the task fills mContainer. A
	 * fresh call clears both lists first, so the adapter shows nothing until the reply arrives.
	 */
	private void recommendFriends(boolean isFresh, int sourceSystem, String nickName) {
		if (!isFresh && !mHasMore) {
			mRefreshLayout.refreshComplete();
			mSearchResultList.onRefreshComplete();
		} else if (!mIsHttpRunning) {
			mIsHttpRunning = true;
			if (isFresh) {
				mPageInfo = new PageInfo(1, PAGE_SIZE);
				mResultUsers.clear();
				mSearchResultAdapter.notifyDataSetChanged();
				mContainer.clear();
			} else {
				mPageInfo = new PageInfo(mContainer.size() + 1, PAGE_SIZE);
			}
			TaskFactory taskFactory = TaskFactory.getInstance();
			ArrayList<Long> tagIds = new ArrayList<Long>();
			taskFactory.createGetUserByTagTask(tagIds, MyApp.s_city, mContainer, mITaskCallback);
			taskFactory.run();
			// Request 6 is not paged: one reply brings every user, so the list's end asks for no more.
			mHasMore = false;
			getString(R.string.search_friend_search);
		}
	}

	/**
	 * Runs the tags task when tags are given, the weibo task for a positive sourceSystem (1 Sina, 2
	 * Tencent), and the nickname task otherwise. When not a fresh load and
	 * mHasMore is false, no request is sent, but both refresh widgets are still completed so their
	 * spinners stop.
	 */
	private void searchFriends(boolean isFresh, int sourceSystem, String nickName, ArrayList<Tag> tags) {
		if (!isFresh && !mHasMore) {
			mRefreshLayout.refreshComplete();
			mSearchResultList.onRefreshComplete();
		} else if (!mIsHttpRunning) {
			// Each request gets a new list, so the task writes only this page into it and mHandler
			// appends just the new users.
			mContainer = new ArrayList<User>();
			mSearchResultList.setRefresh(true);
			if (isFresh) {
				mPageInfo = new PageInfo(1, PAGE_SIZE);
				mResultUsers.clear();
				mSearchResultAdapter.notifyDataSetChanged();
				mContainer.clear();
			} else {
				// The start position is one past the users already shown: after two full pages of
				// 10, this gives PageInfo(21, 10), and a fresh load gives PageInfo(1, 10).
				mPageInfo = new PageInfo(mResultUsers.size() + 1, PAGE_SIZE);
			}
			mIsHttpRunning = true;
			TaskFactory taskFactory = TaskFactory.getInstance();
			// Stored so that later refresh and load-more calls in nickname mode repeat the same
			// query.
			mSearchNickname = nickName;
			if (tags != null) {
				taskFactory.createFindFriendByTagsTask(mPageInfo, tags, mContainer, mITaskCallback);
			} else if (sourceSystem > 0) {
				taskFactory.createFindFriendFromWeiboTask(mPageInfo, sourceSystem, mContainer, mITaskCallback);
			} else {
				taskFactory.createFindFriendByNickTask(mPageInfo, nickName, mContainer, mITaskCallback);
			}
			taskFactory.run();
			getString(R.string.search_friend_search);
		}
	}

	/**
	 * Requests the opposite of the user's current follow state. The call is ignored while any
	 * other request is pending.
	 */
	private void dowithFollowStatus(User user) {
		if (!mIsHttpRunning) {
			mIsHttpRunning = true;
			mUser = user;
			TaskFactory taskFactory = TaskFactory.getInstance();
			taskFactory.createFollowTask(user.getId(), !user.isFollow(), mFollowCallback);
			taskFactory.run();
			getString(R.string.search_friend_follows);
		}
	}

	/**
	 * Enables the search button only when the trimmed text is not empty, so a field of three
	 * spaces leaves it disabled, and swaps the background to match. The watcher that calls this is
	 * only registered in nickname mode, where mBtnDoSearch is set.
	 */
	private void checkIsEnabled() {
		if (mEditText != null) {
			String etSearch = mEditText.getText().toString();
			if (etSearch.trim().length() <= 0) {
				mBtnDoSearch.setEnabled(false);
				mBtnDoSearch.setBackgroundDrawable(getResources().getDrawable(R.drawable.search_e));
				return;
			}
		}
		mBtnDoSearch.setEnabled(true);
		mBtnDoSearch.setBackgroundDrawable(getResources().getDrawable(R.drawable.search_btn));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		checkIsEnabled();
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

}
