/*
 * Runs the home screen: a left menu panel, a right friend-search panel (built only when an account
 * is logged in) and a full-width center panel inside a SlidingDoorLayout, which slides to uncover
 * one side or the other. onCreate does one of three things: it returns a launcher shortcut, it
 * sends the user to CompleteInfoActivity, or it initializes the app and calls initViews. initViews
 * rebuilds the whole hierarchy, and onResume calls it again whenever the login state differs from
 * the one recorded in sIsLoginWhenInit. selectHomeMyExperser and selectWaterFall swap the center
 * content, and each swap creates a new manager for the new views. A photo from the camera or
 * gallery is passed on to CreateSharing, and results are forwarded to mExperserManager unless the
 * waterfall or topic view is selected.
 */
package com.jalvotra.expenser;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.UserProfile;
import com.jalvotra.expenser.frame.data.UserStatistics;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.manager.HomeMenuManager;
import com.jalvotra.expenser.manager.HomeTopicListManager;
import com.jalvotra.expenser.manager.HomeWaterFallManager;
import com.jalvotra.expenser.manager.MyExpenserManager;
import com.jalvotra.expenser.manager.SearchFriendManager;
import com.jalvotra.expenser.util.AudioTool;
import com.jalvotra.expenser.widget.SlidingDoorLayout;
import com.umeng.analytics.MobclickAgent;

public class HomeActivity extends BaseCameraActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Started with ACTION_CREATE_SHORTCUT, the activity only hands a shortcut back to its
		// caller and finishes without building any views.
		if (isLaunchShortcut()) {
			createShortcut(this.getClass().getName(), R.string.app_name,
					R.drawable.ic_launcher);
		} else {
			// A positive CompleteInfoStep value sends the user to finish their profile first; on
			// this path initViews is not called, so mCenter and the managers stay null.
			if (UserProfile.getConfig("CompleteInfoStep", 0L) > 0L) {
				Intent i = new Intent(this, CompleteInfoActivity.class);
				startActivityForResult(i, REQUEST_CODE_LOGIN);
			} else {
				DownloadManager.checkUpdate(this, false);
				MyApp.s_bIsInit = false;
				MyApp.Init(this);
				// Records the login state this build was made for, so onResume can tell that
				// another activity logged the user in or out.
				sIsLoginWhenInit = isLogin();
				initViews();
				super.enableGPSMyLocation();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The views are rebuilt only when the state changed; a plain resume keeps the current
		// panels and their managers.
		if (this.sIsLoginWhenInit != this.isLogin()) {
			this.sIsLoginWhenInit = this.isLogin();
			initViews();
		}
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		MyApp.exit();
		super.onDestroy();
	}

	/**
	 * Rebuilds the whole screen from the layout, so it can be called again after login or logout.
	 * Children are added in the order menu, friend panel, then center, so the center is drawn over
	 * both side panels until it slides away.
	 */
	public void initViews() {
		this.setContentView(R.layout.activity_home);
		RelativeLayout relativeLayoutHome = (RelativeLayout) this
				.findViewById(R.id.RelativeLayout_Home);
		// Clears whatever the freshly set layout declares inside the container, leaving it empty
		// before the panels are added by hand.
		relativeLayoutHome.removeAllViews();
		mInflater = (LayoutInflater) HomeActivity.this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		Display display = getWindowManager().getDefaultDisplay();
		// Each side panel is 87.5% of the screen width; on a 480px screen that is 420px.
		int width = (int) (display.getWidth() * 0.875f);
		View view = mInflater.inflate(R.layout.panel_home_menu, null);
		relativeLayoutHome.addView(view);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				width, RelativeLayout.LayoutParams.FILL_PARENT);
		view.setLayoutParams(params);
		this.mHomeMenuManager = new HomeMenuManager(this);
		if (this.isLogin()) {
			view = mInflater.inflate(R.layout.panel_home_search_friend, null);
			relativeLayoutHome.addView(view);
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					width, RelativeLayout.LayoutParams.FILL_PARENT);
			// Pushes the friend panel against the right edge: 480 - 420 = 60px left margin, so it
			// covers the same 420px from the other side.
			params1.leftMargin = display.getWidth() - width;
			view.setLayoutParams(params1);
			this.mSearchFriendManager = new SearchFriendManager(this);
		}
		this.mCenter = new SlidingDoorLayout(this);
		this.mCenter.setScreenWidth(display.getWidth());
		this.mCenter.setOnStatusListener(mOnStatusListener);
		view = mInflater.inflate(R.layout.panel_home_center, null);
		params = new RelativeLayout.LayoutParams(display.getWidth(),
				RelativeLayout.LayoutParams.FILL_PARENT);
		view.setLayoutParams(params);
		this.mCenter.addView(view);
		relativeLayoutHome.addView(mCenter);
		// Kept as the container into which the logged-out topic list is inflated.
		this.mRelativeLayoutPanelCenter = (RelativeLayout) view
				.findViewById(R.id.RelativeLayout_Panel_Center);
		view = findViewById(R.id.Button_Create_Sharing);
		view.setOnClickListener(mOnClickListener);
		view = findViewById(R.id.Button_Home_Menu);
		view.setOnClickListener(mOnClickListener);
		view = findViewById(R.id.Button_Home_Search_Friend);
		view.setOnClickListener(mOnClickListener);
		
		View titleImg = findViewById(R.id.homelogintextview);
		View titleVi = findViewById(R.id.login_title);
		
		// Only one of the two titles is ever visible, chosen by login state.
		titleImg.setVisibility(this.isLogin() ? View.GONE : View.VISIBLE);
		titleVi.setVisibility(this.isLogin() ? View.VISIBLE : View.GONE);
		
		view = findViewById(R.id.title_layout);
		view.setOnClickListener(mOnClickListener);
		// Logged out: no create button, a topic list in the center, and moving right is blocked
		// because no friend panel or SearchFriendManager exists. INVISIBLE keeps the search
		// button's layout space.
		if (!this.isLogin()) {
			findViewById(R.id.Button_Create_Sharing).setVisibility(View.GONE);
			view = mInflater
					.inflate(R.layout.activity_topics_list,
							mRelativeLayoutPanelCenter);
			this.mHomeTopicListManager = new HomeTopicListManager(this, view);
			findViewById(R.id.Button_Home_Search_Friend).setVisibility(
					View.INVISIBLE);
			this.mCenter.setDisableMoveRight(true);
		} else {

			// An "isHot" extra in the starting intent opens on the hot tab; if it is missing or
			// there are no extras, the attention feed opens.
			Bundle bundle = getIntent().getExtras();
			boolean isHot = false;
			if (bundle != null) {
				isHot = bundle.getBoolean("isHot", false);
			}
			if (isHot) {
				selectHomeMyExperser(R.id.rb_hot);
				intiHomeHot();
			} else {
				selectHomeMyExperser(R.id.rb_attention);
				intiHomeMyExperser();
			}
		}
		intiCountView();
	}

	
	
	
	/**
	 * Fetches user statistics asynchronously into the shared mStatistics and shows the sum of new
	 * notifications and new comments on the tv_count badge. For example, 2 notifications and 3
	 * comments show "5", and 0 hides the badge. If the request fails, the badge is left as it was.
	 */
	private void  intiCountView(){
		final TextView tvCount =(TextView)findViewById(R.id.tv_count); 
		TaskFactory factory = TaskFactory.getInstance();
		factory.createGetUserStatistics(Frame.getInstance().getAccountId(),
				mStatistics, new ITaskCallback() {
					
					@Override
					public void onStart(Task task) {

					}
					
					@Override
					public boolean onFinish(Task task, Response res) {
						if(res.isSucceeded()){
							
							// View changes are posted to the UI thread because the callback's
							// thread is not guaranteed to be the main one.
							HomeActivity.this.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									int count = mStatistics.getNewNotificationCount()+mStatistics.getNewCommentCount();
									if(
											 count>0
											){
										
										tvCount.setVisibility(View.VISIBLE);
										tvCount.setText(String.valueOf(count));
									}else{
										tvCount.setVisibility(View.GONE);
									}
								}
							});
						}
						return false;
					}
				});
		factory.run();
	}

	/**
	 * Filled by the statistics task and read back in its callback, so both must use this one
	 * instance.
	 */
	private UserStatistics mStatistics = new UserStatistics();

	/**
	 * Checks rb_hot before attaching its listener, so the initial check does not rebuild content
	 * that selectHomeMyExperser has just inflated. Both listeners act only on isChecked true, so a
	 * tab switch triggers one rebuild, not one for each button that changes.
	 */
	private void intiHomeHot() {
		RadioButton attention = (RadioButton) findViewById(R.id.rb_attention);
		attention
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							selectHomeMyExperser(R.id.rb_attention);

						}
					}
				});

		RadioButton hot = (RadioButton) findViewById(R.id.rb_hot);
		hot.setChecked(true);
		hot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					selectHomeMyExperser(R.id.rb_hot);
				}
			}
		});

	}

	/**
	 * Mirror of intiHomeHot with the attention tab checked first, again before the listeners are
	 * attached.
	 */
	private void intiHomeMyExperser() {
		RadioButton attention = (RadioButton) findViewById(R.id.rb_attention);
		attention.setChecked(true);
		attention
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							selectHomeMyExperser(R.id.rb_attention);

						}
					}
				});
		RadioButton hot = (RadioButton) findViewById(R.id.rb_hot);
		hot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					selectHomeMyExperser(R.id.rb_hot);
				}
			}
		});

	}

	private SlidingDoorLayout mCenter;
	/**
	 * Window in milliseconds for the second back press that exits the app.
	 */
	private static final int BACK_MIN_TIME = 2000;
	private long mBackTimestamp;
	private MyExpenserManager mExperserManager;
	private HomeTopicListManager mHomeTopicListManager;

	/**
	 * Back at side position 1 or 3 slides the center back instead of leaving. Otherwise a first
	 * press stores its time and shows a toast, and a second press within 2000 ms exits. A press at
	 * t+1500 exits; one at t+2500 only restarts the window. Back is always consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			int nCurPos = this.mCenter.getCurrentPosition();
			if (nCurPos == 1) {
				this.mCenter.moveToRight();
				break;
			} else if (nCurPos == 3) {
				this.mCenter.moveToLeft();
				break;
			}
			long time = System.currentTimeMillis();
			if (mBackTimestamp > 0
					&& (time - mBackTimestamp) < BACK_MIN_TIME) {
				MyApp.exit();
				this.finish();
			} else {
				mBackTimestamp = time;
				Toast.makeText(this, R.string.next_time_out,
						Toast.LENGTH_SHORT).show();
			}
		}
			break;
		default:
			bResult = super.onKeyDown(keyCode, event);
			break;
		}
		return bResult;
	}

	/**
	 * Status 1 shows the menu side, 3 shows the friend side and 2 shows the center alone, going by
	 * the panels each case toggles.
	 */
	private SlidingDoorLayout.OnStatusListener mOnStatusListener = new SlidingDoorLayout.OnStatusListener() {

		@Override
		public void onStartMoveTo(int newStatus) {

			if (newStatus == 1) {
				HomeActivity.this.setViewVisibility(R.id.LinearLayout_Menu,
						View.VISIBLE);
				// && binds tighter than ||, so this reads (feed task running) or (topic task
				// running). In either case the menu becomes visible but is not refreshed, and the
				// friend panel is left as it is.
				if ((mExperserManager != null)
						&& (mExperserManager.isTaskRunning())
						|| (mHomeTopicListManager != null && mHomeTopicListManager
								.isTaskRunning())) {
					return;
				}
				mHomeMenuManager.freshUI();
				HomeActivity.this.setViewVisibility(
						R.id.LinearLayout_Friend, View.GONE);
			}
			if (newStatus == 3) {
				HomeActivity.this.setViewVisibility(
						R.id.LinearLayout_Friend, View.VISIBLE);
				HomeActivity.this.setViewVisibility(
						R.id.LinearLayout_Menu, View.GONE);
				// Reached only when logged in, because moving right is disabled otherwise and
				// mSearchFriendManager is not created.
				mSearchFriendManager.loadFollow();
			}

		}

		@Override
		public void onAlreadyMoveTo(int oldStatus, int newStatus) {
			// After the slide finishes, hides the panel that is not uncovered; back at the center
			// (2), both are hidden.
			switch (newStatus) {
			case 1:
				HomeActivity.this.setViewVisibility(
						R.id.LinearLayout_Friend, View.GONE);
				break;

			case 2:
				HomeActivity.this.setViewVisibility(
						R.id.LinearLayout_Menu, View.GONE);
				HomeActivity.this.setViewVisibility(
						R.id.LinearLayout_Friend, View.GONE);
				break;

			case 3:
				HomeActivity.this.setViewVisibility(
						R.id.LinearLayout_Menu, View.GONE);
				break;
			}
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			switch (view.getId()) {
			case R.id.Button_Create_Sharing:
				showSelectPhotoDialog();
				break;
			case R.id.Button_Home_Menu: {
				mCenter.moveToLeft();
			}
				break;
			// Opens login; when the user returns, onResume rebuilds the screen if the login state
			// changed.
			case R.id.title_layout: {
				Intent i = new Intent(HomeActivity.this,
						LoginActivity.class);
				startActivity(i);
			}
				break;
			case R.id.Button_Home_Search_Friend: {
				mCenter.moveToRight();
			}
				break;

			}
		}
	};
	private HomeMenuManager mHomeMenuManager;
	private SearchFriendManager mSearchFriendManager;
	private LayoutInflater mInflater;
	private HomeWaterFallManager mWaterFallManager;
	public static final int REQUEST_CODE_LOGIN = 1;
	public static final int REQUEST_CODE_DETAIL = 2;
	public static final int REQUEST_CODE_CREAT = 3;
	public static final int REQUEST_SETTING_CHANGECITY = 4;
	public static final int REQUEST_LOGOUT = 5;
	private RelativeLayout mRelativeLayoutPanelCenter;
	public static final int DEFAULT_PAGE = 1;
	/**
	 * True while the center shows the waterfall or topic list instead of the personal feed; while
	 * it is set, onActivityResult does not forward results to mExperserManager.
	 */
	private boolean mIsSelectWaterfall;
	/**
	 * Static, so the value is shared by every instance of this activity and lives as long as the
	 * process.
	 */
	public static boolean sIsLoginWhenInit;

	/**
	 * Any account id above zero counts as logged in; zero or a negative id means logged out.
	 */
	public boolean isLogin() {
		return Frame.getInstance().getAccountId() > 0;
	}

	private boolean isLaunchShortcut() {
		String strAction = this.getIntent().getAction();
		if (strAction != null
				&& strAction
						.equals(Intent.ACTION_CREATE_SHORTCUT)) {
			return true;
		}

		return false;
	}

	/**
	 * Builds the result the launcher expects: an intent that starts clsName, plus a label and an
	 * icon resource. It is returned through setResult, and then the activity finishes. A null or
	 * empty class name returns early and leaves the activity open.
	 */
	private void createShortcut(String clsName, int shortcutNameID, int iconID) {
		if (clsName == null || clsName.length() <= 0) {
			return;
		}

		Intent scIntent = new Intent(Intent.ACTION_MAIN);
		scIntent.setClassName(this, clsName);

		Intent addShortcut = new Intent();
		addShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, scIntent);
		addShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(shortcutNameID));
		Parcelable icon = Intent.ShortcutIconResource.fromContext(this, iconID);
		addShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

		this.setResult(RESULT_OK, addShortcut);
		this.finish();
	}

	/**
	 * Picks the center content from two flags: isSelect with isNew gives the waterfall, isSelect
	 * alone gives the topic list with hot checked, and no isSelect gives the personal feed with
	 * attention checked. Every path stops audio playback, and the method ends with moveToRight,
	 * the same call the back key makes at position 1.
	 */
	public void selectWaterFall(boolean isSelect, boolean isNew) {
		View btnCreate = findViewById(R.id.Button_Create_Sharing);
		btnCreate.setVisibility(View.VISIBLE);
		RelativeLayout relativeLayoutPanelCenter = (RelativeLayout) findViewById(R.id.RelativeLayout_Panel_Center);
		if (isSelect) {
			if (!mIsSelectWaterfall) {
				mIsSelectWaterfall = true;
			}

			// Removes the old content first so the new layout is not stacked on top of it.
			relativeLayoutPanelCenter.removeAllViews();
			if (isNew) {
				mInflater.inflate(R.layout.panel_home_waterfall,
						relativeLayoutPanelCenter);
				findViewById(R.id.login_title).setVisibility(View.GONE);
				findViewById(R.id.homelogintextview).setVisibility(
						View.VISIBLE);
				((TextView) findViewById(R.id.homelogintextview))
						.setText(R.string.home_menu_new_share);
				mWaterFallManager = new HomeWaterFallManager(this, false);
			} else {
				View view = mInflater
						.inflate(R.layout.activity_topics_list,
								relativeLayoutPanelCenter);
				findViewById(R.id.login_title).setVisibility(View.VISIBLE);
				findViewById(R.id.homelogintextview).setVisibility(
						View.GONE);
				RadioButton hot = (RadioButton) findViewById(R.id.rb_hot);
				hot.setChecked(true);
				this.mHomeTopicListManager = new HomeTopicListManager(this,
						view);
			}
			AudioTool.getInstance().stopPlay();
		} else {
			if (mIsSelectWaterfall) {
				mIsSelectWaterfall = false;
			}
			findViewById(R.id.login_title).setVisibility(View.VISIBLE);
			findViewById(R.id.homelogintextview).setVisibility(View.GONE);
			RadioButton attention = (RadioButton) findViewById(R.id.rb_attention);
			attention.setChecked(true);

			relativeLayoutPanelCenter.removeAllViews();
			View view = mInflater.inflate(R.layout.my_experser_home,
					relativeLayoutPanelCenter);
			AudioTool.getInstance().stopPlay();
			mExperserManager = new MyExpenserManager(this, view);
		}
		mCenter.moveToRight();
	}

	/**
	 * Replaces the center with the feed for rb_attention or the topic list for rb_hot. Any other
	 * id only makes the create button visible.
	 */
	public void selectHomeMyExperser(int id) {
		findViewById(R.id.Button_Create_Sharing).setVisibility(
				View.VISIBLE);
		RelativeLayout relativeLayoutPanelCenter = (RelativeLayout) findViewById(R.id.RelativeLayout_Panel_Center);
		switch (id) {
		case R.id.rb_attention:
			relativeLayoutPanelCenter.removeAllViews();
			View view = mInflater.inflate(R.layout.my_experser_home,
					relativeLayoutPanelCenter);
			this.mExperserManager = new MyExpenserManager(this, view);
			AudioTool.getInstance().stopPlay();
			break;
		case R.id.rb_hot:
			relativeLayoutPanelCenter.removeAllViews();
			view = mInflater.inflate(R.layout.activity_topics_list,
					relativeLayoutPanelCenter);
			this.mHomeTopicListManager = new HomeTopicListManager(this, view);
			AudioTool.getInstance().stopPlay();
			break;
		}
	}

	/**
	 * Only RESULT_OK results are handled. Every case except a failed gallery lookup then falls
	 * through to the forwarding step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			// After logout or a city change, the hot menu is refreshed and the topic list is
			// shown. selectWaterFall sets mIsSelectWaterfall, so the forwarding step below then
			// skips these results.
			case REQUEST_LOGOUT:
				mHomeMenuManager.freshHotMenu();
				selectWaterFall(true, false);
				break;

			// photo taken with the camera
			case 101:
				// mLastCameraPath is the path stored by the base class when the camera capture was
				// started.
				Intent intent = new Intent(this, CreateSharing.class);
				intent.putExtra("initImage", mLastCameraPath);
				this.startActivityForResult(intent, REQUEST_CODE_CREAT);
				break;

			// photo picked from the gallery
			case 102:
				// Asks the content resolver for the file path column of the URI returned by the
				// picker.
				Cursor cursor = getContentResolver()
						.query(data.getData(), new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					intent = new Intent(this, CreateSharing.class);
					// The data column of the returned row is passed on as the image path. A null or empty
					// cursor returns before the result reaches mExperserManager.
					intent.putExtra("initImage", cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
					cursor.close();
					startActivityForResult(intent, REQUEST_CODE_CREAT);
				} else {
					if (cursor != null) {
						cursor.close();
					}
					return;
				}

				break;
			case REQUEST_SETTING_CHANGECITY:
				mHomeMenuManager.freshHotMenu();
				selectWaterFall(true, false);
				break;
			default:
				break;
			}
			// Results reach the feed manager only while the personal feed is shown and after it
			// has been created.
			if (!this.mIsSelectWaterfall && mExperserManager != null) {
				mExperserManager
						.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Ignores ids that are not in the current hierarchy, so panels that are absent in the current
	 * login state can still be toggled without a null check at each call.
	 */
	private void setViewVisibility(int id, int visibility) {
		View view = findViewById(id);
		if (view != null) {
			view.setVisibility(visibility);
		}
	}
}
