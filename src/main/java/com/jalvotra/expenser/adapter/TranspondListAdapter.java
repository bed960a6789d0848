/*
 * Binds Sharing items to comment rows, each with an avatar, a nickname, a formatted time and the
 * content. The adapter is its own click listener: each avatar carries the row's Sharing as its
 * tag. Tapping an avatar opens UserZoneActivity with that Sharing's user id as "user_id". Avatars
 * load through a ListImageLoader tied to the list and keyed by the Sharing object.
 */
package com.jalvotra.expenser.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.UserZoneActivity;
import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.util.DateUtil;
import com.jalvotra.expenser.util.ListImageLoader;

import java.util.ArrayList;

public class TranspondListAdapter extends BaseAdapter implements View.OnClickListener {
	
	private LayoutInflater mInflater;
	private ListView mListView;
	private ArrayList<Sharing> mSharing;
	private Context mContext;
	private ListImageLoader mLoader;
	private Drawable mDefAvatar;
	
	public TranspondListAdapter(Context context, ListView listView, ArrayList<Sharing> sharing) {
		if (context == null || listView == null || sharing == null) {
			return;
		}
		
		mContext = context;
		mListView = listView;
		mSharing = sharing;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLoader = new ListImageLoader(mContext, mListView);
		mDefAvatar = mContext.getResources().getDrawable(R.drawable.avatar_small);
	}

	@Override
	public int getCount() {
		return mSharing.size();
	}

	@Override
	public Object getItem(int position) {
		return mSharing.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the Sharing ids, not positions.
		return mSharing.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_comment_list, null);
		}
		
		Sharing item = (Sharing) getItem(position);
		if (item != null) {
			View view = convertView.findViewById(R.id.avatar);
			// The tag is the Sharing itself, so onClick can reach its user.
			view.setTag(item);
			if (view != null) {
				ImageView imageView = (ImageView) view;
				imageView.setOnClickListener(this);
		
				ImageFile imageFile = item.getUser().getAvatar();
				// Only users with an avatar start a load, and its key is the Sharing object rather
				// than a URL string.
				if (imageFile != null) {
					mLoader.loadImage(mListView, imageView, item, imageFile.getUrl(), 60, mDefAvatar, position);
				}
			}
			
			view = convertView.findViewById(R.id.nickname);
			if (view != null) {
				((TextView) view).setText(item.getUser().getNickname());
			}
			
			view = convertView.findViewById(R.id.time);
			if (view != null) {
				((TextView) view).setText(DateUtil.formatSharingTime(mContext, item
						.getTime()));
			}
			
			view = convertView.findViewById(R.id.content);
			if (view != null) {
				((TextView) view).setText(item.getContent());
			}
		}

			return convertView;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.avatar:
			Intent intent = new Intent(mContext, UserZoneActivity.class);
			Sharing item = (Sharing) v.getTag();
			// The Sharing stored as the avatar's tag in getView gives the user id passed on.
			intent.putExtra("user_id", item.getUser().getId());
			mContext.startActivity(intent);
			break;
		default:
			break;
		}
	}
}
