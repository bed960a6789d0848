package com.jalvotra.expenser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.adapter.ExpenserAdapter;
import com.jalvotra.expenser.adapter.NotificationAdapter;
import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.ExpenserData;
import com.jalvotra.expenser.frame.data.Notification;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.UserStatistics;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.widget.AutoRefreshListView;
import com.jalvotra.expenser.widget.AutoRefreshListView.OnRefreshListener;
import com.jalvotra.expenser.widget.PullToRefreshLinearLayout;

import java.util.ArrayList;

/**
 * Screen with two tabs, comments and system messages, each a pull-to-refresh list paged PAGE_SIZE
 * items at a time, plus per-tab badges for new-message counts.
 */
public class InformationCenterActivity extends BaseActivity {

    private static final int PAGE_SIZE = 20;
    
    /**
     * These codes are the Message.what values posted to mHandler when a task finishes, so each
     * must be distinct.
     */
    private static final int HTTP_GET_METION_ME = 2;
    private static final int HTTP_GET_SYSTEM_MSG = 8;
    private static final int HTTP_GET_STATISTICS = 10;
    private static final int HTTP_GET_COMMENT = 5;
    private static final int HTTP_CLEAR_NEW_STATISTICS = 12;

    private View mHint;
    
    private LinearLayout mList;
    private LayoutInflater mInflater;

    private View mViewComments;
    private AutoRefreshListView mAutoFreshListViewComment;
    private PullToRefreshLinearLayout mRefreshLayoutComment;
    private ArrayList<ExpenserData> mContainerComment = new ArrayList<ExpenserData>();
    private ArrayList<ExpenserData> mComment = new ArrayList<ExpenserData>();
    private ExpenserAdapter mCommentAdapter;
    private PageInfo mPageInfoComment;
    private boolean mIsRefreshComment;
    
    private View mViewSysMsg;
    private AutoRefreshListView mAutoFreshListViewSystem;
    private PullToRefreshLinearLayout mRefreshLayoutSystem;
    private ArrayList<Notification> mContainerSystem = new ArrayList<Notification>();
    private ArrayList<Notification> mSystem = new ArrayList<Notification>();
    private NotificationAdapter mSystemAdapter;
    private PageInfo mPageInfoSystem;
    private boolean mIsRefreshSystem;

    private AutoRefreshListView mAutoFreshListViewMe;
    private PullToRefreshLinearLayout mRefreshLayoutMe;
    private ArrayList<ExpenserData> mContainerMetionMe = new ArrayList<ExpenserData>();
    private ArrayList<ExpenserData> mMentionMe = new ArrayList<ExpenserData>();
    private ExpenserAdapter mExpenserMetionMeAdapter;
    private PageInfo mPageInfoMetionMe;
    private boolean mIsRefreshMetionMe;

    private UserStatistics mStatistics = new UserStatistics();
    
    /**
     * Tab types used by addListView and clearCount; clearCount's handler uses the same values to
     * pick which badge to hide.
     */
    private final static int METION_ME = 1;
    private final static int COMMENT = 2;
    private final static int SYSTEM = 3;
    
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId())
            {
                case R.id.btnBack:
                    finish();
                    break;
                case R.id.btnOK:
                    startActivity(new Intent(InformationCenterActivity.this, SearchFriendsActivity.class));
                    break;
                case R.id.RelativeLayout_Comment:
                    // The hint is hidden before switching, then shown again only if the newly
                    // shown tab's list is empty.
                    initHintView(false);
                    mViewComments.setSelected(true);
                    mViewSysMsg.setSelected(false);
                    addListView(COMMENT);
                    // Clearing with METION_ME makes the clear handler hide the comment count
                    // badge.
                    if(mStatistics.getNewCommentCount() > 0)
                    	clearCount(METION_ME);
                    initHintView(mComment.size() > 0 ? false : true);
                    break;
                case R.id.RelativeLayout_System:
                    initHintView(false);
                    mViewComments.setSelected(false);
                    mViewSysMsg.setSelected(true);
                    addListView(SYSTEM);
                    // Clearing with COMMENT makes the clear handler hide the system count badge.
                    if(mStatistics.getNewNotificationCount() > 0)
                    	clearCount(COMMENT);
                    initHintView(mSystem.size() > 0 ? false : true);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_center);

        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        initViews();

        // Counts load once here; badges stay hidden until the statistics task succeeds.
        loadStatistics();
    }

    private void initViews(){
        findViewById(R.id.btnBack).setOnClickListener(mOnClickListener);
        // The title bar's right button leads to finding friends (string info_center_search_friend).
        TextView btnOK = (TextView) findViewById(R.id.btnOK);
        btnOK.setText(R.string.info_center_search_friend);
        btnOK.setOnClickListener(mOnClickListener);

        mList = (LinearLayout) findViewById(R.id.LinearLayout_List);
        mHint = findViewById(R.id.view_hint);
        mViewComments = findViewById(R.id.RelativeLayout_Comment);
        // The comment tab starts selected, so its badge stays hidden by refreshCountView even when
        // new comments exist.
        mViewComments.setSelected(true);
        mViewComments.setOnClickListener(mOnClickListener);
        mViewSysMsg = findViewById(R.id.RelativeLayout_System);
        mViewSysMsg.setOnClickListener(mOnClickListener);
        
        ((TextView)findViewById(R.id.title)).setText(R.string.info_center_title);

        addListView(COMMENT);
    }
    
    /**
     * 显示评论或系统消息列表，首次显示时创建并加载
     * 
     * @param type
     */
    private void addListView(int type) {
        // Only one panel is attached at a time. Each tab's panel is built on first show and then
        // reused, so its list keeps its items when the user switches back.
        mList.removeAllViews();
        switch (type) {
            case COMMENT:
                mHint.setVisibility(View.GONE);
                if (mRefreshLayoutComment == null) {
                    mRefreshLayoutComment = (PullToRefreshLinearLayout) mInflater.inflate(R.layout.panel_pull_fresh_listview, null);
                    mRefreshLayoutComment.setOnRefreshingListener(new PullToRefreshLinearLayout.OnRefreshingListener() {
                        @Override
                        public void onRefreshing() {
                            InformationCenterActivity.this.loadCommentInfo(true);
                        }
                    });

                    mAutoFreshListViewComment = (AutoRefreshListView) mRefreshLayoutComment.findViewById(R.id.AutoRefreshListView_Friend);
                    mAutoFreshListViewComment.setOnRefreshListener(new OnRefreshListener() {

                        @Override
                        public void notifyRefresh() {
                        	InformationCenterActivity.this.loadCommentInfo(false);
                        }
                    });
                    mCommentAdapter = new ExpenserAdapter(InformationCenterActivity.this, mAutoFreshListViewComment);
                    mAutoFreshListViewComment.setAdapter(mCommentAdapter);
                    // The first show of a tab triggers a full load from the first page; later
                    // shows reuse the loaded data.
                    loadCommentInfo(true);
                }
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                mList.addView(mRefreshLayoutComment, params);
                break;
            case SYSTEM:
            	mHint.setVisibility(View.GONE);
                if (mRefreshLayoutSystem == null) {

                    mRefreshLayoutSystem = (PullToRefreshLinearLayout) mInflater.inflate(R.layout.panel_pull_fresh_listview, null);
                    mRefreshLayoutSystem.setOnRefreshingListener(new PullToRefreshLinearLayout.OnRefreshingListener() {
                        @Override
                        public void onRefreshing() {
                            InformationCenterActivity.this.loadSystemInfo(true);
                        }
                    });

                    mAutoFreshListViewSystem = (AutoRefreshListView) mRefreshLayoutSystem.findViewById(R.id.AutoRefreshListView_Friend);
                    mAutoFreshListViewSystem.setOnRefreshListener(new OnRefreshListener() {

                        @Override
                        public void notifyRefresh() {
                        	InformationCenterActivity.this.loadSystemInfo(false);
                        }
                    });
                    mSystemAdapter = new NotificationAdapter(InformationCenterActivity.this, mAutoFreshListViewSystem);
                    mAutoFreshListViewSystem.setAdapter(mSystemAdapter);
                    loadSystemInfo(true);
                }
                LayoutParams paramsSystem = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                mList.addView(mRefreshLayoutSystem, paramsSystem);
                break;
        }
    }
    
    
    /**
     * 刷新站内消息数量显示
     */
    private void refreshCount() {
    	TextView v = (TextView) findViewById(R.id.TextView_Comment_Count);
        refreshCountView(v, mStatistics.getNewCommentCount(), mViewComments);
        v = (TextView) findViewById(R.id.TextView_System_Count);
        refreshCountView(v, mStatistics.getNewNotificationCount(), mViewSysMsg);
    }
    
    /**
     * 未选中的标签有新消息时显示数量，否则隐藏
     * 
     * @param v
     * @param nCount
     * @param tabView
     */
    private void refreshCountView(TextView v, int nCount, View tabView) {
    	// The badge shows only on an unselected tab with a positive count. INVISIBLE keeps its
    	// layout space so the tab does not shift.
    	if(v == null || tabView == null) return;
        if(!tabView.isSelected() && nCount > 0)
        {
            v.setVisibility(View.VISIBLE);
            v.setText(String.valueOf(nCount));
        }
        else v.setVisibility(View.INVISIBLE);
    }

    /**
     * 加载获取所有（站内）消息数量
     */
    private void loadStatistics() {
        TaskFactory pf = TaskFactory.getInstance();
        long userId = (Frame.getInstance()).getAccountId();
        // The task fills mStatistics in place; refreshCount reads it only after the success
        // message arrives.
        pf.createGetUserStatistics(userId, mStatistics, new RefreshTaskCallback(HTTP_GET_STATISTICS));
        pf.run();
    }
    
    /**
     * 清除新消息统计
     * 
     * @param type
     */
    private void clearCount(int type) {
        TaskFactory tf = TaskFactory.getInstance();
        tf.createClearStatisticsTask(type, new ITaskCallback() {
			@Override
			public void onStart(Task task) {}
			@Override
			public boolean onFinish(Task task, Response res) {
				Message msg = mHandler.obtainMessage(HTTP_CLEAR_NEW_STATISTICS, res);
				// arg1 carries the cleared type so the handler knows which badge to hide.
				msg.arg1 = type;
				mHandler.sendMessage(msg);
				return true;
			}
        	
        });
        tf.run();
    }

    /**
     * 拉取评论列表数据
     * 
     * @param isFresh
     */
    private void loadCommentInfo(boolean isFresh) {	
        // A next-page request is skipped when no page was loaded yet, when the last page came back
        // short, or when all items are loaded. For example, with 20 per page and a total of 45,
        // after 40 items the third request runs; after it returns 5, the next one stops because 5
        // < 20.
        if (isFresh == false
                && (mPageInfoComment == null || mContainerComment.size() < mPageInfoComment.getPageSize() || mComment
                        .size() >= mPageInfoComment.getTotalSize())) {
            mAutoFreshListViewComment.onRefreshComplete();
            return;
        }
        // Every load that reaches the server also clears the comment badge.
        clearCount(METION_ME);//加载时清除评论统计
        mAutoFreshListViewComment.setRefresh(true);
        TaskFactory pf = TaskFactory.getInstance();
        mIsRefreshComment = isFresh;
        if (mIsRefreshComment) {
            mPageInfoComment = new PageInfo(1, PAGE_SIZE);
        } else {
            // The next page starts one past the items already held: with 40 loaded it asks from
            // 41.
            mPageInfoComment = new PageInfo(mComment.size() + 1, PAGE_SIZE);
        }
        // The task fills this buffer with just the new page; the handler then appends it to
        // mComment, replacing the list first on a refresh.
        mContainerComment.clear();
        pf.createGetAllCommentMeTask(mPageInfoComment, mContainerComment,
                new RefreshTaskCallback(HTTP_GET_COMMENT));
        pf.run();
    }

    /**
     * 获取最新系统消息
     * 
     * @param isNew
     */
    private void loadSystemInfo(boolean isNew) {
        // Same paging rule as loadCommentInfo, applied to system messages.
        if (isNew == false
                && (mPageInfoSystem == null || mContainerSystem.size() < mPageInfoSystem.getPageSize() || mSystem
                        .size() >= mPageInfoSystem.getTotalSize())) {
            mAutoFreshListViewSystem.onRefreshComplete();
            return;
        }
        mAutoFreshListViewSystem.setRefresh(true);
        TaskFactory pf = TaskFactory.getInstance();
        mIsRefreshSystem = isNew;
        if (isNew) {
            mIsRefreshSystem = true;
            mPageInfoSystem = new PageInfo(1, PAGE_SIZE);
        } else {
            // With 20 system messages loaded, the next request starts at 21.
            mPageInfoSystem = new PageInfo(mSystem.size() + 1, PAGE_SIZE);
        }
        mContainerSystem.clear();
        Frame frame = Frame.getInstance();
        long userId = frame.getAccountId();
        pf.createGetSystemMsgTask(mPageInfoSystem, userId, mContainerSystem,
                new RefreshTaskCallback(HTTP_GET_SYSTEM_MSG));
        pf.run();
    }

    /**
     * 任务刷新回调
     */
    private class RefreshTaskCallback implements ITaskCallback {
        private int mMsgId;

        public RefreshTaskCallback(int nMsgId) {
            this.mMsgId = nMsgId;
        }

        @Override
        public void onStart(Task task) {

        }

        @Override
        public boolean onFinish(Task task, Response res) {
            // Returning true here and in clearCount's callback is what the task framework receives
            // back.
            mHandler.sendMessage(mHandler.obtainMessage(mMsgId, res));
            return true;
        }

    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HTTP_GET_COMMENT:
            	// The pull-to-refresh header and the load-more footer are both ended, whichever
            	// started the load, and on failure too.
            	mRefreshLayoutComment.refreshComplete();
                mAutoFreshListViewComment.onRefreshComplete();
                Response res2 = (Response) msg.obj;
                if (res2.isSucceeded()) {
                	// A refresh replaces the list; a next-page load appends to it.
                	if (mIsRefreshComment) {
	                    mComment.clear();
	                }
	                mComment.addAll(mContainerComment);
	                mCommentAdapter.setExpenserList(mComment);
	                mCommentAdapter.notifyDataSetChanged();
	                if (mViewComments.isSelected())
	                    initHintView(mComment.size() > 0 ? false : true);
                } else {
                    // On failure the list keeps its previous items and only the response note is
                    // shown.
                    Toast.makeText(InformationCenterActivity.this, res2.note, Toast.LENGTH_SHORT).show();
                }
                break;
            case HTTP_CLEAR_NEW_STATISTICS:
            	// Only the badge view is hidden; mStatistics still holds the old count, so a later
            	// refreshCount could show it again.
            	if(msg.arg1 == METION_ME) {
            		View v = findViewById(R.id.TextView_Comment_Count);
            		v.setVisibility(View.INVISIBLE);
            	}
            	if(msg.arg1 == COMMENT) {
            		View v = findViewById(R.id.TextView_System_Count);
            		v.setVisibility(View.INVISIBLE);
            	}
            	break;
            case HTTP_GET_METION_ME:
            	mRefreshLayoutMe.refreshComplete();
                mAutoFreshListViewMe.onRefreshComplete();
                res2 = (Response) msg.obj;
                if (res2.isSucceeded()) {
                	if (mIsRefreshMetionMe) {
	                    mMentionMe.clear();
	                }
	                mMentionMe.addAll(mContainerMetionMe);
	                mExpenserMetionMeAdapter.setExpenserList(mMentionMe);
	                mExpenserMetionMeAdapter.notifyDataSetChanged();
	                initHintView(mMentionMe.size() > 0 ? false : true);
                } else {
                    Toast.makeText(InformationCenterActivity.this, res2.note, Toast.LENGTH_SHORT).show();
                }
                break;
            case HTTP_GET_STATISTICS:
            	res2 = (Response) msg.obj;
                if (res2.isSucceeded()) {
                	refreshCount();
                } else {
                    Toast.makeText(InformationCenterActivity.this, res2.note, Toast.LENGTH_SHORT).show();
                }
                break;
            case HTTP_GET_SYSTEM_MSG:
            	mRefreshLayoutSystem.refreshComplete();
                mAutoFreshListViewSystem.onRefreshComplete();
                // The response is read as a Response posted by RefreshTaskCallback.
                Response res = (Response) msg.obj;
                if (res.isSucceeded()) {
                	if (mIsRefreshSystem) {
	                    mSystem.clear();
	                }
	                mSystem.addAll(mContainerSystem);
	                mSystemAdapter.setNotificationList(mSystem);
	                mSystemAdapter.notifyDataSetChanged();
	                if (mViewSysMsg.isSelected())
	                    initHintView(mSystem.size() > 0 ? false : true);
                } else {
                    Toast.makeText(InformationCenterActivity.this, res.note, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }

    };

    /**
     * 控制是否显示hintView
     * 
     * @param isShowHint
     */
    private void initHintView(boolean isShowHint) {
        // The hint and the list panel are shown one at a time: the hint when the current tab has
        // no items, the list otherwise.
        if (mHint != null) {
            mHint.setVisibility(isShowHint ? View.VISIBLE : View.GONE);
        }
        if (mList != null) {
            mList.setVisibility(isShowHint ? View.GONE : View.VISIBLE);
        }
    }
}
