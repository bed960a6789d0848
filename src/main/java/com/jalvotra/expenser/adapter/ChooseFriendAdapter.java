/*
 * Shows users as list rows with avatar, nickname, checkbox and interest tags, and tracks the
 * checked users in a map keyed by user id. The constructor seeds that map with every user when
 * isSelectedByDef is true, and appendData does the same for users added later. getView binds each
 * recycled row, sets its checkbox from the map, and makes the adapter the click listener of both
 * row and checkbox; onClick then toggles the map entry. Callers read the selection through
 * getSelectUser, which hands out the live map.
 */
package com.jalvotra.expenser.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.UserZoneActivity;
import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.frame.data.Tag;
import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.util.ListImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class ChooseFriendAdapter extends BaseAdapter implements View.OnClickListener {
	private Context mContext;
	private ArrayList<User> mUsers;
	private ArrayList<Tag> mTags;
	private ListView mListView;
	private ListImageLoader mLoader;
	private Drawable mDefAvatar;
	/**
	 * Keyed by user id, so each user is held at most once; an entry's presence alone means
	 * checked.
	 */
	private HashMap<Long, User> mSelectUsers = new HashMap<Long, User>();
	private LayoutInflater mInflater;
	private boolean mIsSelectedByDef;

	public ChooseFriendAdapter(Context context, ArrayList<User> users,
			ArrayList<Tag> tags, ListView listView, boolean isSelectedByDef) {
		// On a null context, users or listView every field except the selection map stays unset,
		// and the adapter cannot show rows.
		if (context == null || users == null || listView == null) {
			return;
		}
		mContext = context;
		mUsers = users;
		mTags = tags;
		mListView = listView;
		mLoader = new ListImageLoader(mContext, mListView);
		mIsSelectedByDef = isSelectedByDef;
		if (mIsSelectedByDef) {
			for (User user : mUsers) {
				mSelectUsers.put(user.getId(), user);
			}
		}
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDefAvatar = mContext.getResources().getDrawable(
				R.drawable.avatar_small);
	}

	public ChooseFriendAdapter(Context context, ArrayList<User> users,
			ListView listView, boolean isSelectedByDef) {
		this(context, users, null, listView, isSelectedByDef);
	}

	public void appendData(ArrayList<User> users) {
		if (users != null) {
			// Skips adding a list to itself, which would double it (3 users would become 6), while
			// still marking its users selected below.
			if (users != mUsers) {
				mUsers.addAll(users);
			}
			if (mIsSelectedByDef) {
				for (User user : users) {
					mSelectUsers.put(user.getId(), user);
				}
			}
			// Tells the list of the new count, so new users and checkbox states show without a
			// new adapter.
			notifyDataSetChanged();
		}
	}

	public HashMap<Long, User> getSelectUser() {
		// Returns the field itself, so later clicks keep changing what the caller holds.
		return mSelectUsers;
	}

	@Override
	public int getCount() {
		return mUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row id equals user id, the same key the selection map uses.
		return mUsers.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row may still show another user, so each view state below is set again on
		// every bind.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_choose_friend, null);
		}
		final User user = (User) getItem(position);
		if (user != null) {
			View view = convertView.findViewById(R.id.user_avatar);
			if (view != null) {
				ImageView avatar = (ImageView) view;
				// A fresh listener per bind captures this row's user, so a reused row opens the
				// right zone.
				avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,
								UserZoneActivity.class);
						intent.putExtra("user_id", user.getId());
						mContext.startActivity(intent);
					}
				});
				ImageFile imageFile = user.getAvatar();
				if (imageFile != null) {
					// Id and position joined as text, e.g. id 42 at position 3 gives "423".
					String tag = String.valueOf(user.getId()) + position + "";
					mLoader.loadImage(mListView, avatar, tag,
							imageFile.getUrl(), 60, mDefAvatar, position);
				} else {
					// Without an avatar, a recycled row would keep the previous user's picture and tag.
					avatar.setTag(null);
					avatar.setImageDrawable(mDefAvatar);
				}
			}
			view = convertView.findViewById(R.id.user_name);
			if (view != null) {
				TextView userName = (TextView) view;
				userName.setText(user.getNickname());
			}
			view = convertView.findViewById(R.id.select_user);
			if (view != null) {
				// Row and checkbox both carry the user as tag and share this listener, so onClick
				// reads the user from whichever was tapped.
				view.setTag(user);
				view.setOnClickListener(this);
				convertView.setTag(user);
				convertView.setOnClickListener(this);
				// The check state comes only from the map, never from the recycled view.
				if (mSelectUsers.get(user.getId()) != null) {
					((CheckBox) view).setChecked(true);
				} else {
					((CheckBox) view).setChecked(false);
				}
			}
			ViewGroup v = (ViewGroup) convertView.findViewById(R.id.user_tags);
			// Drops tags left from the previous binding before adding this user's.
			v.removeAllViews();
			// Tags are drawn only if a checkbox was found and a tag list was given; the
			// four-argument constructor passes none.
			if (view != null && mTags != null) {
				ArrayList<Tag> userTags = user.getInterest();
				for (Tag tag : userTags) {
					TextView tagV = (TextView) mInflater.inflate(
							R.layout.item_list_tag, null);
					tagV.setText(tag.getName());
					// If selected tag, set the tag color highlight
					for (Tag tempTag : mTags) {
						// Matching is by name; a match gets opaque red in ARGB, otherwise the
						// layout's color stays.
						if (tempTag.getName().equals(tag.getName())) {
							tagV.setTextColor(0xFFFF0000);
						}
					}
					v.addView(tagV);
				}
			}
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// The tag set in getView supplies the user for both row and checkbox clicks.
		User user = (User) v.getTag();
		// findViewById returns v itself when v is the checkbox, or the row's checkbox when v is
		// the row, so both paths set the box to match the map.
		if (mSelectUsers.get(user.getId()) != null) {
			// Unselect
			mSelectUsers.remove(user.getId());
			((CheckBox) v.findViewById(R.id.select_user)).setChecked(false);
		} else {
			mSelectUsers.put(user.getId(), user);
			((CheckBox) v.findViewById(R.id.select_user)).setChecked(true);
		}
	}
}
