/*
 * Shows one user's zone: a header with avatar, nickname, city, gender, follow and fan counts and
 * three tab counts, above a list that holds one of three feeds, chosen by curentView (1 sharings,
 * 2 comments, 3 liked sharings). onCreate reads the user id, checks whether it is the signed-in
 * account, and starts the user info, statistics and first sharing-page loads. Each load builds a
 * task through TaskFactory with a MyTaskCallback, which posts a Message to mHandler carrying the
 * finish id, a request sequence in arg1 and the Response in obj, so results are applied on the
 * activity's thread. List loads page through PageInfo and the handler appends each returned page
 * to the displayed list. The header's right button logs out on the user's own zone and toggles
 * following on anyone else's.
 */
package com.jalvotra.expenser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.adapter.SharingDetailAdapter;
import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.frame.data.UserStatistics;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.frame.weibo.WeiboCenter;
import com.jalvotra.expenser.util.ImageLoader;
import com.jalvotra.expenser.util.NetBlockProgress;
import com.jalvotra.expenser.widget.AutoRefreshListView;
import com.jalvotra.expenser.widget.AutoRefreshListView.OnRefreshListener;
import com.jalvotra.expenser.widget.PullToRefreshLinearLayout;
import com.jalvotra.expenser.widget.PullToRefreshLinearLayout.OnRefreshingListener;

import java.util.ArrayList;

public class UserZoneActivity extends BaseActivity {
    /**
     * Intent extra key for the long id of the user whose zone is shown; a missing extra gives 0.
     */
    public static final String USER_ID = "user_id";

    /**
     * Message ids for the follow task; FOLLOW_END is 5, which keeps both apart from the LOAD_ ids
     * 1, 2, 3, 6 and 7 in the handler switch.
     */
    private static final int FOLLOW_START = 4;
    private static final int FOLLOW_END = FOLLOW_START + 1;

    /**
     * Item count asked for in every feed request, and the page size the load-more guards compare
     * against.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Filled in place by the user info task; freshUserInfo, setFollowTitle and the follow handler
     * then read it.
     */
    private User mUser = new User();
    /**
     * Each feed uses two lists. A new container is made for each request and filled by a task with
     * one page, and the handler appends that page to the displayed list bound to the adapter.
     */
    private ArrayList<Sharing> mSharingContainer = new ArrayList<Sharing>();
    /**
     * Bound to the adapter while the sharing tab is shown; onActivityResult edits it by position.
     */
    private ArrayList<Sharing> mSharings = new ArrayList<Sharing>();
    private ArrayList<Sharing> mLikeContainer = new ArrayList<Sharing>();
    private ArrayList<Sharing> mLikeSharings = new ArrayList<Sharing>();
    private ArrayList<Sharing> mCommentsContainer = new ArrayList<Sharing>();
    private ArrayList<Sharing> mComments = new ArrayList<Sharing>();

    /**
     * Filled in place by the statistics task; its counts go into the header and into the
     * FriendsActivity extras.
     */
    private UserStatistics mStatistics = new UserStatistics();
    private ImageLoader mLoader;
    private LayoutInflater mLayoutInflater;
    private AutoRefreshListView mListView;
    private SharingDetailAdapter mUserZoneAdapter;
    /**
     * Rebuilt for each request of its feed, and null until the first one, which makes any
     * load-more of that feed end at once.
     */
    private PageInfo mSharingPageInfo;
    private PageInfo mLikePageInfo;
    private PageInfo mCommenstPageInfo;
    private RelativeLayout mSharingView, mLikeView, mCommentView;
    private View mHintLayout;
    /**
     * True while mHintLayout is registered as a list footer; initHintView keeps it in step with
     * addFooterView and removeFooterView.
     */
    private boolean mHintAdded;
    private View mHeadView;
    private TextView mHint;
    private long mUserId;
    private boolean mIsFrist = true;
    private PullToRefreshLinearLayout refreshLayout;

    private Drawable mDefAvatar;
    /**
     * Blocks a second user info request and makes dismissDialog keep the blocking progress up
     * until the info response has been handled.
     */
    private boolean mIsLoadInfoRunning;
    private boolean mIsLoadStatisticsRunning;
    /**
     * True when the shown user id equals the signed-in account id; it picks the hint texts and
     * turns the header button into logout.
     */
    private boolean mIsMyself;
    private TextView sharingCountTextView;
    /**
     * Shared by all three feeds: any list response with an empty container clears it, and only a
     * tab click sets it back to true; while false, a load only ends the refresh indicators.
     */
    private boolean haveMoreData = true;
    private boolean mIsfresh;
    /**
     * 1 sharings, 2 comments, anything else liked sharings; it picks which loader, hint, arrow and
     * backing list are used.
     */
    private int curentView = 1;
    /**
     * Counts list requests. Only the response of the latest one is handled.
     */
    private int mListLoadSeq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_zone);
        // The loader has to exist before any user info response reaches updateAvatarView.
        mLoader = new ImageLoader(this);

        // initDatas runs first because initViews inflates with mLayoutInflater, and loads run last
        // because they set adapters on mListView.
        initDatas();
        initViews();
        loadDatas(true);
    }

    private void initDatas() {
        mLayoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // With no extra the id is 0, and that value is still sent to every task.
        mUserId = getIntent().getLongExtra(USER_ID, 0);
        Frame frame = Frame.getInstance();
        long myUserId = frame.getAccountId();
        mIsMyself = (mUserId == myUserId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {

        refreshLayout = (PullToRefreshLinearLayout) this
                .findViewById(R.id.Refresh_User_Zone);
        refreshLayout.setOnRefreshingListener(mOnRefreshingListener);
        View view = findViewById(R.id.btnBack);
        view.setOnClickListener(mOnClickListener);

        mListView = (AutoRefreshListView) findViewById(R.id.AutoRefreshListView_User_Zone);
        // Inflated once and reused; initHintView adds it as a footer or removes it depending on
        // whether the current feed is empty.
        mHintLayout = mLayoutInflater.inflate(R.layout.hint_layout, null);
        mHint = (TextView) mHintLayout.findViewById(R.id.tv_zone_sharing_hint);
        mHeadView = mLayoutInflater
                .inflate(R.layout.item_user_zone_head, null);
        // The header is added here, before any adapter is set by the load methods.
        mListView.addHeaderView(mHeadView);

        mSharingView = (RelativeLayout) mHeadView
                .findViewById(R.id.CB_Sharing_Count);
        mSharingView.setOnClickListener(mOnClickListener);
        mLikeView = (RelativeLayout) mHeadView.findViewById(R.id.CB_Like_Count);
        mLikeView.setOnClickListener(mOnClickListener);
        mCommentView = (RelativeLayout) mHeadView
                .findViewById(R.id.CB_Comment_Count);
        mCommentView.setOnClickListener(mOnClickListener);
        mHeadView.findViewById(R.id.RelativeLayout_Follows).setOnClickListener(
                mOnClickListener);
        mHeadView.findViewById(R.id.RelativeLayout_Fans).setOnClickListener(
                mOnClickListener);
        // Load-more hook of the list: each branch asks its feed's loader for the next page with
        // isfresh false.
        mListView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void notifyRefresh() {
                if (curentView == 1) {
                    loadSharings(false);
                } else if (curentView == 2) {
                    loadComment(false);
                } else {
                    loadLikeSharing(false);
                }
            }
        });
        mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Intent i = new Intent(UserZoneActivity.this,
                        SharingDetailActivity.class);
                // Read through the parent so the header row is counted in the position.
                Sharing sharing = (Sharing) parent.getItemAtPosition(position);
                i.putExtra("sharing", sharing);
                // the list has a header view, so data positions start one lower
                i.putExtra("extra_position", position - 1);
                // The detail screen returns the same position and the edited sharing to
                // onActivityResult.
                startActivityForResult(i, SHARING_DETAIL_REQUEST);
            }

        });
    }

    /**
     * Sets the hint text for the current tab, in its own-zone or other-user form, then shows or
     * removes the footer.
     */
    private void initHintView(boolean isShowHint) {
        mHint = (TextView) mHintLayout.findViewById(R.id.tv_zone_sharing_hint);
        if (curentView == 1) {
            mHint.setHint(mIsMyself ? R.string.txt_my_zone_sharing_hint
                    : R.string.txt_zone_sharing_hint);
        } else if (curentView == 2) {
            mHint.setHint(mIsMyself ? R.string.txt_my_zone_comment_hint
                    : R.string.txt_zone_comment_hint);
        } else {
            mHint.setHint(mIsMyself ? R.string.txt_my_zone_likesharing_hint
                    : R.string.txt_zone_likesharing_hint);
        }
        // The hint layout is added as a footer only when it is not already registered as one,
        // which keeps it from being added twice.
        if (isShowHint) {
            mHintLayout.setVisibility(View.VISIBLE);
            mHint.setVisibility(View.VISIBLE);
            if (!mHintAdded) {
                mHint.setVisibility(View.VISIBLE);
                mListView.addFooterView(mHintLayout);
                mHintAdded = true;
            }
        } else {
            // Hiding is done with GONE and by removing the footer, so an empty row isn't left
            // below the list.
            mHint.setVisibility(View.GONE);
            mHintLayout.setVisibility(View.GONE);
            mListView.removeFooterView(mHintLayout);
            mHintAdded = false;
        }
    }

    private static final int SHARING_DETAIL_REQUEST = 1;

    /**
     * Applies an edit made on the detail screen to whichever feed list is shown when the result
     * arrives.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SHARING_DETAIL_REQUEST) {
                // Missing extra gives 0, which edits the first row.
                int position = data
                        .getIntExtra("extra_position", 0);
                ArrayList<Sharing> shown = curentView == 1 ? mSharings
                        : curentView == 2 ? mComments : mLikeSharings;
                // A position outside the current list is dropped; for example, position 5 after a
                // refresh left 3 rows would otherwise fail in remove or set.
                if (position < 0 || position >= shown.size()) {
                    // ignore
                } else {
                    Sharing sharing = data.getParcelableExtra("sharing");
                    // A deleted sharing loses its row; any other result replaces the row with the
                    // returned copy.
                    if (sharing.isDelete()) {
                        shown.remove(position);
                    } else {
                        shown.set(position, sharing);
                    }
                    mUserZoneAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows the arrow under the selected tab only and hides the other two.
     */
    private void initCurrentArrow() {
        if (curentView == 1) {
            findViewById(R.id.arrow_sharing_count).setVisibility(View.VISIBLE);
            findViewById(R.id.arrow_comment_count).setVisibility(View.GONE);
            findViewById(R.id.arrow_like_count).setVisibility(View.GONE);
        } else if (curentView == 2) {
            findViewById(R.id.arrow_sharing_count).setVisibility(View.GONE);
            findViewById(R.id.arrow_comment_count).setVisibility(View.VISIBLE);
            findViewById(R.id.arrow_like_count).setVisibility(View.GONE);
        } else {
            findViewById(R.id.arrow_sharing_count).setVisibility(View.GONE);
            findViewById(R.id.arrow_comment_count).setVisibility(View.GONE);
            findViewById(R.id.arrow_like_count).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first call loads the user info, the first sharing page and the statistics; later calls
     * come from pull-to-refresh and reload only the current feed from its first page.
     */
    private void loadDatas(boolean isFrist) {
        if (isFrist) {
            loadUserInfo();
            loadSharings(true);
            loadUserCount();
        } else {
            if (curentView == 1) {
                loadSharings(true);
            } else if (curentView == 2) {
                loadComment(true);
            } else {
                loadLikeSharing(true);
            }
        }
    }

    /**
     * Only one info request at a time; no start message is asked for, so the blocking progress is
     * shown here right after the task starts.
     */
    private void loadUserInfo() {
        if (!mIsLoadInfoRunning) {
            mIsLoadInfoRunning = true;

            TaskFactory factory = TaskFactory.getInstance();
            factory.createGetUserInfoTask(mUserId, mUser, new MyTaskCallback(0,
                    LOAD_USER_INFO));
            factory.run();
            String title = getString(R.string.load_user_info_title);
            String message = getString(R.string.load_user_info_message);
            NetBlockProgress.show(this, title, message);
        }
    }

    /**
     * Loads the header counts without a progress dialog; the flag is cleared by the
     * LOAD_USER_STATISTICS message.
     */
    private void loadUserCount() {
        if (!mIsLoadStatisticsRunning) {
            mIsLoadStatisticsRunning = true;
            TaskFactory factory = TaskFactory.getInstance();
            factory.createGetUserStatistics(mUserId, mStatistics,
                    new MyTaskCallback(0, LOAD_USER_STATISTICS));
            factory.run();
        }
    }

    private OnRefreshingListener mOnRefreshingListener = new OnRefreshingListener() {
        @Override
        public void onRefreshing() {
            loadDatas(false);
        }
    };

    /**
     * A load-more ends at once when the feed has no page info yet, already holds the total size,
     * or holds less than one page; for 40 of 45 items it goes on and asks from 41.
     */
    private void loadComment(boolean isfresh) {
        if (!isfresh
                && (mCommenstPageInfo == null
                        || mComments.size() >= mCommenstPageInfo.getTotalSize() || mComments
                        .size() < mCommenstPageInfo.getPageSize())) {
            mListView.onRefreshComplete();
        } else {
            if (!haveMoreData) {
                mListView.onRefreshComplete();
                refreshLayout.refreshComplete();
            } else {
                // The adapter is rebuilt on every fresh load so the list shows this feed's backing
                // list, even after another tab was on screen.
                if (isfresh) {
                    mUserZoneAdapter = new SharingDetailAdapter(this, mComments,
                            mListView);
                    mListView.setAdapter(mUserZoneAdapter);
                }
                // Allows the list's load-more again; an empty page turns it off in the handler.
                mListView.setRefresh(true);
                // A new container per request so the handler appends only this page.
                mCommentsContainer = new ArrayList<Sharing>();
                if (isfresh) {
                    mCommenstPageInfo = new PageInfo(1, PAGE_SIZE);
                    // Old rows are cleared and shown as gone before the first page arrives.
                    mComments.clear();
                    mUserZoneAdapter.notifyDataSetChanged();
                } else {
                    // The first argument is one more than the items shown: 20 rows give
                    // PageInfo(21, 20).
                    mCommenstPageInfo = new PageInfo(mComments.size() + 1,
                            PAGE_SIZE);
                }
                TaskFactory factory = TaskFactory.getInstance();
                MyTaskCallback callback = new MyTaskCallback(0, LOAD_USER_COMMENT);
                // A newer request of any feed makes this one stale; for example, comments at 5 and
                // then sharings at 6 means the comment response with arg1 5 is dropped.
                callback.mSeq = ++mListLoadSeq;
                factory.createUserCommentsTask(mCommenstPageInfo, mUserId,
                        mCommentsContainer, callback);
                factory.run();
            }
        }
    }

    /**
     * Same steps as loadComment for the sharing feed; the adapter here gets an extra true argument
     * that the other feeds do not pass.
     */
    private void loadSharings(boolean isfresh) {
        if (!isfresh
                && (mSharingPageInfo == null
                        || mSharings.size() >= mSharingPageInfo.getTotalSize() || mSharings
                        .size() < mSharingPageInfo.getPageSize())) {
            mListView.onRefreshComplete();
        } else {
            if (!haveMoreData) {
                mListView.onRefreshComplete();
                refreshLayout.refreshComplete();
            } else {
                if (isfresh) {
                    mUserZoneAdapter = new SharingDetailAdapter(this, mSharings,
                            mListView, true);
                    mListView.setAdapter(mUserZoneAdapter);
                }
                mListView.setRefresh(true);
                mSharingContainer = new ArrayList<Sharing>();
                if (isfresh) {
                    mSharingPageInfo = new PageInfo(1, PAGE_SIZE);
                    mSharings.clear();
                    mUserZoneAdapter.notifyDataSetChanged();
                } else {
                    mSharingPageInfo = new PageInfo(mSharings.size() + 1,
                            PAGE_SIZE);
                }
                TaskFactory factory = TaskFactory.getInstance();
                MyTaskCallback callback = new MyTaskCallback(0, LOAD_USER_SHARING);
                callback.mSeq = ++mListLoadSeq;
                factory.createGetSharingTask(mSharingPageInfo, mUserId,
                        mSharingContainer, callback);
                factory.run();
            }
        }
    }

    /**
     * Same steps for the liked feed, except that a fresh call binds the liked list to a new
     * adapter before checking haveMoreData, so it is bound even when no request is sent.
     */
    private void loadLikeSharing(boolean isfresh) {
        if (!isfresh
                && (mLikePageInfo == null
                        || mLikeSharings.size() >= mLikePageInfo.getTotalSize() || mLikeSharings
                        .size() < mLikePageInfo.getPageSize())) {
            mListView.onRefreshComplete();
        } else {
            if (isfresh) {
                mUserZoneAdapter = new SharingDetailAdapter(this, mLikeSharings,
                        mListView);
                mListView.setAdapter(mUserZoneAdapter);
            }
            if (!haveMoreData) {
                mListView.onRefreshComplete();
                refreshLayout.refreshComplete();
            } else {
                mIsFrist = false;
                mListView.setRefresh(true);
                mLikeContainer = new ArrayList<Sharing>();
                if (isfresh) {
                    mLikePageInfo = new PageInfo(1, PAGE_SIZE);
                    mLikeSharings.clear();
                    mUserZoneAdapter.notifyDataSetChanged();
                } else {
                    mLikePageInfo = new PageInfo(mLikeSharings.size() + 1,
                            PAGE_SIZE);
                }
                TaskFactory factory = TaskFactory.getInstance();
                MyTaskCallback callback = new MyTaskCallback(0, LOAD_USER_LIKESHARING);
                callback.mSeq = ++mListLoadSeq;
                factory.createLikeSharingTask(mLikePageInfo, mUserId,
                        mLikeContainer, callback);
                factory.run();
            }
        }
    }

    /**
     * Fills the header from mUser after a successful info response.
     */
    private void freshUserInfo() {
        ImageFile imgf = mUser.getAvatar();
        ImageView imageViewAvatar = (ImageView) mHeadView
                .findViewById(R.id.BaseImageView_Avatar);
        if (imgf != null && imageViewAvatar != null) {
            updateAvatarView(imageViewAvatar, imgf);
        }

        TextView textViewNickName = (TextView) mHeadView
                .findViewById(R.id.TextView_NickName);
        textViewNickName.setText(mUser.getNickname());

        TextView textViewTitle = (TextView) findViewById(R.id.title);
        textViewTitle.setText(R.string.user_zone_title);

        ImageView imageViewGender = (ImageView) mHeadView
                .findViewById(R.id.ImageView_Gender);
        TextView cityName = (TextView) findViewById(R.id.TextView_CityName);
        // An empty or null city hides the view; otherwise the name follows "  @".
        if (mUser.getCityName() != null && !mUser.getCityName().equals("")) {
            cityName.setText("  @" + mUser.getCityName());
        } else {
            cityName.setVisibility(View.GONE);
        }

        setFollowTitle();

        // gender 2 is female, 1 is male
        if (mUser.getGender() == 2) {
            imageViewGender.setBackgroundResource(R.drawable.female);
        } else if (mUser.getGender() == 1) {
            imageViewGender.setBackgroundResource(R.drawable.male);
        }
    }

    /**
     * Loads the avatar URL into the view with a placeholder drawable that is loaded on first use
     * and then reused; 60 is passed to the loader as given.
     */
    private void updateAvatarView(ImageView imageView, ImageFile imgf) {
        if (imgf != null && imgf.getUrl() != null && imageView != null) {
            if (mDefAvatar == null) {
                mDefAvatar = getResources().getDrawable(R.drawable.avatar_big);
            }
            String imageUrl = imgf.getUrl();
            mLoader.loadImage(imageView, imageUrl, 60, mDefAvatar);
        }
    }

    /**
     * On the user's own zone the button logs out; otherwise its text shows the action that a click
     * will send, based on the current follow state.
     */
    private void setFollowTitle() {
        if (mIsMyself) {
            TextView btnOK = (TextView) findViewById(R.id.btnOK);
            btnOK.setText(R.string.home_menu_logout);
            btnOK.setOnClickListener(mOnClickListener);
            btnOK.setVisibility(View.VISIBLE);
        } else {
            Button view = (Button) findViewById(R.id.btnOK);
            view.setOnClickListener(mOnClickListener);
            view.setVisibility(View.VISIBLE);
            if (mUser.isFollow()) {
                view.setText(R.string.search_friend_unfollows);
            } else {
                view.setText(R.string.search_friend_result_follows);
            }
        }
    }

    /**
     * Shared by the back button, header button, both relation rows and the three tabs.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnOK:
                if (mIsMyself) {
                    showLogoutDialog();
                } else {
                    Frame frame = Frame.getInstance();
                    // A positive account id counts as signed in; otherwise the login screen opens
                    // in place of the follow request.
                    if (frame.getAccountId() > 0) {
                        dowithFollowStatus();
                    } else {
                        Intent intent = new Intent(UserZoneActivity.this,
                                LoginActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.RelativeLayout_Follows:

                Intent intent = new Intent(UserZoneActivity.this,
                        FriendsActivity.class);
                intent.putExtra("nick_name",
                        mUser.getNickname());
                intent.putExtra("user_id", mUserId);
                // Type 1 opens the follow list and type 2 the fan list; both get the same counts
                // from mStatistics.
                intent.putExtra("type", 1);
                intent.putExtra("follow_count",
                        mStatistics.getFollowCount());
                intent.putExtra("fans_count",
                        mStatistics.getFansCount());
                intent.putExtra("new_fans_count",
                        mStatistics.getNewFansCount());
                startActivity(intent);
                break;
            case R.id.RelativeLayout_Fans:
                Intent fansIntent = new Intent(UserZoneActivity.this,
                        FriendsActivity.class);
                fansIntent.putExtra("nick_name",
                        mUser.getNickname());
                fansIntent.putExtra("user_id", mUserId);
                fansIntent.putExtra("type", 2);
                fansIntent.putExtra("follow_count",
                        mStatistics.getFollowCount());
                fansIntent.putExtra("fans_count",
                        mStatistics.getFansCount());
                fansIntent.putExtra("new_fans_count",
                        mStatistics.getNewFansCount());
                startActivity(fansIntent);
                break;
            case R.id.CB_Sharing_Count:
                // Each tab click hides the hint, moves the arrow, allows loading again and starts
                // its feed from the first page.
                mHint.setVisibility(View.GONE);
                curentView = 1;
                initCurrentArrow();
                haveMoreData = true;
                loadSharings(true);
                break;
            case R.id.CB_Comment_Count:
                mHint.setVisibility(View.GONE);
                curentView = 2;
                initCurrentArrow();
                haveMoreData = true;
                loadComment(true);
                break;
            case R.id.CB_Like_Count:
                mHint.setVisibility(View.GONE);
                curentView = 3;
                initCurrentArrow();
                haveMoreData = true;
                loadLikeSharing(true);
                break;
            default:
                break;
            }
        }
    };

    private boolean mIsLoadMedalRunning;

    /**
     * Blocks a second follow request until FOLLOW_END is handled.
     */
    private boolean mIsFollowRunning;

    /**
     * Finish-message ids for MyTaskCallback; the handler switches on them.
     */
    private static final int LOAD_USER_INFO = 1;

    private static final int LOAD_USER_SHARING = 2;

    private static final int LOAD_USER_STATISTICS = 3;

    private static final int LOAD_USER_LIKESHARING = 6;
    
    private static final int LOAD_USER_COMMENT = 7;
    
    /**
     * Runs every task result on the thread that created the activity, so list and view changes
     * happen there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case LOAD_USER_LIKESHARING:
                // Stale list responses are dropped before anything runs, since the container field
                // already points at the newer request's list.
                if (msg.arg1 != mListLoadSeq) {
                    break;
                }
                mListView.onRefreshComplete();
                refreshLayout.refreshComplete();
                // Closes the blocking progress only if the user info has already been handled.
                dismissDialog();
                Response mood = (Response) msg.obj;
                if (mood.isSucceeded()) {

                    for (int i = 0; i < mLikeContainer.size(); i++) {
                        Sharing sharing = mLikeContainer.get(i);
                        mLikeSharings.add(sharing);
                    }
                    // A filled page redraws the rows; an empty one turns off load-more for the
                    // list.
                    if (mLikeContainer.size() > 0) {
                        mListView.invalidateViews();
                    } else {
                        mListView.setRefresh(false);
                    }
                } else {
                    Toast.makeText(UserZoneActivity.this, mood.note,
                            Toast.LENGTH_SHORT).show();
                }
                // An empty container clears haveMoreData whether or not the request succeeded.
                if (mLikeContainer == null || mLikeContainer.size() == 0) {
                    haveMoreData = false;
                }
                // A response to an older request is dropped above, so the hint follows the feed
                // on screen.
                if (curentView == 3) {
                    initHintView(mLikeSharings.size() > 0 ? false : true);
                }
                break;
            case LOAD_USER_SHARING:
                if (msg.arg1 != mListLoadSeq) {
                    break;
                }
                mListView.onRefreshComplete();
                refreshLayout.refreshComplete();
                dismissDialog();
                Response sharing = (Response) msg.obj;
                if (sharing.isSucceeded()) {

                    for (int i = 0; i < mSharingContainer.size(); i++) {
                        Sharing share = mSharingContainer.get(i);
                        mSharings.add(share);
                    }
                    if (mSharingContainer.size() > 0) {
                        mListView.invalidateViews();
                    } else {
                        mListView.setRefresh(false);
                    }
                } else {
                    Toast.makeText(UserZoneActivity.this, sharing.note,
                            Toast.LENGTH_SHORT).show();
                }
                if (mSharingContainer == null || mSharingContainer.size() == 0) {
                    haveMoreData = false;
                }
                if (curentView == 1) {
                    initHintView(mSharings.size() > 0 ? false : true);
                }
                break;
            case LOAD_USER_COMMENT:
                if (msg.arg1 != mListLoadSeq) {
                    break;
                }
                mListView.onRefreshComplete();
                refreshLayout.refreshComplete();
                dismissDialog();
                Response comment = (Response) msg.obj;
                if (comment.isSucceeded()) {
                    
                    for (int i = 0; i < mCommentsContainer.size(); i++) {
                        Sharing share = mCommentsContainer.get(i);
                        mComments.add(share);
                    }
                    if (mCommentsContainer.size() > 0) {
                        mListView.invalidateViews();
                    } else {
                        mListView.setRefresh(false);
                    }
                } else {
                    Toast.makeText(UserZoneActivity.this, comment.note,
                            Toast.LENGTH_SHORT).show();
                }
                if (mCommentsContainer == null || mCommentsContainer.size() == 0) {
                    haveMoreData = false;
                }
                if (curentView == 2) {
                    initHintView(mComments.size() > 0 ? false : true);
                }
                break;
            case LOAD_USER_INFO:
                // Cleared before dismissDialog, which otherwise would leave the progress shown.
                mIsLoadInfoRunning = false;
                dismissDialog();
                Response res = (Response) msg.obj;
                if (res.isSucceeded()) {
                    freshUserInfo();
                } else {
                    Toast.makeText(UserZoneActivity.this, res.note,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case LOAD_USER_STATISTICS:
                // dismissDialog still waits for the info request, so statistics arriving first
                // keep the progress up.
                mIsLoadStatisticsRunning = false;
                dismissDialog();
                Response r = (Response) msg.obj;
                if (r.isSucceeded()) {
                    setStatisticCount();
                } else {
                    Toast.makeText(UserZoneActivity.this, r.note,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case FOLLOW_START:
                // The title follows the state before the toggle, matching the request that is
                // running.
                String title = getString(R.string.search_friend_follows);
                if (mUser.isFollow()) {
                    title = getString(R.string.search_friend_unfollows);
                }
                NetBlockProgress.show(UserZoneActivity.this, title, title);
                break;
            case FOLLOW_END:
                mIsFollowRunning = false;
                NetBlockProgress.dismiss();
                Response response = (Response) msg.obj;
                if (response.isSucceeded()) {
                    // Local state flips only after a successful response, then the button text is
                    // redone from it; the header counts are not reloaded.
                    if (mUser.isFollow()) {
                        mUser.stopFollow();
                    } else {
                        mUser.follow();
                    }
                    setFollowTitle();

                    Toast.makeText(UserZoneActivity.this,
                            R.string.handle_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(UserZoneActivity.this, response.note,
                            1000).show();
                }
                break;
            }
        }
    };

    /**
     * Writes the statistics into the header; the like tab shows getMoodCount.
     */
    private void setStatisticCount() {
        View view = mHeadView
                .findViewById(R.id.LinearLayout_Relation);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        TextView followCount = (TextView) mHeadView
                .findViewById(R.id.TextView_Follow);
        // Both relation counts go through the bracket format string with the number as text.
        String followCountString = getResources().getString(
                R.string.bracket, mStatistics.getFollowCount() + "");
        if (followCount != null) {
            followCount.setText(followCountString);
        }
        TextView fansCount = (TextView) mHeadView
                .findViewById(R.id.TextView_Fans);
        String fansCountString = getResources()
                .getString(R.string.bracket, mStatistics.getFansCount() + "");
        TextView tvSharingCount = (TextView) this.findViewById(R.id.sharing_count);
        TextView tvCommentCount = (TextView) this.findViewById(R.id.comment_count);
        TextView tvLikeCount = (TextView) this.findViewById(R.id.like_count);
        tvSharingCount.setText(mStatistics.getSharingCount() +"");
        tvLikeCount.setText(mStatistics.getMoodCount() +"");
        tvCommentCount.setText(mStatistics.getCommentCount() +"");


        if (fansCount != null) {
            fansCount.setText(fansCountString);
        }
    }

    /**
     * Does nothing while the user info load runs; otherwise it ends the pull indicator and closes
     * the blocking progress.
     */
    private void dismissDialog() {
        if (!mIsLoadInfoRunning) {
            PullToRefreshLinearLayout refreshLayout = (PullToRefreshLinearLayout) this
                    .findViewById(R.id.Refresh_User_Zone);
            refreshLayout.refreshComplete();
            NetBlockProgress.dismiss();
        }
    }

    /**
     * Maps task events to handler messages; an id of 0 sends no message, so only follow tasks post
     * a start message.
     */
    private class MyTaskCallback implements ITaskCallback {
        int mStartMsgID;
        int mFinishMsgID;
        // Sequence of a list request; 0 for other tasks.
        int mSeq;

        MyTaskCallback(int nStartMsgID, int nFinishMsgID) {
            mStartMsgID = nStartMsgID;
            mFinishMsgID = nFinishMsgID;
        }

        @Override
        public void onStart(Task task) {
            if (mStartMsgID != 0) {
                mHandler.sendEmptyMessage(mStartMsgID);
            }
        }

        @Override
        public boolean onFinish(Task task, Response res) {
            if (mFinishMsgID != 0) {
                // arg1 carries mSeq so list responses can be matched to the latest request, and
                // obj carries the Response.
                mHandler.sendMessage(mHandler
                        .obtainMessage(mFinishMsgID, mSeq, 0, res));
            }
            return true;
        }
    }

    /**
     * Confirm calls logout; cancel has no listener and only closes the dialog.
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.logout_title);
        builder.setMessage(R.string.logout_msg);
        builder.setPositiveButton(R.string.comfirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Resets the Frame and WeiboCenter state, returns RESULT_OK to the caller and closes the zone.
     */
    private void logout() {
        Frame.getInstance().reset(true);
        WeiboCenter.getInstance().reset();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Asks for the opposite of the current follow state; FOLLOW_START shows a progress and
     * FOLLOW_END clears the flag.
     */
    private void dowithFollowStatus() {
        if (!mIsFollowRunning) {
            mIsFollowRunning = true;

            TaskFactory taskFactory = TaskFactory.getInstance();
            taskFactory.createFollowTask(mUser.getId(), !mUser.isFollow(),
                    new MyTaskCallback(FOLLOW_START, FOLLOW_END));
            taskFactory.run();
        }
    }
}
