/*
 * Shows a tag picker run by ChooseTagsManager, prefilled with any tags passed in under CHOOSE_TAG.
 * In search-friends mode the OK button starts SearchFriendsResultActivity with the selected tags
 * and keeps this screen open. Otherwise it returns the tags to the caller as the result and
 * finishes.
 */
package com.jalvotra.expenser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.jalvotra.expenser.frame.data.Tag;
import com.jalvotra.expenser.manager.ChooseTagsManager;

import java.util.ArrayList;

/**
 * use this activity to choose tags, please call {@link #startActivityForResult(Intent, int)}
 * and call method {@link android.app.Activity#onActivityResult(int, int, Intent)} to handle the result,
 * and the result tags will be returned in the param named {@link #CHOOSE_TAG} of the data 
 * you got.
 * 
 */
public class ChooseTagActivity extends BaseActivity {

    public static final String EXTRA_IS_RECOMMENT = "extra_is_recoment";
    public static final String CHOOSE_TAG = "choose_tag";
    public static final String EXTRA_IS_SEARCH_FRIENDS = "extra_is_search_friends";
    
	private ChooseTagsManager mTagsManager;
	private boolean mIsSearchFriends;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent i = getIntent();
        
        // This is null when the caller passed no tags, and it is handed to ChooseTagsManager
        // unchanged.
        ArrayList<Tag> tags
        	= i.getParcelableArrayListExtra(CHOOSE_TAG);
        
        mIsSearchFriends = i.getBooleanExtra(EXTRA_IS_SEARCH_FRIENDS, false);
        
        setContentView(R.layout.activity_search_friend_choose_tags);
        
        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(mOnClickListener);
        
        Button btnOk = (Button) findViewById(R.id.btnOK);
        // The flag only changes the OK label and what onSearch does with the selection.
        if (mIsSearchFriends) {
        	btnOk.setText(R.string.search_friend_search);
        } else {
        	btnOk.setText(R.string.comfirm);
        }
        btnOk.setOnClickListener(mOnClickListener);
        mTagsManager = new ChooseTagsManager(this, tags);
        mTagsManager.setTitle(R.string.search_friend_tag_title);
    }
    
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			case R.id.btnOK:
				onSearch();
				break;
			default:
				break;
			}
			
		}
	};
	
	private void onSearch() {
		ArrayList<Tag> tags = mTagsManager.getSelectedTags();
		if (mIsSearchFriends) {
			// A search needs at least one tag, and an empty or null selection only shows a toast.
			if (tags != null && tags.size() > 0) {
				Intent intent = new Intent(this, SearchFriendsResultActivity.class);
				intent.putExtra("result_type", 3);
				// The tags are sent as a Tag array under "tags", together with result type 3,
				// rather than as a list.
				Tag[] arrayTags = new Tag[tags.size()];
				tags.toArray(arrayTags);
				intent.putExtra("tags", arrayTags);
				startActivity(intent);
			} else {
				Toast.makeText(this, R.string.search_friend_no_tag, Toast.LENGTH_SHORT).show();
			}
		} else {
			// The selection is written back into the launching intent under CHOOSE_TAG, and this
			// intent is returned with RESULT_OK.
			Intent i = getIntent();
			i.putParcelableArrayListExtra(CHOOSE_TAG, tags);
			setResult(RESULT_OK, i);
			finish();
		}
	}
    
}
