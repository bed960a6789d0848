/*
 * Fills the tag ListView with the recommended tags and marks those whose ids match the tags passed
 * in. It then keeps mSelectedTags in step as the adapter reports rows being ticked or unticked.
 * The constructor does all of the set-up, so the activity's layout must already hold the list
 * view.
 */
package com.jalvotra.expenser.manager;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.adapter.TagsAdapter;
import com.jalvotra.expenser.data.TagData;
import com.jalvotra.expenser.frame.data.Tag;
import com.jalvotra.expenser.util.HelpUtil;

import java.util.ArrayList;

public class ChooseTagsManager {

    private Activity mActivity;
    private ArrayList<Tag> mSelectedTags = new ArrayList<Tag>();
    private TagsAdapter mTagsAdapter;

    private int mTitle;

    /**
     * Returns the live selection list itself, which keeps changing as rows are ticked and
     * unticked.
     */
    public ArrayList<Tag> getSelectedTags() {
        return mSelectedTags;
    }
    
    public void setTitle(int title) {
        this.mTitle = title;
        ((TextView) mActivity.findViewById(R.id.title)).setText(title);
    }

    public ChooseTagsManager(Activity activity, ArrayList<Tag> choosedTags) {
        this.mActivity = activity;
        initChooseTags(choosedTags);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * initChooseTags hands it to the adapter.
     */
    TagsAdapter.OnChooseTagListener mOnChooseTagListener = new TagsAdapter.OnChooseTagListener() {

        @Override
        public void onChooseTag(boolean isChoosed, Tag tag) {
            if (isChoosed) {
                mSelectedTags.add(tag);
            } else {
                mSelectedTags.remove(tag);
            }
        }
    };

    @SuppressWarnings("unchecked")
    private void initChooseTags(ArrayList<Tag> choosedTags) {

        mSelectedTags.clear();

        if (mTitle > 0) {
            TextView title = (TextView) mActivity.findViewById(R.id.title);
            title.setText(mTitle);
        }

        ListView listViewTags = (ListView) mActivity.findViewById(R.id.ListView_Tags);

        ArrayList<TagData> tags = HelpUtil.getRecommendTags();

        if (choosedTags != null) {

            for (int i = 0; i < tags.size(); i++) {
                long id = tags.get(i).getTag().getId();
                // Tags are matched by id, not by object. The break stops at the first match, so
                // each recommended tag is selected once even if its id repeats in choosedTags.
                // Chosen tags that are missing from the recommended list are dropped from the
                // selection.
                for (int j = 0; j < choosedTags.size(); j++) {
                    if (choosedTags.get(j).getId() == id) {
                        tags.get(i).setChoose(true);
                        mSelectedTags.add(tags.get(i).getTag());
                        break;
                    }
                }
            }
        }

        mTagsAdapter = new TagsAdapter(mActivity);
        mTagsAdapter.setOnChooseTagListener(mOnChooseTagListener);
        mTagsAdapter.setTags(tags);
        listViewTags.setAdapter(mTagsAdapter);
    }

}
