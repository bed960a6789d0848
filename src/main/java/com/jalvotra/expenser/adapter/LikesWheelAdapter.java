/*
 * Feeds a PortraitWheelView with one avatar view per Mood, through the WheelViewAdapter interface.
 * Each item resets to the default avatar and then asks an ImageLoader for the mood user's picture,
 * keyed by URL plus index. The loader is given the wheel's layout as the container for loaded
 * images.
 */
package com.jalvotra.expenser.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.frame.data.Mood;
import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.frame.multimedia.MultimediaRepository;
import com.jalvotra.expenser.util.ImageLoader;
import com.jalvotra.expenser.widget.PortraitWheelView;
import com.jalvotra.expenser.widget.WheelViewAdapter;

import java.util.ArrayList;

public class LikesWheelAdapter implements WheelViewAdapter {

	public MultimediaRepository mRepository = MultimediaRepository
			.getInstance();
	private ArrayList<Mood> mMoods = new ArrayList<Mood>();
	private LayoutInflater mInflater;
	private ImageLoader mLoader;
	private Context mContext;
	private Drawable mDefAvatar;
	private PortraitWheelView mMoodView;

	/**
	 * If any argument is null, the constructor returns early. The empty mood list stays in place,
	 * but the inflater and loader stay null.
	 */
	public LikesWheelAdapter(Context context, PortraitWheelView moodView,
			ArrayList<Mood> moods) {
		if (context == null || moodView == null || moods == null) {
			return;
		}
		mContext = context;
		mMoodView = moodView;
		mMoods = moods;
		mInflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLoader = new ImageLoader(mContext);
		mDefAvatar = mContext.getResources().getDrawable(
				R.drawable.avatar_small);

	}

	@Override
	public int getItemsCount() {
		return mMoods.size();
	}

	@Override
	public View getItem(int index, View cachedView) {
		if (cachedView == null) {
			cachedView = mInflater.inflate(R.layout.item_mood_avatars, null);
		} 
		

		Mood like = mMoods.get(index);

		ImageView view = (ImageView) cachedView.findViewById(R.id.avatar);
		User user = like.getUser();

		view.setImageDrawable(mDefAvatar);
		if (user != null) {
			ImageFile imageFile = user.getAvatar();

			if (imageFile != null) {
				// The index is added to the URL so that repeated avatars at different wheel slots
				// get distinct tags.
				String tag = imageFile.getUrl() + index;
				updateAvatarView(view, imageFile.getUrl(), tag);
			}
		}

		

		return cachedView;
	}

	/**
	 * Loads at size 60, using the wheel's layout as the view group that the loader watches.
	 */
	private void updateAvatarView(ImageView imageViewAvatar, String url,
			Object tag) {
		mLoader.loadImage(mMoodView.getLayout(), imageViewAvatar, tag, url, 60,
				mDefAvatar);
		
	}

	/**
	 * Padding slots reuse the same avatar layout but are left with no image set.
	 */
	@Override
	public View getEmptyItem(View cachedView) {
		return cachedView == null ?mInflater.inflate(R.layout.item_mood_avatars, null) :cachedView;
	}

	@Override
	public int getCenterItemInitIndex() {
		
		return mMoods.size() <= 4 ? mMoods.size() -1  : 4; 
	}

}
