/*
 * Shows a paged feed of sharings in an auto-refreshing list: pull-to-refresh reloads from the
 * first page, and reaching the end of the list requests the next page. Each fetch runs as a task
 * whose results are merged into mSharings on the UI thread. mPageInfo carries the paging cursor
 * between calls; it is moved forward before a fetch and moved back if the fetch fails. Tapping a
 * row opens its detail screen with request code 2, and onActivityResult writes the edited or
 * deleted sharing back at the same position.
 */
package com.jalvotra.expenser.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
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

public class HomeExpenserManager {
    public static final int HANDLE_DOWNLOAD_SHARING = 1;

    private Activity mActivity;
    private PageInfo mPageInfo = new PageInfo(-19, 20);
    private PullToRefreshLinearLayout mPullFrame;
    /**
     * Set when a fetch starts and cleared in its callback before the UI update is posted; callers
     * read it through isTaskRunning.
     */
    private boolean mIsTaskRunning;
    private ArrayList<Sharing> mSharings = new ArrayList<Sharing>();
    private SharingDetailAdapter mAdapter;
    private AutoRefreshListView mListView;
    private View mHint;
    private View mBtnGotoTop;

    public HomeExpenserManager(Activity activity, View parentView) {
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

        // The adapter is given mSharings itself, so changes to that list show once the views are
        // invalidated or notified.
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
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Display sharing details
                Intent i = new Intent(mActivity, SharingDetailActivity.class);
                // position indexes mSharings directly and is sent back as extra_position, so
                // onActivityResult can update the same entry.
                i.putExtra("sharing", (Parcelable) mSharings.get(position));
                i.putExtra("extra_position", position);
                mActivity.startActivityForResult(i, 2);
            }
        });
        mBtnGotoTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnGotoTop.setVisibility(View.GONE);
                if (mListView != null) {
                    mListView.setSelection(0);
                }
            }
        });
    }

    private void loadingList(final boolean isCleanSharing) {
        // A pull-to-refresh always fetches. A load-more fetches only while the total from the
        // previous fetch is at least the current start index; otherwise both refresh indicators
        // are just stopped.
        if (isCleanSharing || mPageInfo.getTotalSize() >= mPageInfo.getStartIndex()) {
            mIsTaskRunning = true;
            mListView.setRefresh(true);
            // Results land in this local list, so mSharings stays untouched until the fetch
            // succeeds.
            final ArrayList<Sharing> sharings = new ArrayList<Sharing>();
            TaskFactory tf = TaskFactory.getInstance();
            if (!isCleanSharing) {
                // Example: after a refresh at index 1, the next load-more asks for 21, then 41.
                mPageInfo.setStartIndex(mPageInfo.getStartIndex() + 20);
            } else {
                mPageInfo.setStartIndex(1);
            }

            tf.createGetSharingTask(mPageInfo, sharings, new ITaskCallback() {

                @Override
                public void onStart(Task task) {
                }

                @Override
                public boolean onFinish(Task task, final Response res) {
                    mIsTaskRunning = false;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPullFrame.refreshComplete();
                            mListView.onRefreshComplete();

                            if (res.isSucceeded()) {
                                // A successful but empty page adds nothing, and the paging index
                                // stays advanced.
                                if (!isCleanSharing && sharings.size() <= 0) {
                                    /* To refresh load more footer. */
                                } else {

                                    if (isCleanSharing) {
                                        /* Don't clear data until get data successfully. */
                                        mSharings.clear();
                                    }

                                    if (sharings.size() > 0) {
                                        mSharings.addAll(sharings);
                                    }
                                }
                            } else {
                                if (!isCleanSharing) {
                                    // Rolls the index back so a retry asks for the same page: a
                                    // failed request at 21 returns the index to 1, and the next
                                    // attempt requests 21 again.
                                    mPageInfo.setStartIndex(mPageInfo.getStartIndex() - 20);
                                }
                                Toast.makeText(mActivity, res.note, Toast.LENGTH_SHORT).show();
                            }

                            // Runs on success and on failure, so the visibility of the hint and
                            // the list always matches mSharings.
                            initListView();
                        }
                    });
                    return true;
                }
            });
            tf.run();
        } else {
            mPullFrame.refreshComplete();
            mListView.onRefreshComplete();
        }
    }

    private void initListView() {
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
        // A detail screen that returns without RESULT_OK leaves the list as it is.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 2:
                int position = data.getIntExtra("extra_position", 0);
                // The position was recorded at launch, but the list may have shrunk since then
                // through a refresh or an earlier delete, so out-of-range positions are ignored. A
                // missing extra defaults to 0.
                if (position >= 0 && position < mSharings.size()) {
                    Sharing sharing = data.getParcelableExtra("sharing");
                    // A sharing flagged as deleted is removed, which shifts later rows up;
                    // otherwise the returned copy replaces the old entry.
                    if (sharing.isDelete()) {
                        mSharings.remove(position);
                    } else {
                        mSharings.set(position, sharing);
                    }
                    mAdapter.notifyDataSetChanged();
                    initListView();
                }
                break;
        }
    }

    public boolean isTaskRunning() {
        return mIsTaskRunning;
    }

}
