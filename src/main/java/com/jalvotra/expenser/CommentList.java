/*
 * Shows every comment of one Sharing, which is passed in the launch intent under EXTRA_SHARING,
 * loading them in pages of 20 through the task factory. Pull-to-refresh reloads from the first
 * item, while the list's own refresh appends the next page; both go through loadingList, whose
 * callback merges results into mComments on the UI thread. Tapping a comment opens a menu to reply
 * or, when the current account wrote the comment or owns the sharing, to delete it. The tapped
 * comment is kept in mClickComment for reply and delete.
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

import com.jalvotra.expenser.adapter.CommentListAdapter;
import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.Comment;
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

public class CommentList extends BaseActivity {
	public static final String EXTRA_SHARING = "extra_sharing";
	/**
	 * Dialog ids for showDialog and onCreateDialog; the two menus differ only in whether delete is
	 * offered.
	 */
	private static final int TYPE_NO_DELETE = 1; 
	private static final int TYPE_INCLUDE_DELETE = 2; 
	private PullToRefreshLinearLayout mPullFrame;
	private AutoRefreshListView mListView;
	private Sharing mSharing;
	/**
	 * Paging window shared across loads. The start index advances by 20 per page and resets to 1
	 * on a clean reload; starting at -19 makes the first appending load ask from index 1 (-19 +
	 * 20).
	 */
	private PageInfo mPageInfo = new PageInfo(-19, 20);
	private CommentListAdapter mAdapter;
	private ArrayList<Comment> mComments = new ArrayList<Comment>();	
	private TextView mHint;
	/**
	 * Set on each tap before the menu shows; reply and delete both act on it.
	 */
	private Comment mClickComment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_list);
		mHint = (TextView)findViewById(R.id.view_hint);
		mSharing = (Sharing) getIntent().getParcelableExtra(EXTRA_SHARING);
		// Without the sharing nothing can be loaded, so the activity closes before any view is
		// wired.
		if (mSharing == null) {
			Log.e(getClass().getName(), "start activity faild, sharing is null.");
			finish();
			return;
		}
		((TextView)findViewById(R.id.title)).setText(R.string.all_comment);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btnOK).setVisibility(View.GONE);
		
		mPullFrame = (PullToRefreshLinearLayout)findViewById(R.id.pullFrame);
		mPullFrame.setOnRefreshingListener(new PullToRefreshLinearLayout.OnRefreshingListener() {		
			@Override
			public void onRefreshing() {
				loadingList(true);
			}
		});	
		mListView = (AutoRefreshListView)findViewById(R.id.list_view);
		mAdapter = new CommentListAdapter(this, mListView, mComments);
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(new AutoRefreshListView.OnRefreshListener() {		
			@Override
			public void notifyRefresh() {
				loadingList(false);
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (position < mComments.size()) {
					Comment c = mComments.get(position);
					mClickComment = c;
					// Comments without a user open no menu at all.
					long myUserId = Frame.getInstance().getAccountId();
					if (c.getUser() != null) {
						if (c.getUser().getId() == myUserId || mSharing.getUser().getId() == myUserId){
							showDialog(TYPE_INCLUDE_DELETE);
						}else{
							showDialog(TYPE_NO_DELETE);
						}
					}
				}
			}
		});
		
	}
	
	/**
	 * Toggles between the hint and the list, so exactly one of them is visible.
	 */
	private void initHintView() {
		if(mComments.size() <= 0){
			mHint.setVisibility(View.VISIBLE);
			mPullFrame.setVisibility(View.GONE);
			mHint.setHint(R.string.txt_comment_hint);
		}else{
			mHint.setVisibility(View.GONE);
			mPullFrame.setVisibility(View.VISIBLE);
		}
	}
	
	private void loadingList(final boolean isClean) {
		// Stops appending once the start index has passed the total; for example, with a total of
		// 35, a call at start index 41 returns at once. A clean reload always runs.
		if (!isClean && (mPageInfo.getTotalSize() < mPageInfo.getStartIndex())) {
			mPullFrame.refreshComplete();
			mListView.onRefreshComplete();
			return;
		}
		mListView.setRefresh(true);
		final ArrayList<Comment> comments = new ArrayList<Comment>();
		final TaskFactory tf = TaskFactory.getInstance();
		// Saved so that a failed load can restore the window.
		final int lastStartIndex = mPageInfo.getStartIndex();
		if (!isClean) {
			// For example, start index 1 becomes 21.
			mPageInfo.setStartIndex(lastStartIndex + 20);
		}else{
			mPageInfo.setStartIndex(1);
		}
		// The task fills the local comments list, which is merged into mComments only in the
		// callback.
		tf.createGetShareCommentTask(mPageInfo, mSharing.getSharingId(), comments,
				new ITaskCallback() {
					@Override
					public void onStart(Task task) {
					}
					@Override
					public boolean onFinish(Task task, final Response res) {
						// Views and mComments are touched only inside runOnUiThread, even though
						// onFinish may run on another thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mPullFrame.refreshComplete();
								mListView.onRefreshComplete();
								if (res.isSucceeded()) {
									// A successful but empty result leaves the list untouched,
									// unless it is a clean reload.
									if (comments.size() > 0 || isClean) {
										if (isClean) {
											mComments.clear();
										}
										mComments.addAll(comments);
										mListView.invalidateViews();
									}
								} else {
									Toast.makeText(CommentList.this, res.note,
											Toast.LENGTH_SHORT).show();
									// Rolling back the start index makes the next attempt request
									// the same page again.
									mPageInfo.setStartIndex(lastStartIndex);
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
	 * Each action is chosen by its position in the menu, so these cases depend on the item order
	 * of the two string arrays.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TYPE_NO_DELETE:
			dialog = new AlertDialog.Builder(this).setItems(R.array.comment_operate_nodelete,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								reply();
								break;
							case 1:
								dialog.dismiss();
								break;
							default:
								break;
							}
						}
					}).create();
			break;
		case TYPE_INCLUDE_DELETE:
			dialog = new AlertDialog.Builder(this)
			.setItems(R.array.comment_operate, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						reply();
						break;
					case 1:
						showDeleteDialog();
						break;
					case 2:
						dialog.dismiss();
						break;
					default:
						break;
					}
				}
			}).create();
			break;
		default:
			break;
		}
		return dialog;
	}
	
	private void showDeleteDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialogTitle);
		builder.setMessage(R.string.sureDeleteComment);
		builder.setPositiveButton(R.string.comfirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				delete();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void delete(){
		final TaskFactory tf = TaskFactory.getInstance();
		// The comment is marked as deleted and sent through createCommentTask; the flag is set
		// before the request is made.
		mClickComment.setDelete(true);
		NetBlockProgress.show(this, null, null);
		tf.createCommentTask(mClickComment, new ITaskCallback() {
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
							// The tapped comment is removed locally only after the server reports
							// success.
							mComments.remove(mClickComment);
							mListView.invalidateViews();
							Toast.makeText(CommentList.this, R.string.delete_succeed,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(CommentList.this, res.note,
									Toast.LENGTH_SHORT).show();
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
	 * Links the tapped comment to its sharing and passes both to PublishComment under "sharing"
	 * and "extra_comment".
	 */
	private void reply() {
		Intent i = new Intent(this, PublishComment.class);
		mClickComment.setSharing(mSharing);
		i.putExtra("sharing", mSharing);
		i.putExtra("extra_comment", mClickComment);
		startActivity(i);
	}

	@Override
	public void finish(){
		super.finish();
	}
}
