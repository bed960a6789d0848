/*
 * Shows a paged list of the forwards of one sharing passed in the launching intent, and lets the
 * user open or re-forward any entry, and delete the ones they own. onCreate wires pull-to-refresh
 * to a full reload and the list's auto refresh to loading the next page. Both go through
 * loadingList, which has TaskFactory fill a fresh list and merges it into mSharings on the UI
 * thread. A tapped row is stored in mClickSharing, and every later dialog action (detail, forward,
 * delete) reads that field. initHintView swaps the list for a hint text whenever mSharings is
 * empty.
 */
package com.jalvotra.expenser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.adapter.TranspondListAdapter;
import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.util.NetBlockProgress;
import com.jalvotra.expenser.widget.AutoRefreshListView;
import com.jalvotra.expenser.widget.PullToRefreshLinearLayout;

import java.util.ArrayList;

public class ForwardList extends BaseActivity {

    /**
     * Intent key under which the caller puts the Parcelable Sharing whose forwards are listed;
     * without it the activity finishes at once.
     */
    public static final String EXTRA_SHARING = "extra_sharing";

    /**
     * Dialog id for a row owned by someone else, which gets the menu without a delete entry.
     */
    private static final int TYPE_NO_DELETE = 1;

    // shared by user
    private static final int TYPE_INCLUDE_DELETE = 2;

    // header hint view
    private TextView mHint;

    /**
     * The sharing whose forwards are listed; its id is sent with every page request.
     */
    private Sharing mSharing;

    private AutoRefreshListView mListView;

    /**
     * The adapter is built on the same mSharings list, so changes to that list appear after
     * invalidateViews.
     */
    private TranspondListAdapter mAdapter;

    private PullToRefreshLinearLayout mPullFrame;

    // sharing array
    private ArrayList<Sharing> mSharings = new ArrayList<Sharing>();

    // clicked sharing
    private Sharing mClickSharing;

    // page info
    private PageInfo mPageInfo = new PageInfo(-19, 20); // 20条分享数据

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.comment_list);

        mHint = (TextView) findViewById(R.id.view_hint);

        mSharing = getIntent().getParcelableExtra(EXTRA_SHARING);
        // When the extra is missing the activity finishes, and none of the views or listeners
        // below are set up.
        if (mSharing == null) {
            Log.e(getClass().getName(), "start activity faild, sharing is null.");
            finish();
        }
        else {
            ((TextView) findViewById(R.id.title)).setText(R.string.all_transpond);

            findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // The layout's OK button has no use on this screen.
            findViewById(R.id.btnOK).setVisibility(View.GONE);

            mPullFrame = (PullToRefreshLinearLayout) findViewById(R.id.pullFrame);
            // Pull-to-refresh reloads from the first page and replaces the list.
            mPullFrame.setOnRefreshingListener(new PullToRefreshLinearLayout.OnRefreshingListener() {
                @Override
                public void onRefreshing() {
                    loadingList(true);
                }
            });
            mListView = (AutoRefreshListView) findViewById(R.id.list_view);
            mAdapter = new TranspondListAdapter(this, mListView, mSharings);
            mListView.setAdapter(mAdapter);
            // Reaching the end of the list loads the next page and appends it.
            mListView.setOnRefreshListener(new AutoRefreshListView.OnRefreshListener() {
                @Override
                public void notifyRefresh() {
                    loadingList(false);
                }
            });
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions at or past the list size are ignored, so only rows backed by an
                    // item open a menu.
                    if (position < mSharings.size()) {
                        Sharing s = mSharings.get(position);
                        mClickSharing = s;

                        // The menu that includes delete goes only to the owner of a forward,
                        // matched by comparing its user id with the logged-in account id.
                        if (s.getUser().getId() == Frame.getInstance().getAccountId()) {
                            showDialog(TYPE_INCLUDE_DELETE);
                        }
                        else {
                            showDialog(TYPE_NO_DELETE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the hint and hides the pull frame when mSharings is empty, and does the reverse
     * otherwise; it runs after each load or delete so the screen matches the list.
     */
    private void initHintView() {
        if (mSharings.size() <= 0) {
            mHint.setVisibility(View.VISIBLE);
            mHint.setHint(R.string.txt_forward_hint);
            mPullFrame.setVisibility(View.GONE);
        }
        else {
            mHint.setVisibility(View.GONE);
            mPullFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads one page of forwards: isClean true restarts at index 1 and replaces the list, and
     * false moves the start index forward by 20 and appends. The index is advanced before the
     * request and restored on failure, so a failed load-more can retry the same page.
     */
    private void loadingList(final boolean isClean) {
        // if load more data, start index > total count return.
        if (!isClean && mPageInfo.getTotalSize() < mPageInfo.getStartIndex()) {
            mPullFrame.refreshComplete();
            mListView.onRefreshComplete();
        }
        else {
            mListView.setRefresh(true);

            // The task fills this separate list, so mSharings is changed only inside the UI-thread
            // runnable.
            final ArrayList<Sharing> sharings = new ArrayList<Sharing>();
            TaskFactory tf = TaskFactory.getInstance();

            final int lastStartIndex = mPageInfo.getStartIndex();
            // 加载多页
            if (!isClean) {
                mPageInfo.setStartIndex(lastStartIndex + 20);
            }
            else { // 加载1页
                mPageInfo.setStartIndex(1);
            }
            tf.createGetShareForwardTask(mPageInfo, mSharing.getSharingId(), sharings, new ITaskCallback() {
                @Override
                public void onStart(Task task) {

                }

                @Override
                public boolean onFinish(Task task, final Response res) {
                    // All view and list updates are posted to the UI thread from the task's finish
                    // callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPullFrame.refreshComplete();
                            mListView.onRefreshComplete();

                            if (res.isSucceeded()) {
                                // An empty successful page leaves mSharings as it was, even for a
                                // full reload.
                                if (sharings.size() > 0) {
                                    if (isClean) {
                                        mSharings.clear();
                                    }

                                    mSharings.addAll(sharings);
                                    mListView.invalidateViews();
                                }
                            }
                            else {
                                Toast.makeText(ForwardList.this, res.note, Toast.LENGTH_SHORT).show();

                                // recovery start index.
                                mPageInfo.setStartIndex(lastStartIndex);
                            }

                            initHintView();
                        }
                    });

                    return res.isSucceeded();
                }
                
            });

            // Starts the request set up by the create call above.
            tf.run();
        }
    }

    /**
     * Builds the row menu for each of the two dialog ids. Android's managed dialogs create one
     * dialog per id and reuse it, and the click handlers read mClickSharing only when tapped, so a
     * cached dialog acts on the latest row.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case TYPE_NO_DELETE:
            dialog = new AlertDialog.Builder(this)
                    .setItems(R.array.transpond_operate_nodelete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Item indexes map to actions in the order of the array resource: 0
                            // opens the detail, 1 forwards, 2 closes the menu.
                            switch (which) {
                            case 0:
                                checkDetail();
                                break;
                            case 1:
                                forward();
                                break;
                            case 2:
                                dialog.dismiss();
                                break;

                            default:
                                break;
                            }
                        }
                    })
                    .create();
            break;
        case TYPE_INCLUDE_DELETE:
            dialog = new AlertDialog.Builder(this)
                    .setItems(R.array.transpond_operate, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The owner's menu has an extra entry at index 2 that asks to confirm
                            // a delete, so closing moves to index 3.
                            switch (which) {
                            case 0:
                                checkDetail();
                                break;
                            case 1:
                                forward();
                                break;
                            case 2:
                                showDeleteDialog();
                                break;
                            case 3:
                                dialog.dismiss();
                                break;

                            default:
                                break;
                            }
                        }
                    })
                    .create();
            break;
        }

        return dialog;
    }

    /**
     * Asks for confirmation; only the positive button deletes, and the negative button just
     * closes.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialogTitle);
        builder.setMessage(R.string.sureDeleteForward);
        builder.setPositiveButton(R.string.comfirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delete();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Deletes the tapped forward by setting its delete flag and sending it through the same
     * publish task used for new sharings. A blocking progress indicator shows until the reply; on
     * success the item is removed from mSharings and the list is redrawn.
     */
    private void delete() {
        TaskFactory tf = TaskFactory.getInstance();
        mClickSharing.setDelete(true);
        NetBlockProgress.show(this, null, null);
        tf.createPublishSharingTask(mClickSharing, new ITaskCallback() {
            @Override
            public void onStart(Task task) {

            }

            @Override
            public boolean onFinish(Task task, final Response res) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetBlockProgress.dismiss();

                        if (res.isSucceeded()) {
                            // 删除成功后刷新列表
                            mSharings.remove(mClickSharing);
                            mListView.invalidateViews();
                            Toast.makeText(ForwardList.this, R.string.delete_succeed, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(ForwardList.this, res.note, Toast.LENGTH_SHORT).show();
                        }

                        initHintView();
                    }
                });

                return res.isSucceeded();
            }
        });
        tf.run();
    }

    /**
     * Opens the forward editor for the tapped row under the key "sharing", which ForwardSharing
     * reads.
     */
    private void forward() {
        Intent i = new Intent(this, ForwardSharing.class);
        i.putExtra("sharing", mClickSharing);
        startActivity(i);
    }

    /**
     * Opens the detail screen for the tapped row, passed under the same "sharing" key.
     */
    private void checkDetail() {
        Intent i = new Intent(this, SharingDetailActivity.class);
        i.putExtra("sharing", mClickSharing);
        startActivity(i);
    }

}
