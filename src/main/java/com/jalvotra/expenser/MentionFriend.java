/*
 * Lets the user pick people from the paged list of accounts they follow and returns the chosen
 * nicknames to the caller. Pages load only when the list view calls notifyRefresh, through
 * createFindFollowTask. The task callback moves to the UI thread to append results and to switch
 * between the hint and the list. Confirming builds one "@nickname " string from the adapter's
 * selection and finishes with RESULT_OK.
 */
package com.jalvotra.expenser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.adapter.ChooseFriendAdapter;
import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.util.NetBlockProgress;
import com.jalvotra.expenser.widget.AutoRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MentionFriend extends BaseActivity implements View.OnClickListener {

	/** 选中的用户信息 */
	public static final String EXTRA_FRIEND = "extra_friend";
	private AutoRefreshListView mListView;
	private ChooseFriendAdapter mAdapter;
	private TextView mHint;
	/**
	 * The start index begins at -19, so the first load advances it by 20 to 1, and later loads
	 * request 21, 41 and so on.
	 */
	private PageInfo mPageInfo = new PageInfo(-19, 20);
	private ArrayList<User> mUsers = new ArrayList<User>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_friend);
		findViewById(R.id.btnBack).setOnClickListener(this);
		TextView tvOK = (TextView) findViewById(R.id.btnOK);
		tvOK.setText(R.string.comfirm);
		tvOK.setOnClickListener(this);
		mHint = (TextView) findViewById(R.id.view_hint);
		((TextView) findViewById(R.id.title)).setText(R.string.findPeople);
		mListView = (AutoRefreshListView) findViewById(R.id.list_view);
		mAdapter = new ChooseFriendAdapter(this, mUsers, mListView, false);
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(new AutoRefreshListView.OnRefreshListener() {
			@Override
			public void notifyRefresh() {
				loadingList();
			}
		});
	}

	private void loadingList() {
		// Stops once the start index passes the total. With a total of 35 and a start index of 41,
		// the call only ends the refresh indicator.
		if (mPageInfo.getTotalSize() < mPageInfo.getStartIndex()) {
			mListView.onRefreshComplete();
			return;
		}

		mListView.setRefresh(true);
		NetBlockProgress.show(this, null, null);
		// A new list for each request; its users reach the adapter only on success and only if
		// there are any.
		final ArrayList<User> users = new ArrayList<User>();
		TaskFactory tf = TaskFactory.getInstance();
		// The index advances before the request is sent, and the failure branch moves it back.
		mPageInfo.setStartIndex(mPageInfo.getStartIndex() + 20);
		tf.createFindFollowTask(mPageInfo, (int) Frame.getInstance()
				.getAccountId(), users, new ITaskCallback() {
			@Override
			public void onStart(Task task) {
			}

			@Override
			public boolean onFinish(Task task, final Response res) {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						NetBlockProgress.dismiss();
						mListView.onRefreshComplete();
						if (res.isSucceeded()) {
							if (users.size() > 0) {
								mAdapter.appendData(users);
							}
						} else {

							Toast.makeText(
									MentionFriend.this,
									res.note,
									Toast.LENGTH_SHORT).show();

							// Moving the index back makes the next attempt request the same page
							// again.
							mPageInfo.setStartIndex(mPageInfo.getStartIndex()
									- 20);
						}

						// The hint and the list always have opposite visibility, decided by
						// whether the adapter holds any users.
						mHint.setVisibility(mAdapter.isEmpty() ? View.VISIBLE
								: View.GONE);
						mListView
								.setVisibility(!mAdapter.isEmpty() ? View.VISIBLE
										: View.GONE);
						mHint.setHint(getString(R.string.txt_follows_hint));

					}
				});

				return true;
			}
		});
		tf.run();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnOK:
			// The result goes back on this activity's own launch intent. Names come in the
			// HashMap's key order, each followed by a space, and an empty selection gives an empty
			// string.
			Intent i = getIntent();
			HashMap<Long, User> users = mAdapter.getSelectUser();
			Iterator<Long> it = users.keySet().iterator();
			StringBuilder sb = new StringBuilder();
			while (it.hasNext()) {
				sb.append("@" + users.get(it.next()).getNickname() + " ");
			}
			i.putExtra(EXTRA_FRIEND, sb.toString());
			setResult(RESULT_OK, i);
			finish();
			break;

		default:
			break;
		}

	}

}
