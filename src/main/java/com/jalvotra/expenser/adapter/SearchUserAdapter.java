/*
 * Binds a list of users to rows of a search-result ListView, each showing an avatar, a nickname, a
 * description chosen by a numeric type, and a follow control. getView reuses inflated rows through
 * ViewHolder and starts avatar loads through a ListImageLoader built on the same list. It also
 * stores each row's User on that row's follow button. One shared click listener reads that User
 * back and passes it to the OnClickFollowListener that was set, so the caller does the following.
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
import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.frame.data.Tag;
import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.util.ListImageLoader;

import java.util.ArrayList;

public class SearchUserAdapter extends BaseAdapter {
	public final static int HANDLE_DOWNLOAD_IMAGE = 1;
	private Context mContext;
	private ListView mListView;
	private ArrayList<User> mUsers = new ArrayList<User>();
	private LayoutInflater mLayoutInflater;
	private ListImageLoader mLoader;
	private int mType;
	private Drawable mDefAvatar;
	private ArrayList<Tag> mTags;
	
	public ArrayList<User> getUsers() {
		return mUsers;
	}

	/**
	 * Swaps in the caller's list by reference and does not notify the view, so call
	 * notifyDataSetChanged afterwards for the rows to redraw.
	 */
	public void setUsers(ArrayList<User> users) {
		this.mUsers = users;
	}

	/**
	 * type selects the description shown under each name: 1 and 2 format the user's SNS nickname
	 * into a string resource, and 3 and 4 show the city.
	 */
	public SearchUserAdapter(Context context, int type, ListView listView, ArrayList<Tag> tags) {
		this.mContext = context;
		this.mType = type;
		this.mListView = listView;
		this.mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLoader = new ListImageLoader(mContext, mListView);
		mDefAvatar = mContext.getResources().getDrawable(R.drawable.avatar_small);
		this.mTags = tags;
	}
	
	public class MyExpenserObj {
		public Drawable drawable;
		public Object viewTag;
	}
	
	private OnClickFollowListener mOnClickFollowListener;
	public OnClickFollowListener getOnClickFollowListener() {
		return mOnClickFollowListener;
	}

	public void setOnClickFollowListener(
			OnClickFollowListener onClickFollowListener) {
		this.mOnClickFollowListener = onClickFollowListener;
	}

	/**
	 * Receives the User whose follow button was tapped; if none is set, taps do nothing.
	 */
	public static interface OnClickFollowListener{
		void onClickFollow(User user);
	}
	
	public static class ViewHolder{
		ImageView baseImageViewAvatar;
		TextView textViewName;
		TextView textViewDescription;
		View viewToFollow;
		View viewFollowed;
		ImageView imageViewMutual;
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
		return mUsers.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final User user = mUsers.get(position);
		ViewHolder viewHolder = null;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.item_search_user, null);
			viewHolder.baseImageViewAvatar = (ImageView) convertView.findViewById(R.id.BaseImageView_Avatar);
			viewHolder.textViewName = (TextView) convertView.findViewById(R.id.TextView_Name);
			viewHolder.textViewDescription = (TextView) convertView.findViewById(R.id.TextView_Description);
			viewHolder.imageViewMutual = (ImageView) convertView.findViewById(R.id.ImageView_Mutual);
			viewHolder.viewToFollow = convertView.findViewById(R.id.LinearLayout_toFollow);
			viewHolder.viewFollowed = convertView.findViewById(R.id.LinearLayout_followed);
			// The listener is attached only when a row is inflated and finds its user through the
			// view tag, which is reset on every bind. mOnClickListener is a field initializer, so
			// it is already set before the constructor body runs.
			viewHolder.viewToFollow.setOnClickListener(mOnClickListener);
			convertView.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Reset the avatar first so a recycled row does not keep the previous user's picture;
		// users without an avatar keep this placeholder.
		viewHolder.baseImageViewAvatar.setBackgroundResource(R.drawable.avatar_small);
		viewHolder.baseImageViewAvatar.setTag(null);
		ImageFile image = user.getAvatar();
		if (image != null) {
				// The key is the URL with the row position appended, so the same URL in rows 3 and
				// 4 gives two different keys.
				String tag = image.getUrl()+position;
				mLoader.loadImage(mListView, viewHolder.baseImageViewAvatar, tag, image.getUrl(), 60, mDefAvatar, position);
		}
		viewHolder.textViewName.setText(user.getNickname());
		// Types other than 1 to 4 leave the description text as it was.
		switch (mType) {
		case 1:
			String des = mContext.getResources().getString(R.string.search_friend_sina_nick,user.getSnsNick());
			viewHolder.textViewDescription.setText(des);
			break;
		case 2:
			des = mContext.getResources().getString(R.string.search_friend_tencent_nick,user.getSnsNick());
			viewHolder.textViewDescription.setText(des);
			break;
		case 3:
		case 4:
			viewHolder.textViewDescription.setText(user.getCityName());
			break;
		default:
			break;
	}
		viewHolder.viewToFollow.setTag(user);
		// Own account hides both controls; a followed user shows the followed marker, plus the
		// mutual icon when isMutual; anyone else shows only the follow button. Each branch sets
		// both views because the row may be recycled.
		long myUserId = Frame.getInstance().getAccountId();
		if(myUserId == user.getId()){
			viewHolder.viewFollowed.setVisibility(View.INVISIBLE);
			viewHolder.viewToFollow.setVisibility(View.INVISIBLE);
		}
		else 	if(user.isFollow()){
			viewHolder.viewFollowed.setVisibility(View.VISIBLE);
			viewHolder.viewToFollow.setVisibility(View.INVISIBLE);
			viewHolder.imageViewMutual.setVisibility(user.isMutual() ? View.VISIBLE : View.INVISIBLE);
		}
		else{
			viewHolder.viewToFollow.setVisibility(View.VISIBLE);
			viewHolder.viewFollowed.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag holds the User set for this row in getView.
			User user = (User) v.getTag();
			if(mOnClickFollowListener!=null){
				mOnClickFollowListener.onClickFollow(user);
			}
		}
	};

}
