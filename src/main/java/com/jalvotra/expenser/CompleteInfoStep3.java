/*
 * Step 3 lists recommended tags and records which ones the user picks. On nextStep the picks
 * replace the user's interests and the user is uploaded. The activity then builds step 4 from this
 * same instance's list through getTags.
 */
package com.jalvotra.expenser;

import android.view.View;
import android.widget.ListView;

import com.jalvotra.expenser.adapter.TagsAdapter;
import com.jalvotra.expenser.frame.data.Tag;
import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.util.HelpUtil;

import java.util.ArrayList;

/**
 * 个人信息第三步
 *
 */
public class CompleteInfoStep3 extends CompleteInfoBase implements TagsAdapter.OnChooseTagListener {

    private CompleteInfoActivity mActivity;
    /**
     * Current picks in the order they were made; a tag toggled off is removed by equality.
     */
    private ArrayList<Tag> mSearchTags = new ArrayList<Tag>();
    private User mUser;

    @Override
    public int getLayoutId() {
        return R.layout.complete_tags;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.nextStep:
            onNextStep();
            break;
        }
    }

    @Override
    public void initUI(CompleteInfoActivity activity, View parentView, User user) {
        mActivity = activity;
        mUser = user;
        parentView.findViewById(R.id.nextStep).setOnClickListener(this);
        ListView lv = (ListView) parentView.findViewById(R.id.lvTags);
        TagsAdapter adapter = new TagsAdapter(mActivity);
        adapter.setOnChooseTagListener(this);
        adapter.setTags(HelpUtil.getRecommendTags());
        lv.setAdapter(adapter);
    }

    private void onNextStep() {
        ArrayList<Tag> interest = mUser.getInterest();
        // Cleared first so the interests equal exactly the current picks, not old ones plus new.
        interest.clear();
        interest.addAll(mSearchTags);
        mActivity.sendUserInfo(4);
    }

    @Override
    public int getStep() {
        return 3;
    }

    @Override
    public void onChooseTag(boolean isChoose, Tag tag) {
        if (isChoose) {
            mSearchTags.add(tag);
        } else {
            mSearchTags.remove(tag);
        }
    }
    
    /**
     * Returns the live list, not a copy, so step 4 holds the same reference.
     */
    public ArrayList<Tag> getTags() {
        return mSearchTags;
    }
}
