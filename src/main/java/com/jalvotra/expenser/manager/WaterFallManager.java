/*
 * Drives a paged feed of sharings shown in a waterfall view, plus a search panel that hands off to
 * a result screen. Pull-to-refresh and the view's own load requests both go through loadData,
 * which builds a page request, adds a location condition when a distance is set, and runs a task
 * through the shared TaskFactory. The task fills mDownloadContainer and reports to mCallback,
 * which merges the batch into mSharings and posts UI work through mHandler. Search input lives in
 * mSelectedTags and the edit text, and checkIsEnabled keeps the search button's state in step with
 * both.
 */
package com.jalvotra.expenser.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalvotra.expenser.MyApp;
import com.jalvotra.expenser.R;
import com.jalvotra.expenser.SearchSharingResultActivity;
import com.jalvotra.expenser.SharingDetailActivity;
import com.jalvotra.expenser.adapter.SearchByTagsAdapter;
import com.jalvotra.expenser.data.TagData;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.data.SiteCondition;
import com.jalvotra.expenser.frame.data.Tag;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.util.HelpUtil;
import com.jalvotra.expenser.util.NetBlockProgress;
import com.jalvotra.expenser.widget.WaterfallRefreshLayout;
import com.jalvotra.expenser.widget.WaterfallView;

import java.util.ArrayList;

public class WaterFallManager implements WaterfallView.IWaterfallHandler, TextWatcher {

	/**
	 * Items requested per page; used for both a reload's first page and each later page.
	 */
	private static final int PAGE_SIZE = 20;

	/**
	 * Buffer the running task fills; download replaces it with a new list each time, so the
	 * callback reads the batch of the request it started.
	 */
	private ArrayList<Sharing> mDownloadContainer = new ArrayList<Sharing>();
	/**
	 * Every sharing loaded so far, in display order; indexes from onClickItem and from the detail
	 * screen's result point into this list.
	 */
	private ArrayList<Sharing> mSharings = new ArrayList<Sharing>();
	/**
	 * Paging info of the latest request; hasMoreData reads its total size, so it is null until the
	 * first download.
	 */
	private PageInfo mPageInfo;
	/**
	 * True while the pending request is a reload from page one; the callback uses it to decide
	 * whether to clear mSharings.
	 */
	private boolean mIsFresh;
	private boolean mIsTaskRunning;
	
	/**
	 * Sentinel distance meaning no location filter: while mDistance holds it, loadData passes a
	 * null SiteCondition.
	 */
	final static private int HOT = -2;
	private static final int RELOAD_COMPLETE = 1;
	private static final int LOAD_FAIL = 2;
	private static final int UPDATE_LOCATION_FAIL = 3;
	private Activity mActivity;
	private int mDistance = HOT;
	private View mContentView;

	private ArrayList<Tag> mSelectedTags = new ArrayList<Tag>();
	private View mBtnCreat;
	private View mBtnGotoTop;
	private RadioButton mRadioButtonSearch;
	private RelativeLayout mWaterfallLayout;
	private LinearLayout mSearchLayout;
	
	private View mSearchMenu;
	private View mSearchByTags;
	private View mSearchByKeyWords;
	private View mBtnClear;
	private View mBtnDoSearch;
	private EditText mEditText;
	
	private WaterfallRefreshLayout mRefreshLayout;
	private WaterfallView mWaterfallView;

	public WaterFallManager(Activity activity) {
		mActivity = activity;
		initViews();
	}

	private void initViews() {
		mBtnCreat = mActivity.findViewById(R.id.Button_Create_Sharing);
		// Going to top hands the view the whole list as a reload, and only when no scroll is in
		// progress.
		if (mBtnGotoTop != null) mBtnGotoTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mWaterfallView != null
						&& (!mWaterfallView.getIsScrollingPerformed())) {
					mBtnGotoTop.setVisibility(View.GONE);
					mWaterfallView.onRefresh(mSharings, true, null);
				}
			}
		});
		
		mWaterfallLayout = (RelativeLayout) mActivity.findViewById(R.id.RelativeLayout_Waterfall);
		mRefreshLayout = (WaterfallRefreshLayout) mActivity.findViewById(R.id.Refresh_Waterfall);
		mRefreshLayout.setOnRefreshingListener(mOnRefreshingListener);
		mRefreshLayout.setOnScrollListener(mOnScrollListener);
		
		mWaterfallView = (WaterfallView) mActivity.findViewById(R.id.waterfall);
		mWaterfallView.setWaterfallHandler(this);
	}
	
	/**
	 * Pull-to-refresh always reloads from page one, never appends.
	 */
	private WaterfallRefreshLayout.OnRefreshingListener mOnRefreshingListener = new WaterfallRefreshLayout.OnRefreshingListener() {
		@Override
		public void onRefreshing() {
			loadData(true);
		}
	};
	
	private WaterfallRefreshLayout.OnScrollListener mOnScrollListener = new WaterfallRefreshLayout.OnScrollListener() {
		@Override
		public void onScrollTop() {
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

	/**
	 * Runs when the fetch task ends, on success or failure; returns true in both cases.
	 */
	private ITaskCallback mCallback = new ITaskCallback() {
		@Override
		public void onStart(Task task) {
		}

		@Override
		public boolean onFinish(Task task, Response res) {
			NetBlockProgress.dismiss();
			
			// Cleared first so isTaskRunning reports idle even on failure.
			mIsTaskRunning = false;

			if (mIsFresh) {
				// mSharings is cleared only on success, so a failed refresh keeps the old items,
				// while RELOAD_COMPLETE is still sent to stop the refresh indicator.
				if (res.isSucceeded()) {
					mSharings.clear();
				}
				mHandler.sendEmptyMessage(RELOAD_COMPLETE);
			} 

			if (res.isSucceeded()) {
				// After a successful reload, this leaves mSharings equal to the new first page;
				// otherwise it appends the next page.
				for (Sharing item : mDownloadContainer) {
					mSharings.add(item);
				}
				
				// The view gets only the new batch, with the reload flag telling it whether to
				// replace or append.
				mWaterfallView.onRefresh(mDownloadContainer, mIsFresh, null);
				return true;
			}

			// On failure the view gets an empty batch with the flag false, and the task's note is
			// shown as a toast through the handler.
			mDownloadContainer.clear();
			Message msg = new Message();
			msg.what = LOAD_FAIL;
			msg.obj = res.note;
			mHandler.sendMessage(msg);

			mWaterfallView.onRefresh(mDownloadContainer, false, null);
			
			return true;
		}
	};

	/**
	 * Created with the no-argument Handler constructor, so its messages run on the looper of the
	 * thread that builds this manager.
	 */
	private Handler mHandler = new Handler() {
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
				
			// Empties both lists and the view, then tells the user no location is available.
			case UPDATE_LOCATION_FAIL:
				mDownloadContainer.clear();
				mSharings.clear();
				mWaterfallView.onRefresh(mDownloadContainer, mIsFresh, null);
				Toast.makeText(mActivity, R.string.no_location, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Resets both search inputs and shows the create button again.
	 */
	private void clearSearch(){
		HelpUtil.hideSoftInput(mActivity, mEditText);
		mSelectedTags.clear();
		if (null!=mEditText) {
			mEditText.setText("");
		}
		mBtnCreat.setVisibility(View.VISIBLE);
	}
	
	private void initLayout(boolean isSearchLayout) {
		mSearchLayout.setVisibility(View.GONE);
		mWaterfallLayout.setVisibility(View.VISIBLE);
		mSearchMenu.setVisibility(isSearchLayout ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Switches from the feed to the empty search panel and re-registers the clear and search
	 * button listeners on every click before rechecking the search button.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			
			mSearchLayout.setVisibility(View.VISIBLE);
			mWaterfallLayout.setVisibility(View.GONE);
			mSearchLayout.removeAllViews();
			mSearchMenu.setVisibility(View.GONE);
			
			// 清理
			if (null!=mBtnClear) {
				mBtnClear.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mEditText!=null) {
							mEditText.setText("");
						}
					}
				});
			}
			
			// 搜索
			if (null!=mBtnDoSearch) {
				mBtnDoSearch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doSearch();
					}
				});
			}
			
			checkIsEnabled();
		}
	};
	
	/**
	 * Keeps mSelectedTags in step with the tag list's checkboxes; a deselect removes the first
	 * matching entry.
	 */
	SearchByTagsAdapter.OnChooseTagListener mOnChooseTagListener = new SearchByTagsAdapter.OnChooseTagListener(){
		
		@Override
		public void onChooseTag(boolean isChoose, Tag tag) {
			if (isChoose) {
				mSelectedTags.add(tag);
			} else {
				mSelectedTags.remove(tag);
			}
			
			checkIsEnabled();
		}
	};

	/**
	 * Two modes: with no edit text, search needs at least one selected tag; with one, it needs
	 * non-blank text. For example, text "  " trims to length 0, so the button is disabled.
	 */
	private void checkIsEnabled() {
		if (mEditText == null) {
			if (!(mSelectedTags.size() > 0)) {
				mBtnDoSearch.setEnabled(false);
				mBtnDoSearch.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.btn_search_bytag_e));
				return;
			}
		} else {
			String text = mEditText.getText().toString();
			if (text.trim().length()<=0) {
				mBtnDoSearch.setEnabled(false);
				mBtnDoSearch.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.btn_search_bytag_e));
				return;
			}
		}
		
		mBtnDoSearch.setEnabled(true);
		mBtnDoSearch.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.btn_search_bytag));
	}
	
	/**
	 * Fills the tag list from SearchSharingResultActivity's tag set and routes each check change
	 * to mOnChooseTagListener.
	 */
	private void intTags(){
		ListView listViewTags = (ListView) mActivity.findViewById(R.id.ListView_Tags);
		SearchByTagsAdapter mTagsAdapter = new SearchByTagsAdapter(mActivity);
		ArrayList<TagData> tags = SearchSharingResultActivity.getTags();
		mTagsAdapter.setOnChooseTagListener(mOnChooseTagListener);
		mTagsAdapter.setTags(tags);
		listViewTags.setAdapter(mTagsAdapter);
	}

	/**
	 * Tag search sends result_type 2 with the tags as an array; keyword search sends result_type 1
	 * with the trimmed text.
	 */
	private void doSearch() {
		HelpUtil.hideSoftInput(mActivity, mEditText);
		
		Intent intent = new Intent(mActivity, SearchSharingResultActivity.class);
		if (mEditText == null) {
			Tag[] arrayTags = new Tag[mSelectedTags.size()];
			mSelectedTags.toArray(arrayTags);
			intent.putExtra("result_type", 2);
			intent.putExtra("tags", arrayTags);
		} else {
			intent.putExtra("result_type", 1);
			intent.putExtra("key_words", mEditText.getText().toString().trim());
		}
		
		mActivity.startActivity(intent);
	}
	
	public boolean isTaskRunning() {
		return mIsTaskRunning;
	}

	@Override
	public boolean hasMoreData() {
		// Compares the server total from the last request with how many items the view holds.
		return mPageInfo.getTotalSize() > mWaterfallView.getDataSize();
	}

	@Override
	public void loadData(boolean isReload) {
		// A reload always runs; a page load runs only while hasMoreData is true.
		if (isReload || hasMoreData()) {
			if (isReload && mBtnGotoTop != null) {
				mBtnGotoTop.setVisibility(View.GONE);
			}
			
			mIsTaskRunning = true;
			SiteCondition sc = null;
			if (mDistance != HOT) {
				// Coordinates are scaled by 1E6 and truncated to long, so 31.2304 becomes
				// 31230400.
				sc = new SiteCondition((long) (MyApp.s_lat * 1E6),
						(long) (MyApp.s_lon * 1E6), mDistance);
			}
			download(isReload, sc);
		}
	}

	private void download(boolean isReload, SiteCondition sc) {
		TaskFactory taskFactory = TaskFactory.getInstance();
		// The blocking progress dialog appears only for reloads and only when the factory is idle.
		if (!taskFactory.isRunning() && isReload) {
			NetBlockProgress.show(mActivity, mActivity.getResources().getString(R.string.app_name), mActivity.getResources().getString(R.string.loading));
		}
		
		mDownloadContainer = new ArrayList<Sharing>();
		mIsFresh = isReload;
		if (isReload) {
			mPageInfo = new PageInfo(1, PAGE_SIZE);
		} else {
			// The page index is the item count plus one, so with 20 items shown it requests index
			// 21.
			int nPageIndex = mWaterfallView.getDataSize() + 1;
			mPageInfo = new PageInfo(nPageIndex, PAGE_SIZE);
		}
		taskFactory.createGetHotTask(mPageInfo, sc, mDownloadContainer,
				mCallback);
		taskFactory.run();
	}

	@Override
	public void onClickItem(int nSelectIdx) {
		// Ignores indexes outside mSharings, such as a header or an index from a stale list.
		if (nSelectIdx < 0 || nSelectIdx >= mSharings.size()) {
			return;
		}
		
		Intent i = new Intent(mActivity, SharingDetailActivity.class);
		i.putExtra("sharing", mSharings.get(nSelectIdx));
		i.putExtra("extra_position", nSelectIdx);
		// Request code 2 is matched in onActivityResult to apply the detail screen's changes.
		mActivity.startActivityForResult(i, 2);
	}

	@Override
	public void onClickHeardItem(int nSelectIdx) {
	}

	@Override
	public void onScrollAt(int nPos) {
	}
	
	public void onPause() {
		mWaterfallView.onPause();
	}
	
	public void onResume() {
		// The feed view resumes only when the search tab is absent or not checked.
		if (mRadioButtonSearch == null || !mRadioButtonSearch.isChecked()) {
			mWaterfallView.onResume();
		}
	}

	public View getContentView() {
		return mContentView;
	}

	public void setmContentView(View contentView) {
		this.mContentView = contentView;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 2:
				// A missing position defaults to 0 and is then bounds-checked against mSharings.
				int position = data.getIntExtra("extra_position", 0);
				if (position >= 0 && position < mSharings.size()) {
					Sharing sharing = data.getParcelableExtra("sharing");
					// A deleted sharing is removed from both the list and the view at the same
					// position; otherwise only mSharings gets the edited copy.
					if (sharing.isDelete()) {
						mSharings.remove(position);
						mWaterfallView.onRemoveAt(position);
					} else {
						mSharings.set(position, sharing);
					}
				}
				break;
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each keystroke rechecks whether the search button should be enabled.
		checkIsEnabled();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

}
