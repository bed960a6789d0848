/*
 * Shows one user's medals in two paged lists, "brought" and "not brought", and lets the user claim
 * a medal. A radio button picks which of two adapters feeds the shared list view. Each load runs a
 * TaskFactory task that fills a container list with one page. The task callback posts the Response
 * to mHandler, which clears the running flag, appends the page to the displayed list and reads the
 * server total. Tapping a medal opens DetailMedalActivity; a RESULT_OK there triggers a claim
 * request, and on success the medal moves from the not-brought list to the brought list.
 */
package com.jalvotra.expenser;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.adapter.MedalAdapter;
import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.Medal;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.util.NetBlockProgress;
import com.jalvotra.expenser.widget.AutoRefreshListView;
import com.jalvotra.expenser.widget.MedalDialog;
import com.jalvotra.expenser.widget.PullToRefreshLinearLayout;
import com.jalvotra.expenser.widget.ResultMedalToast;

import java.util.ArrayList;

public class MedalActivity extends BaseActivity {

	/**
	 * Message codes that the task callbacks post to mHandler, one per kind of request.
	 */
	private static final int HTTP_GET_BROUGHT = 1;
	private static final int HTTP_GET_NOTBROUGHT = 2;
	private static final int HTTP_GET_MEDAL = 3;

	/**
	 * Intent extra keys: whose medals to show (0 if absent) and whether the screen was opened from
	 * a zone page.
	 */
	public static final String USER_ID = "userId";
	public static final String ISFROMZONE = "isFromZone";

	private RadioButton mBroughtButton;
	private RadioButton mNotBroughtButton;
	private PullToRefreshLinearLayout mRefreshLayout;
	private AutoRefreshListView mListView;
	private MedalAdapter mBroughtAdapter;
	private MedalAdapter mNotBroughtAdapter;

	/**
	 * Each container receives only the page returned by the latest request, while the matching
	 * list holds everything the adapter shows and grows page by page.
	 */
	private ArrayList<Medal> mBroughtContainer = new ArrayList<Medal>();
	private ArrayList<Medal> mBroughtList = new ArrayList<Medal>();

	private ArrayList<Medal> mNotBroughtContainer = new ArrayList<Medal>();
	private ArrayList<Medal> mNotBroughtList = new ArrayList<Medal>();

	/**
	 * Page requested by the latest load; the handler reads the server's total size from it after
	 * the response.
	 */
	private PageInfo mBroughtPageInfo;
	private PageInfo mNotBroughtPageInfo;

	/**
	 * Server totals; loading more stops once the displayed list size reaches them.
	 */
	private int mBroughtTotalSize;
	private int mNotBroughtTotalSize;

	private static final int PAGE_SIZE = 20;
	/**
	 * The running flags drop repeated requests and are cleared only in mHandler; mIsfresh is
	 * shared by both tabs and tells the handler to clear the displayed list before appending.
	 */
	private boolean mHttpBroughtTaskRunning;
	private boolean mHttpNotBroughtTaskRunning;
	private boolean mIsfresh;

	private View mNew;
	/**
	 * Medal the user last tapped; getMedalTask claims it and mHandler moves it between the lists.
	 */
	private Medal mMedal;
	private boolean mHttpGetTaskRunning;

	private long mUserId;

	private boolean mIsFromZone;
	private MedalDialog mDetialDialog;
	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medal);
		initView();
	}

	private void initView() {

		mUserId = this.getIntent().getLongExtra(USER_ID, 0);
		mIsFromZone = this.getIntent().getBooleanExtra(ISFROMZONE, false);

		TextView title = (TextView) findViewById(R.id.title);
		View view = findViewById(R.id.btnBack);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		View btnOk = findViewById(R.id.btnOK);
		btnOk.setVisibility(View.GONE);

		mNew = findViewById(R.id.iv_medal_new);

		mBroughtButton = (RadioButton) findViewById(R.id.RadioButton_Brought);
		mBroughtButton.setOnClickListener(mOnClickListener);

		mNotBroughtButton = (RadioButton) findViewById(R.id.RadioButton_NotBrought);
		mNotBroughtButton.setOnClickListener(mOnClickListener);

		mRefreshLayout = (PullToRefreshLinearLayout) findViewById(R.id.Refresh_Medal);
		mRefreshLayout.setOnRefreshingListener(mOnRefreshingFansListener);

		mListView = (AutoRefreshListView) findViewById(R.id.AutoRefreshListView_Medal);
		mListView.setOnRefreshListener(mOnRefreshListener);

		// Both adapters share one list view, and initBroughtList or initNotBroughtList attaches
		// whichever tab is checked.
		mBroughtAdapter = new MedalAdapter(this, mBroughtList, mListView);
		mBroughtAdapter.setOnClickMedalListener(mOnClickMedalListener);

		mNotBroughtAdapter = new MedalAdapter(this, mNotBroughtList, mListView);
		mNotBroughtAdapter.setOnClickMedalListener(mOnClickMedalListener);

		// The brought list is always loaded; the not-brought list is loaded only when viewing your
		// own medals.
		loadBrought(true);

		// Viewing another account's medals from a zone page hides the head layout and uses a
		// different title.
		if (mIsFromZone && mUserId != Frame.getInstance().getAccountId()) {

			View mHead=findViewById(R.id.head_layout);
			
			mHead.setVisibility(View.GONE);
			title.setText(R.string.hisMedalTitle);
		} else {

			title.setText(R.string.home_menu_medal);
			loadNotBrought(true);
		}
	}

	/**
	 * Called after every data change to redraw the checked tab and refresh the "new" marker.
	 */
	private void intiList() {
		
		if (mBroughtButton.isChecked()) {

			initBroughtList();
		} else {

			initNotBroughtList();
		}
		initNew();
	}

	/**
	 * An empty list swaps the refresh layout for the hint layout instead of attaching an empty
	 * adapter.
	 */
	private void initBroughtList() {
		
		if (mBroughtList.size() <= 0) {
			
			initHintLayout(true);
		} else {
			
			mRefreshLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.Layout_Hint).setVisibility(View.GONE);
			mListView.setAdapter(mBroughtAdapter);
		}
	}

	private void initNotBroughtList() {

		if (mNotBroughtList.size() <= 0) {

			initHintLayout(false);
		} else {
			
			mRefreshLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.Layout_Hint).setVisibility(View.GONE);
			mListView.setAdapter(mNotBroughtAdapter);
		}
	}

	private void initNew() {
		
		boolean isnew = false;
		// only the first not-brought medal decides the "new" mark
		if (mNotBroughtList.size() > 0) {

			Medal medal = mNotBroughtList.get(0);
			if (medal.getisNew() == 1) {

				isnew = true;
			} else {

				isnew = false;
			}
		}
		if (isnew) {
			
			mNew.setVisibility(View.VISIBLE);
		} else {
			
			mNew.setVisibility(View.GONE);
		}
	}

	/**
	 * A refresh requests start index 1; loading more starts after what is already shown, so with
	 * 40 medals shown it requests start 41 with PAGE_SIZE 20. Loading more with no earlier page,
	 * or with every medal already shown, only ends the list's refresh indicator.
	 */
	private void loadBrought(boolean isfresh) {

		if (!isfresh && (mBroughtPageInfo == null || (mBroughtList.size() >= mBroughtTotalSize))) {

			mListView.onRefreshComplete();
			return;
		} else {

			// A call made while a request is running returns without ending the refresh indicator;
			// the pending response ends it.
			if (mHttpBroughtTaskRunning) {

				return;
			}

			mHttpBroughtTaskRunning = true;

			if (isfresh) {

				mBroughtList.clear();
				mBroughtContainer.clear();
				mBroughtPageInfo = new PageInfo(1, PAGE_SIZE);
			} else {

				mBroughtPageInfo = new PageInfo(mBroughtList.size() + 1, PAGE_SIZE);
				mBroughtContainer.clear();
			}

			TaskFactory factory = TaskFactory.getInstance();

			// The argument 1 asks for brought medals; loadNotBrought passes 2 instead.
			factory.creatMedalListTask(mBroughtPageInfo, mUserId, 1, mBroughtContainer, new ITaskCallback() {

				@Override
				public void onStart(Task task) {

				}

				@Override
				public boolean onFinish(Task task, Response res) {

					// The flag and the list are only touched after the message reaches the handler.
					mHandler.sendMessage(mHandler.obtainMessage(HTTP_GET_BROUGHT, res));
					return false;
				}
			});

			factory.run();

			// The blocking progress is shown only for another account's medals, and the
			// HTTP_GET_BROUGHT case dismisses it only when mIsFromZone is set.
			if (mIsFromZone && mUserId != Frame.getInstance().getAccountId()) {

				final String title = getString(R.string.load_medal_info_title);
				final String message = getString(R.string.load_medal_info_message);
				NetBlockProgress.show(MedalActivity.this, title, message);
			}
		}
	}

	/**
	 * Works like loadBrought, except that it always shows the blocking progress, which the
	 * HTTP_GET_NOTBROUGHT case always dismisses.
	 */
	private void loadNotBrought(boolean isfresh) {

		if (!isfresh && (mNotBroughtPageInfo == null || (mNotBroughtList.size() >= mNotBroughtTotalSize))) {

			mListView.onRefreshComplete();
			return;
		} else {

			if (mHttpNotBroughtTaskRunning) {

				return;
			}

			mHttpNotBroughtTaskRunning = true;

			if (isfresh) {

				mNotBroughtList.clear();
				mNotBroughtContainer.clear();
				mNotBroughtPageInfo = new PageInfo(1, PAGE_SIZE);
			} else {

				mNotBroughtPageInfo = new PageInfo(mNotBroughtList.size() + 1, PAGE_SIZE);
				mNotBroughtContainer.clear();
			}

			TaskFactory factory = TaskFactory.getInstance();

			factory.creatMedalListTask(mNotBroughtPageInfo, mUserId, 2, 
					mNotBroughtContainer, new ITaskCallback() {

				@Override
				public void onStart(Task task) {
				}

				@Override
				public boolean onFinish(Task task, Response res) {

					mHandler.sendMessage(mHandler.obtainMessage(HTTP_GET_NOTBROUGHT, 
							res));
					return false;
				}
			});

			factory.run();

			final String title = getString(R.string.load_medal_info_title);
			final String message = getString(R.string.load_medal_info_message);
			NetBlockProgress.show(MedalActivity.this, title, message);
		}
	}

	/**
	 * mIsfresh changes only when the checked tab has no request running, so a pending response
	 * keeps the mode it was started with. For example, a pull-to-refresh during a load-more leaves
	 * mIsfresh false, and the load call itself returns early.
	 */
	private void loadDatas(boolean isFreash) {

		if (mBroughtButton.isChecked() ? !mHttpBroughtTaskRunning : !mHttpNotBroughtTaskRunning) {

			mIsfresh = isFreash;
		}

		if (mBroughtButton.isChecked()) {

			loadBrought(isFreash);
		} else {

			loadNotBrought(isFreash);
		}
	}

	/**
	 * Pulling the layout down reloads the checked tab from its first page.
	 */
	private PullToRefreshLinearLayout.OnRefreshingListener mOnRefreshingFansListener = new PullToRefreshLinearLayout.OnRefreshingListener() {

		@Override
		public void onRefreshing() {

			loadDatas(true);
		}
	};

	/**
	 * The list's own refresh callback loads the next page of the checked tab.
	 */
	private AutoRefreshListView.OnRefreshListener mOnRefreshListener = new AutoRefreshListView.OnRefreshListener() {

		@Override
		public void notifyRefresh() {

			loadDatas(false);
		}
	};

	/**
	 * Created as the activity is built, so messages are handled on the main thread; this is where
	 * every list, flag and total changes after a request.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case HTTP_GET_BROUGHT: {

				Response res = (Response) msg.obj;
				mHttpBroughtTaskRunning = false;

				if (mIsFromZone) {

					NetBlockProgress.dismiss();
				}

				// On failure only the server note is shown and the lists stay unchanged, but the
				// total is still read and both refresh indicators end.
				if (res.isSucceeded()) {

					if (mIsfresh) {

						mBroughtList.clear();
					}
					
					// Appends every container entry, which holds only the newest page.
					for (int i = 0; i < mBroughtContainer.size(); i++) {

						Medal medal = mBroughtContainer.get(i);

						mBroughtList.add(medal);
					}

					mBroughtAdapter.notifyDataSetChanged();
					intiList();
				} else {

					Toast.makeText(MedalActivity.this, res.note, Toast.LENGTH_SHORT).show();
				}

				// Read from the page info passed to the task; loadBrought compares the list size
				// with this value.
				mBroughtTotalSize = mBroughtPageInfo.getTotalSize();
				mRefreshLayout.refreshComplete();
				mListView.onRefreshComplete();
			}
				break;
			case HTTP_GET_NOTBROUGHT: {

				Response res = (Response) msg.obj;
				mHttpNotBroughtTaskRunning = false;

				NetBlockProgress.dismiss();

				if (res.isSucceeded()) {
					
					if (mIsfresh) {

						mNotBroughtList.clear();
					} 
					
					for (int i = 0; i < mNotBroughtContainer.size(); i++) {

						Medal medal = mNotBroughtContainer.get(i);
						mNotBroughtList.add(medal);
					}

					mNotBroughtAdapter.notifyDataSetChanged();
					intiList();
				} else {

					Toast.makeText(MedalActivity.this, res.note, Toast.LENGTH_SHORT).show();
				}
				
				mNotBroughtTotalSize = mNotBroughtPageInfo.getTotalSize();
				mRefreshLayout.refreshComplete();
				mListView.onRefreshComplete();
			}
				break;
			case HTTP_GET_MEDAL: {

				Response res = (Response) msg.obj;

				// Like the list requests' flags, this flag is cleared on the handler's thread.
				mHttpGetTaskRunning = false;

				if (res.isSucceeded()) {

					mToast = new ResultMedalToast(MedalActivity.this, true);

					// A successful claim removes the medal from the not-brought list and lowers
					// that total, and marks it with type 1 and flag 0. It is added to the brought
					// list, and that total raised, only if no brought medal has the same id.
					mNotBroughtList.remove(mMedal);
					mNotBroughtTotalSize = mNotBroughtTotalSize - 1;

					mMedal.setType(1);
					mMedal.setFlag(0);
					boolean mhasMedal = false;
					for (int i = 0; i < mBroughtList.size(); i++) {

						Medal medal = mBroughtList.get(i);

						if (medal.getId() == mMedal.getId()) {

							mhasMedal = true;
							break;
						}
					}

					if (!mhasMedal) {

						mBroughtList.add(mMedal);
						mBroughtTotalSize = mBroughtTotalSize + 1;
					}

					intiList();
					mToast.show();
				} else {

					mToast = new ResultMedalToast(MedalActivity.this, false);
					mToast.show();
				}

			}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Cancels any earlier claim-result toast, remembers the tapped medal and opens its detail
	 * screen with request code 2.
	 */
	private MedalAdapter.OnClickMedalListener mOnClickMedalListener = new MedalAdapter.OnClickMedalListener() {

		@Override
		public void onClickMedal(Medal medal) {

			if (mToast != null) {

				mToast.cancel();
			}

			mMedal = medal;
			Intent intent = new Intent(MedalActivity.this, DetailMedalActivity.class);
			intent.putExtra("medal", mMedal);
			startActivityForResult(intent, 2);
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.RadioButton_Brought: {

				initBroughtList();
			}
				break;
			case R.id.RadioButton_NotBrought: {

				// Opening the not-brought tab hides the "new" marker until intiList computes it
				// again.
				mNew.setVisibility(View.GONE);
				initNotBroughtList();
			}
				break;
			case R.id.bt_getMedal: {

				mDetialDialog.dismiss();

				getMedalTask();
			}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Empties the hint container and inflates the hint layout into it again on every call, so the
	 * hints never pile up. The not-brought tab replaces the layout's default image.
	 */
	private void initHintLayout(boolean isBrought) {

		mRefreshLayout.setVisibility(View.GONE);

		LinearLayout ly = (LinearLayout) findViewById(R.id.Layout_Hint);
		ly.removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.activity_medal_hint, ly);
		ly.setVisibility(View.VISIBLE);

		if (!isBrought) {

			ImageView iv = (ImageView) ly.findViewById(R.id.iv_hintimg);
			iv.setImageDrawable(this.getResources().getDrawable(R.drawable.hint_not_brought));
		}
	}

	/**
	 * Claims with the logged-in account id, not mUserId, so the claim always goes to the current
	 * user.
	 */
	private void getMedalTask() {

		long userId = Frame.getInstance().getAccountId();

		// Nothing happens without a logged-in account, without a selected medal or while a claim
		// request is still running.
		if (userId <= 0 || mHttpGetTaskRunning || mMedal == null) {

			return;
		}
		
		mHttpGetTaskRunning = true;
		TaskFactory factory = TaskFactory.getInstance();
		factory.creatGetMedalTask(mMedal.getId(), userId, new ITaskCallback() {

			@Override
			public void onStart(Task task) {

			}

			@Override
			public boolean onFinish(Task task, Response res) {

				mHandler.sendMessage(mHandler.obtainMessage(HTTP_GET_MEDAL, res));
				return true;
			}
		});

		factory.run();
	}

	/**
	 * Request code 2 matches the one onClickMedalListener uses, so confirming on the detail screen
	 * claims mMedal.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case 2: {

				getMedalTask();
			}
				break;
			default:
				break;
			}
		}
	}
}
