/*
 * Shows users in a ListView with avatar, nickname, city, a mutual marker and last login date.
 * Callers replace the list through setUsers. getView binds each row using a ViewHolder cached in
 * the row's tag and starts avatar loads through a ListImageLoader tied to the same ListView.
 * getDisplayTime turns a millisecond timestamp into a yyyy-MM-dd string.
 */
package com.jalvotra.expenser.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.util.ListImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class RelationAdapter extends BaseAdapter {

	public interface OnClickFollowListener {
		public void onClickFollow(User user);
	}

	private Context mContext;
	private ListView mListView;
	private ArrayList<User> mUsers = new ArrayList<User>();
	private LayoutInflater mLayoutInflater;
	private Drawable mDefAvatar;
	private ListImageLoader mLoader;
	public static class ViewHolder {
		public ImageView baseImageViewAvatar;
		public TextView textViewName;
		public TextView textViewTag;
		public ImageView imageViewMutual;
		public TextView textViewLastLogin;
	}

	public ArrayList<User> getUsers() {
		return mUsers;
	}

	/**
	 * Keeps the passed list itself; no refresh is triggered here.
	 */
	public void setUsers(ArrayList<User> users) {
		mUsers = users;
	}

	public RelationAdapter(Context context, ListView lv) {
		mContext = context;
		mListView = lv;
		mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLoader = new ListImageLoader(mContext, mListView);
		mDefAvatar = mContext.getResources().getDrawable(R.drawable.avatar_small);
	}
	@Override
	public int getCount() {
		return mUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Uses the user's id as the row id, so the id follows the user rather than the position.
		return mUsers.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final User user = mUsers.get(position);
		ViewHolder viewHolder;
		if(convertView == null) {
			viewHolder = new ViewHolder();

            convertView = mLayoutInflater.inflate(R.layout.item_relation, null);

			viewHolder.baseImageViewAvatar = (ImageView)convertView.findViewById(R.id.BaseImageView_Avatar);
			viewHolder.textViewName = (TextView)convertView.findViewById(R.id.TextView_Name);
			viewHolder.textViewTag = (TextView)convertView.findViewById(R.id.TextView_Tag);
			viewHolder.imageViewMutual = (ImageView)convertView.findViewById(R.id.ImageView_Mutual);
			viewHolder.textViewLastLogin = (TextView)convertView.findViewById(R.id.TextView_Last_Login);
			convertView.setTag(viewHolder);
		}
		viewHolder = (ViewHolder)convertView.getTag();
		// Resets the avatar background to the default and clears the view's tag before any new
		// load, since the row may be recycled.
		viewHolder.baseImageViewAvatar.setBackgroundResource(R.drawable.avatar_small);
		viewHolder.baseImageViewAvatar.setTag(null);

		ImageFile imageFile = (user.getAvatar());
		if (imageFile != null) {
			String avatarUrl = imageFile.getUrl();
			// The key is the URL followed by the position, so the same URL at rows 3 and 4 yields
			// two different keys.
			String id = new StringBuilder(String.valueOf(avatarUrl)).append(position).toString();
			mLoader.loadImage(mListView, viewHolder.baseImageViewAvatar,  id, avatarUrl, 4 * 15, mDefAvatar, position);
		}
		viewHolder.textViewName.setText(user.getNickname());

		viewHolder.textViewTag.setText(user.getCityName());
		viewHolder.imageViewMutual.setVisibility(user.isMutual()?View.VISIBLE:View.GONE);
		// A last login time of 0 or less hides both the label and the value. The label is looked
		// up by id on each bind instead of being kept in the holder.
		if(user.getLoginLog().getLastLoginTime()>0){
			((TextView) convertView.findViewById(R.id.txt_login)).setVisibility(View.VISIBLE);
			viewHolder.textViewLastLogin.setVisibility(View.VISIBLE);
			// last login time is in seconds
			long timestamp = user.getLoginLog().getLastLoginTime() * 1000;
			// getDisplayTime expects milliseconds, hence the factor of 1000 applied just above.
			viewHolder.textViewLastLogin.setText(getDisplayTime(timestamp));
		}else {
			((TextView) convertView.findViewById(R.id.txt_login)).setVisibility(View.GONE);
			viewHolder.textViewLastLogin.setVisibility(View.GONE);
		}

		return convertView;
	}

	public  static String getDisplayTime(long timestamp) {

		// Calendar and SimpleDateFormat both use the device's default time zone, so the same
		// timestamp can print a different day in different zones. A new formatter is built on
		// every call.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String dispTime = format.format(calendar.getTime());

		return dispTime;
	}


	public class MyExpenserObj {
		public Drawable drawable;
		public View view;
	}

}
