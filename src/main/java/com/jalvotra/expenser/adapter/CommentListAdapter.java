/*
 * Shows a list of comments on a sharing in a ListView, with plain text rows and audio rows. For
 * each position, getItemViewType and getView apply the same test on the comment's audio string, so
 * a recycled row is always the layout its type expects. Avatars load through a ListImageLoader
 * bound to the same ListView, with a small default drawable until the image arrives. Tapping an
 * avatar goes through this adapter's own onClick, which reads the Comment stored in the view's tag
 * to open that user's zone. Tapping an audio bubble hands the comment's audio to the shared
 * AudioTool player.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvotra.expenser.R;
import com.jalvotra.expenser.UserZoneActivity;
import com.jalvotra.expenser.frame.data.Comment;
import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.util.AudioTool;
import com.jalvotra.expenser.util.DateUtil;
import com.jalvotra.expenser.util.ListImageLoader;

import java.util.ArrayList;

public class CommentListAdapter extends BaseAdapter implements
		View.OnClickListener {
	/**
	 * Comments shown by this adapter, in list order. Positions passed to getItem, getItemId and
	 * getView index straight into this list.
	 */
	private ArrayList<Comment> mComment;
	private Drawable mDefAvatar;
	private LayoutInflater mInflater;
	private ListImageLoader mLoader;
	private Context mContext;
	private ListView mListView;

	/**
	 * If any argument is null, the constructor returns early and leaves every field null.
	 */
	public CommentListAdapter(Context context, ListView listView,
			ArrayList<Comment> comment) {
		if (null == context || null == listView || null == comment) {
			return;
		}
		mContext = context;
		mListView = listView;
		mLoader = new ListImageLoader(mContext, mListView);
		mComment = comment;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDefAvatar = mContext.getResources().getDrawable(
				R.drawable.avatar_small);

	}

	@Override
	public int getCount() {
		return mComment.size();
	}

	@Override
	public Object getItem(int position) {
		return mComment.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mComment.get(position).getId();
	}

	/**
	 * Two layouts: 0 is a text comment and 1 is an audio comment.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * A comment counts as audio only when its audio string is non-null and non-empty. This must
	 * match the branch in getView so that a recycled convertView of one type is never filled as
	 * the other.
	 */
	@Override
	public int getItemViewType(int position) {
		Comment comment = mComment.get(position);
		return (null != comment.getAudio() && !comment.getAudio().equals("")) ? 1 : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Comment comment = (Comment) getItem(position);
		boolean isAudio = false;
		// Same audio test as getItemViewType. A reused convertView is kept as is, because the
		// ListView only passes back a view of the matching type.
		if (null != comment.getAudio() && !comment.getAudio().equals("")) {
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.item_comment_list_audio, null);
			}
			isAudio = true;
		} else {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_comment_list,
						null);
			}
		}

		if (comment == null) {
			return convertView;
		}

		View view = convertView.findViewById(R.id.avatar);
		view.setTag(null);
		if (view != null && comment.getUser() != null) {
			ImageView imageViewAvatar = (ImageView) view;
			imageViewAvatar.setOnClickListener(this);
			// The Comment is stored as the avatar's tag so that onClick can find the user without
			// knowing the position.
			imageViewAvatar.setTag(comment);
			ImageFile imageFile = comment.getUser().getAvatar();
			if (imageFile != null) {
				// The loader gets the ListView, the comment as tag and the position, and shows
				// mDefAvatar while the 60-size image loads.
				mLoader.loadImage(mListView, imageViewAvatar, comment,
						imageFile.getUrl(), 60, mDefAvatar, position);
			}

		}

		view = convertView.findViewById(R.id.nickname);
		if (view != null && comment.getUser() != null) {

			// Audio rows have no content TextView, so any text content is appended to the nickname
			// instead.
			if (isAudio) {
				((TextView) view).setText(comment.getUser().getNickname()
						+ comment.getContent());
			} else {
				((TextView) view).setText(comment.getUser().getNickname());
			}
		}

		view = convertView.findViewById(R.id.time);
		if (view != null) {
			((TextView) view).setText(DateUtil.formatSharingTime(mContext,
					comment.getTime()));
		}

		if (isAudio) {
			TextView audioDurationView = (TextView) convertView
					.findViewById(R.id.audioLength);
			// The duration is cut to whole units, not rounded: 7.8 becomes 7 and is shown as 7''.
			int audioDuration = (int) comment.getAudioDuration();
			if (audioDurationView != null) {
				audioDurationView.setText(audioDuration + "''");
			}

			RelativeLayout commentaudioview = (RelativeLayout) convertView
					.findViewById(R.id.commentaudioview);
			if (commentaudioview != null) {
				// A new listener is set on every bind, which replaces the one from the row's
				// earlier comment.
				commentaudioview.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AudioTool.getInstance().clickPlayAction(mContext, v,
								comment.getAudio(), true);

					}
				});
			}
		} else {
			view = convertView.findViewById(R.id.content);
			if (view != null) {
				((TextView) view).setText(comment.getContent());
			}
		}

		return convertView;
	}

	/**
	 * Only the avatar id is handled here. The tag must hold a Comment with a non-null user, which
	 * getView sets before it adds this listener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.avatar: {
			Intent i = new Intent(mContext, UserZoneActivity.class);
			i.putExtra("user_id", ((Comment) (v.getTag())).getUser().getId());
			mContext.startActivity(i);
			break;
		}
		}

	}
}
