/*
 * Feeds user avatars to a PortraitWheelView through the WheelViewAdapter interface. Each wheel
 * item is an item_mood_avatars view whose avatar ImageLoader loads into the wheel's layout, keyed
 * by URL plus index, with a default avatar. getCenterItemInitIndex picks which user the wheel
 * starts on.
 */
package com.jalvotra.expenser.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.frame.multimedia.MultimediaRepository;
import com.jalvotra.expenser.util.ImageLoader;
import com.jalvotra.expenser.widget.PortraitWheelView;
import com.jalvotra.expenser.widget.WheelViewAdapter;

import java.util.ArrayList;

public class UsersWheelAdapter implements WheelViewAdapter {

	private Context mContext;
	public MultimediaRepository mRepository = MultimediaRepository.getInstance();
	private LayoutInflater mInflater;
	private PortraitWheelView mMoodView;
	private ArrayList<User> mUsers = new ArrayList<User>();
	private ImageLoader mLoader;
	private Drawable mDefAvatar;
	
	public UsersWheelAdapter(Context context, PortraitWheelView moodView, 
								ArrayList<User> users) {
		// Any null argument makes it return early; mUsers then keeps its empty initial list, so
		// the wheel reports zero items.
		if (context == null || moodView == null
			|| users == null) {
			return;
		}
		
		this.mContext = context;
		this.mMoodView = moodView;
		this.mUsers = users;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mLoader = new ImageLoader(mContext);
		this.mDefAvatar = mContext.getResources().getDrawable(R.drawable.avatar_small);
	}
	
	@Override
	public int getItemsCount() {
		return mUsers.size();
	}

	@Override
	public View getItem(int index, View cachedView) {
		// The cached view is reused when given, and users without an avatar get no load call.
		if (cachedView == null) {
			cachedView = mInflater.inflate(R.layout.item_mood_avatars, null);
		}
		
		ImageView view = (ImageView) cachedView.findViewById(R.id.avatar);
		
		User item = mUsers.get(index);
		if (item != null) {
			ImageFile imageFile = item.getAvatar();
			if (imageFile != null) {
				// The key is the URL with the index appended, so index 2 appends "2" and the same
				// URL at two indexes gives distinct keys.
				String tag = imageFile.getUrl() + index;
				updateAvatarView(view, imageFile.getUrl(), tag);
			}
		}
		
		return cachedView;
	}
	private void updateAvatarView(ImageView imageViewAvatar, String url, Object tag) {
		mLoader.loadImage(mMoodView.getLayout(), imageViewAvatar, tag, url, 60, mDefAvatar);
	}
	@Override
	public View getEmptyItem(View cachedView) {
		return cachedView == null ? mInflater.inflate(R.layout.item_mood_avatars, null) :
									cachedView;
	}

	@Override
	public int getCenterItemInitIndex() {
		// Starts at the last user when there are at most 4, otherwise at index 4: 3 users give 2,
		// 10 give 4, and 0 give -1.
		return mUsers.size() <= 4 ? mUsers.size()-1 : 4;
	}

}
