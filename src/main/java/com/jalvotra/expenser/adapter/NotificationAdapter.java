/*
 * Binds notifications to ListView rows showing the content, a formatted time, the sender's
 * nickname and the sender's avatar. The caller supplies the list through setNotificationList, and
 * getView reads it by position, reusing rows through a ViewHolder kept in each view's tag. Avatars
 * load asynchronously through a ListImageLoader bound to the same ListView, and tapping a row
 * opens UserZoneActivity for the sender.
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
import com.jalvotra.expenser.frame.data.Notification;
import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.util.DateUtil;
import com.jalvotra.expenser.util.ListImageLoader;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<Notification> mNotificationList = new ArrayList<Notification>();
	private LayoutInflater mLayoutInflater;
	private Drawable mDefAvatar;
	private ListView mListView;
	private ListImageLoader mLoader;
	

	public NotificationAdapter (Context context, ListView listView) {
		mContext = context;
		mListView = listView;
		mLoader = new ListImageLoader(mContext, mListView);
		mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDefAvatar = mContext.getResources().getDrawable(R.drawable.avatar_small);
	}
	
	public ArrayList<Notification> getNotificationList() {
		return mNotificationList;
	}

	/**
	 * Stores the given list itself and does not call notifyDataSetChanged, so the caller must
	 * trigger a refresh after replacing it.
	 */
	public void setNotificationList(ArrayList<Notification> notificationList) {
		this.mNotificationList = notificationList;
	}

	@Override
	public int getCount() {
		return mNotificationList.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no item object or stable id; getView reads the list directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Notification notification = mNotificationList.get(position);
		ViewHolder viewHolder;
		
		if (convertView == null) {
			viewHolder = new ViewHolder();
			
            convertView = mLayoutInflater.inflate(R.layout.item_notification, null);
            viewHolder.content = (TextView)convertView.findViewById(R.id.TextView_Content);
            viewHolder.userAvatar = (ImageView)convertView.findViewById(R.id.userAvatar);
            viewHolder.time = (TextView)convertView.findViewById(R.id.TextView_Time);
            viewHolder.userName = (TextView)convertView.findViewById(R.id.userName);
            
			convertView.setTag(viewHolder);
		}
		
		viewHolder = (ViewHolder)convertView.getTag();

		viewHolder.content.setText(notification.getContent());
		viewHolder.time.setText(DateUtil.formatSharingTime(mContext, notification.getTime()));

		final User user = notification.getUser();
		// Name and avatar are reset first because a recycled row may still show the previous
		// sender. A notification without a user keeps the blank name and the default avatar.
		viewHolder.userName.setText("");
		viewHolder.userAvatar.setImageDrawable(mDefAvatar);
		if (user != null) {
			viewHolder.userName.setText(notification.getUser().getNickname());
			
			ImageFile imageFile = notification.getUser().getAvatar();
			if (imageFile != null) {
				// The key pairs the user id with the avatar URL; the default avatar and the row
				// position are passed to the loader along with it.
				AvatarTag urlKey = new AvatarTag(user.getId(), imageFile.getUrl());
				String avatarUrl = imageFile.getUrl();
				mLoader.loadImage(mListView, viewHolder.userAvatar, urlKey, avatarUrl, 4 * 15, mDefAvatar, position);
			}
			
		}
			

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The click handler is rebuilt on every bind and captures this row's user. Rows
				// without a user ignore taps; the others start UserZoneActivity with the id under
				// user_id.
				if (user == null) return;
				Intent intent = new Intent(mContext, UserZoneActivity.class);
				intent.putExtra("user_id", user.getId());
				mContext.startActivity(intent);
			}
		});
		
		return convertView;
	}

	public static class ViewHolder {
		public TextView content;
		public TextView time;
		public ImageView userAvatar;
		public TextView userName;
	}
	
	/**
	 * Non-static inner class holding the two values that make up an avatar load key.
	 */
	class AvatarTag {
		public long mUserId;
		public String mUrlKey;
		public AvatarTag(long userId, String urlKey) {
			mUserId = userId;
			mUrlKey = urlKey;
		}
	}

}
