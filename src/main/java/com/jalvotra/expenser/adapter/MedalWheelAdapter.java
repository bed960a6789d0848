/*
 * Supplies medal images to a PortraitWheelView through the WheelViewAdapter interface. getItem
 * binds a medal's picture into a reused or freshly inflated item view, and getCenterItemInitIndex
 * picks the starting slot.
 */
package com.jalvotra.expenser.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.frame.data.Medal;
import com.jalvotra.expenser.frame.multimedia.MultimediaRepository;
import com.jalvotra.expenser.util.ImageLoader;
import com.jalvotra.expenser.widget.PortraitWheelView;
import com.jalvotra.expenser.widget.WheelViewAdapter;

import java.util.ArrayList;

public class MedalWheelAdapter implements WheelViewAdapter {
	private Context mContext;
	private PortraitWheelView mMedalView;
	public MultimediaRepository mRepository = MultimediaRepository.getInstance();
	private ArrayList<Medal> mMedals;
	private LayoutInflater mInflater;
	private ImageLoader mLoader;

	public MedalWheelAdapter(Context context, PortraitWheelView medalView, ArrayList<Medal> medals) {
		mMedals = new ArrayList<Medal>();

		// If any argument is null, the adapter keeps an empty list and leaves the inflater and
		// loader unset, so getItemsCount reports 0.
		if (context != null && medalView != null && medals != null) {
			this.mContext = context;
			this.mMedalView = medalView;
			this.mMedals = medals;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mLoader = new ImageLoader(mContext);
		}

	}

	@Override
	public int getItemsCount() {
		return mMedals.size();
	}

	@Override
	public View getItem(int index, View cachedView) {
		if (cachedView == null) cachedView = mInflater.inflate(R.layout.item_mood_avatars, null);
		
		final Medal medal = mMedals.get(index);
		ImageView imageViewAvatar = (ImageView) cachedView.findViewById(R.id.avatar);
		
		if( medal != null ) {
			ImageFile imageFile = (medal.getImg());
			if (imageFile != null) {
				String avatarUrl = imageFile.getUrl();
				// The load key joins the URL with the index, so the same image at two wheel
				// positions gets distinct keys. String.valueOf turns a null URL into the text
				// null.
				String result = new StringBuilder(String.valueOf(avatarUrl)).append(index).toString();
				updateAvatarView(imageViewAvatar, avatarUrl, result);
			}
		}
		return cachedView;
	}
	private void updateAvatarView(ImageView imageViewAvatar, String avatarUrl, Object id) {
		mLoader.loadImage(mMedalView.getLayout(), imageViewAvatar,  id, avatarUrl, 16 * 60, null);

	}
	@Override
	public View getEmptyItem(View cachedView) {
		if (cachedView == null) cachedView = mInflater.inflate(R.layout.item_mood_avatars, null);
		return cachedView;
	}

	@Override
	public int getCenterItemInitIndex() {
		// Starts on the last medal when there are four or fewer, otherwise on index 4: 3 medals
		// give 2, 10 give 4, and an empty list gives -1.
		return (mMedals.size() <= 4?mMedals.size() - 1:4);
	}

}
