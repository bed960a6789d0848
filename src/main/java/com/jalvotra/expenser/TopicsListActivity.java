/*
 * Shows a paged list of topics for the current city, loaded through a task from TaskFactory.
 * Pulling down the header layout reloads from page 1, and reaching the bottom of the list asks for
 * the next page. The task fills mTopicsContainer, and its onFinish posts a message so mHandler
 * copies the topics into mTopicsList, notifies the adapter and toggles the empty hint.
 * mHttpTaskRunning drops new requests while one is pending, and mIsfresh records whether that
 * pending request replaces the list or appends to it.
 */
package com.jalvotra.expenser;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * 专题列表
 */

public class TopicsListActivity extends BaseActivity {
    /**
     * Message id posted by the task callback and handled in mHandler.
     */
    private static final int HTTP_GET_TOPICS = 1; // 查询专题列表的消息id

    /**
     * Page length passed to every PageInfo this screen builds.
     */
    private static final int PAGE_SIZE = 20;
    private PageInfo mTopicsPageInfo; // 专题分页
    private TopicListAdapter mAdapter; // 专题列表适配器
    /**
     * Copied from mTopicsPageInfo after each response; loadDatas(false) stops paging once
     * mTopicsList.size() reaches it.
     */
    private int mTotalSize; // 数据结果返回总数
    private boolean mIsfresh; // 是否刷新
    /**
     * Filled by the task, then copied into mTopicsList by mHandler; it is cleared before each
     * request.
     */
    private ArrayList<Topic> mTopicsContainer = new ArrayList<Topic>(); // 网络返回数据临时容器
    /**
     * The same instance backs mAdapter, so changes show after notifyDataSetChanged.
     */
    private ArrayList<Topic> mTopicsList = new ArrayList<Topic>(); // 专题列表
    private PullToRefreshLinearLayout mRefreshLayout; // 可下拉刷新的头部布局
    private AutoRefreshListView mListView; // 可底部刷新的列表
    private View mHint; // 提示信息
    /**
     * Set when a request starts and cleared in onFinish; while it is true, loadDatas does nothing.
     */
    private boolean mHttpTaskRunning; // 专题查询是否进行中

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topics_list);
        initView();
        // The first load is a refresh, so it starts at page 1.
        loadDatas(true);

    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(MyApp.s_city + getString(R.string.home_menu_topics));

        View view = findViewById(R.id.btnBack);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });

        findViewById(R.id.btnOK).setVisibility(View.GONE);

        // 提示
        mHint = findViewById(R.id.view_hint);

        mRefreshLayout = (PullToRefreshLinearLayout) findViewById(R.id.refresh_topic);
        mRefreshLayout.setOnRefreshingListener(mOnRefreshingTopicsListener);

        mListView = (AutoRefreshListView) findViewById(R.id.list_topics);
        mListView.setOnRefreshListener(mOnRefreshListener);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or beyond the size of mTopicsList open nothing.
                if(position < mTopicsList.size())
                {
                    Topic topic = mTopicsList.get(position);
                    Intent intent = new Intent(TopicsListActivity.this, DetailTopicActivity.class);
                    // The detail screen gets the topic's id, name and stores through these extras.
                    intent.putExtra("topic_id", topic.getTopicID());
                    intent.putExtra("topic_name", topic.getName());
                    intent.putExtra("topic_stores", topic.getmStores());
                    startActivity(intent);
                }
            }


        });
        mAdapter = new TopicListAdapter(TopicsListActivity.this, mTopicsList, mListView);
        mListView.setAdapter(mAdapter);
    }

    /**
     * 根据列表适配器中的数据个数，控制提示信息的显示，列表的显示
     */
    private void initHint() {
        // When the adapter is empty, the list layout is hidden and mHint is shown; otherwise the
        // reverse.
        mRefreshLayout.setVisibility(mAdapter.isEmpty() ? View.GONE : View.VISIBLE);
        mHint.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);

    }

    private void loadDatas(boolean isfresh) {

        // Paging ends early when nothing has been loaded yet or all items are already shown, for
        // example with 40 shown and a total of 40. onRefreshComplete still ends the list's loading
        // state.
        if (isfresh == false) {
            if (mTopicsPageInfo == null || mTopicsList.size() >= mTotalSize) {
                mListView.onRefreshComplete();
                return;
            }
        }

        // A call made while a request is pending is dropped.
        if (mHttpTaskRunning == false) {
            // mHandler reads this to decide whether to clear the list before adding results.
            mIsfresh = isfresh;
            mHttpTaskRunning = true;
            if (isfresh) {
                mTopicsContainer.clear();
                mListView.setRefresh(true);
                // 刷新 从第一页开始获取数据
                mTopicsPageInfo = new PageInfo(1, PAGE_SIZE);
            }
            else {
                // Paging starts at the next item after those already shown: with 20 topics listed,
                // the PageInfo starts at 21. A refresh always starts at 1.
                mTopicsContainer.clear();
                // 分页，从mTopicsList.size()+1开始获取数据
                mTopicsPageInfo = new PageInfo(mTopicsList.size() + 1, PAGE_SIZE);
            }

            TaskFactory factory = TaskFactory.getInstance();
            factory.creatGetTopicsTask(MyApp.s_city, mTopicsPageInfo, 0, mTopicsContainer,
                    new ITaskCallback() {

                        @Override
                        public void onStart(Task task) {

                        }

                        @Override
                        public boolean onFinish(Task task, Response res) {
                            // The flag is cleared in the callback, before mHandler processes the
                            // result.
                            mHttpTaskRunning = false;
                            // The Response is passed to mHandler so that the views are updated
                            // through the Handler.
                            mHandler.sendMessage(mHandler.obtainMessage(HTTP_GET_TOPICS, res));
                            return false;
                        }
                    });
            factory.run();
        }

    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HTTP_GET_TOPICS:
                Response res = (Response) msg.obj;
                // On failure the list is left unchanged and res.note is shown.
                if (res.isSucceeded() == false) {
                    Toast.makeText(TopicsListActivity.this, res.note, Toast.LENGTH_SHORT).show();
                }
                else {
                    // A refresh replaces the list; paging appends the new topics after the current
                    // ones.
                    if (mIsfresh == true) {
                        mTopicsList.clear();
                    }

                    for (int i = 0; i < mTopicsContainer.size(); i++) {
                        Topic topic = mTopicsContainer.get(i);
                        mTopicsList.add(topic);
                    }
                    mAdapter.notifyDataSetChanged();
                    initHint();
                }
                // Runs on success and on failure, reading the total from mTopicsPageInfo (the
                // object given to the task), then ends both refresh indicators.
                mTotalSize = mTopicsPageInfo.getTotalSize();
                mRefreshLayout.refreshComplete();
                mListView.onRefreshComplete();

            }
        };

    };

    private AutoRefreshListView.OnRefreshListener mOnRefreshListener = new AutoRefreshListView.OnRefreshListener() {
        @Override
        public void notifyRefresh() {

            // Reaching the bottom of the list loads the next page.
            loadDatas(false);
        }
    };

    /**
     * 下拉刷新的事件
     */
    private PullToRefreshLinearLayout.OnRefreshingListener mOnRefreshingTopicsListener = new PullToRefreshLinearLayout.OnRefreshingListener() {
        @Override
        public void onRefreshing() {
            // Pulling down reloads from page 1.
            loadDatas(true);
        }

    };
}
