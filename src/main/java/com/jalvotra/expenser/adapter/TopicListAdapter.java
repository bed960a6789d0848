/*
 * Shows topics as list rows, each with the first topic image, the topic name, the date and the
 * poster's nickname. The ListImageLoader is built on the same AutoRefreshListView and registered
 * as its scroll-state listener. Each image is then loaded with a key made of the URL plus the row
 * position. Once layout gives the image view a width, a one-shot global-layout listener sets its
 * height from the image's ratio. Taps on a view with id userAvatar open UserZoneActivity for the
 * user id held in that view's AvatarTag.
 */
package com.jalvotra.expenser.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.UserZoneActivity;
import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.frame.data.Topic;
import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.util.ListImageLoader;
import com.jalvotra.expenser.widget.AutoRefreshListView;

import java.util.ArrayList;

public class TopicListAdapter extends BaseAdapter implements View.OnClickListener {

	private Context mContext;
	private LayoutInflater mInflater;
	private AutoRefreshListView mListView;
	private ArrayList<Topic> mTopic;
	private Resources mResource;
	private ListImageLoader mLoader;
	private Drawable mDefTopicAvatar;

	public TopicListAdapter(Context context, ArrayList<Topic> topics, AutoRefreshListView listView) {
		if (context == null || topics == null || listView == null) {
			return;
		}

		mTopic = topics;
		this.mContext = context;
		this.mListView = listView;
		this.mLoader  = new ListImageLoader(mContext, mListView);
		this.mListView.setOnScrollStateListener(this.mLoader);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mResource = mContext.getResources();
		mDefTopicAvatar = mResource.getDrawable(R.drawable.hot_no_pic);
	}

	@Override
	public int getCount() {
		return mTopic.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the list element itself, so getView can cast it straight to Topic.
		return mTopic.get(position);
	}

	@Override
	public long getItemId(int position) {
		Topic topic = mTopic.get(position);
		return topic.getId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null entry returns convertView as given, with nothing bound.
		Topic topic = (Topic) getItem(position);
		if (topic == null) {
			return convertView;
		}

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_list_topic, null);
		}

		initTopicImg(convertView, topic, position);
		fillAvatar(convertView, topic, position);
		return convertView;
	}
	
	private void initTopicImg(View convertView, final Topic topic, int position) {
		if (convertView == null || topic == null) {
			return;
		}
		final ImageView view = (ImageView) convertView.findViewById(R.id.iv_topic);
		final ArrayList<ImageFile> images =topic.getTopicImages();
		if (view != null) {
			// With no image, clear the drawable so a recycled row does not show the previous
			// topic's picture.
			if (images == null || images.size() <= 0) {
				view.setImageDrawable(null);
			} else {
				final ImageFile img = images.get(0);
				String tag = img.getUrl() + position;
				
				// Size the image height from its ratio once the width is known, clamped to 200..900
				ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
				viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						// The listener removes itself so it runs only once; a new one is added on
						// every bind that has an image.
						view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						
						int width = view.getMeasuredWidth();
						
						ViewGroup.LayoutParams params = view.getLayoutParams();
						// For example, width 480 with ratio 0.5 gives 240, which is kept; ratio
						// 0.25 gives 120, raised to 200; ratio 3 gives 1440, cut to 900.
						int height = (int) (width * img.getRatio());
						
						if (height < 200) {
							height = 200;
						}
						if (height > 900) {
							height = 900;
						}
						params.height = height;
						view.setLayoutParams(params);
					}
				});
				mLoader.loadImage(mListView, view, tag, img.getUrl(), 480, mDefTopicAvatar, position);
				
			}
		}
		
		TextView textView = (TextView)convertView.findViewById(R.id.tv_topicName);
		if(textView!=null){
			textView.setText(topic.getName());
		}
		
		textView = (TextView)convertView.findViewById(R.id.tv_time);
		if(textView!=null){
			textView.setText(topic.getDate());
		}
		
	}
	
	private void fillAvatar(View convertView, Topic topic, int position) {

		if (convertView == null || topic == null) {
			return;
		}

		// Only the nickname text is filled from the topic's user.
		User user = topic.getUser();
		TextView text = (TextView) convertView.findViewById(R.id.tv_userNick);
		if (text != null) {
			text.setText(user.getNickname());
		}
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.userAvatar:
			// The view's tag must be an AvatarTag; its user id becomes the "user_id" extra.
			AvatarTag tag = (AvatarTag) v.getTag();
			Intent intent = new Intent(mContext,
					UserZoneActivity.class);
			intent.putExtra("user_id", tag.mUserId);
			mContext.startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Pairs a user id with a URL key for use as a view tag; onClick reads only mUserId.
	 */
	public class AvatarTag {
		public long mUserId;
		public String mUrlKey;

		public AvatarTag(long userId, String urlKey) {
			mUserId = userId;
			mUrlKey = urlKey;
		}
	}
}
