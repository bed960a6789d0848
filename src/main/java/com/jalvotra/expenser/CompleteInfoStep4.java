/*
 * Step 4 suggests users to follow. On display it fetches users matching the step 3 tags and the
 * current city into a list shown through ChooseFriendAdapter. On nextStep it follows the selected
 * users, skipping the request if none are chosen. It then shows step 5 and stores -1 as the resume
 * point to mark the flow finished.
 */
package com.jalvotra.expenser;

import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.jalvotra.expenser.adapter.ChooseFriendAdapter;
import com.jalvotra.expenser.frame.UserProfile;
import com.jalvotra.expenser.frame.data.Follow;
import com.jalvotra.expenser.frame.data.Tag;
import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.util.NetBlockProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 个人信息第四步
 *
 */
public class CompleteInfoStep4 extends CompleteInfoBase {
    /**
     * Filled by the fetch task, then handed to the adapter.
     */
    private ArrayList<User> mUsers = new ArrayList<User>();
    private CompleteInfoActivity mActivity;
    private ArrayList<Tag> mTags;
    private ChooseFriendAdapter mAdapter;
    private ListView mListView;

    public CompleteInfoStep4(ArrayList<Tag> tags) {
        mTags = tags;
    }
    
    @Override
    public int getLayoutId() {
        return R.layout.complete_step4;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.nextStep: {
            // Only the selected users' own ids are sent; the map keys are not used for that.
            HashMap<Long, User> selects = mAdapter.getSelectUser();
            if (selects.size() <= 0) {
                mActivity.redraw(new CompleteInfoStep5());
                // -1 matches no case in the activity's getStep, so a later launch finishes at once
                // instead of resuming.
                UserProfile.setConfig("CompleteInfoStep", -1L);
            } else {
                NetBlockProgress.show(mActivity, null, null);
                ArrayList<Follow> follows = new ArrayList<Follow>();
                TaskFactory tf = TaskFactory.getInstance();
                for (Iterator<Long> iterator = selects.keySet().iterator(); iterator.hasNext();) {
                    // Each selected user becomes a follow entry with the flag true.
                    Follow f = new Follow(selects.get(iterator.next()).getId(), true);
                    follows.add(f);
                }
                tf.createFollowTask(follows, new ITaskCallback() {
                    @Override
                    public void onStart(Task task) {
                    }

                    @Override
                    public boolean onFinish(Task task, final Response res) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                NetBlockProgress.dismiss();
                                // On failure the progress closes and step 4 stays on screen with
                                // no message, so the user can press again.
                                if (res.isSucceeded()) {
                                    mActivity.redraw(new CompleteInfoStep5());
                                    UserProfile.setConfig("CompleteInfoStep", -1L);
                                }
                            }
                        });
                        return res.isSucceeded();
                    }
                });
                tf.run();
            }
            break;
        }
        }
    }

    @Override
    public void initUI(CompleteInfoActivity activity, View parentView, User user) {
        mActivity = activity;
        parentView.findViewById(R.id.nextStep).setOnClickListener(this);

        mListView = (ListView) parentView.findViewById(R.id.lvTags);
        mAdapter = new ChooseFriendAdapter(mActivity, mUsers, mTags, mListView, true);
        mListView.setAdapter(mAdapter);

        NetBlockProgress.show(mActivity, null, null);
        // Only tag ids are sent; an empty tag list still runs the fetch, with no ids.
        ArrayList<Long> tagIds = new ArrayList<Long>();
        for (Tag t : mTags) {
            tagIds.add(t.getId());
        }
        TaskFactory tf = TaskFactory.getInstance();
        tf.createGetUserByTagTask(tagIds, MyApp.s_city, mUsers, new ITaskCallback() {
            @Override
            public void onStart(Task task) {
            }

            @Override
            public boolean onFinish(Task task, final Response res) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetBlockProgress.dismiss();
                        if (res.isSucceeded()) {
                            // An empty result leaves the list as it is; a failure shows the
                            // server's note as a long toast.
                            if (mUsers.size() > 0) {
                                mAdapter.appendData(mUsers);
                            }
                        } else {
                            Toast.makeText(mActivity, res.note, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                return res.isSucceeded();
            }
        });
        tf.run();
    }

    @Override
    public int getStep() {
        return 4;
    }
}
