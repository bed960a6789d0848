/*
 * Binds a list of Comment objects to ListView rows, choosing one of six row layouts for each
 * comment. The layout depends on whether the comment is a reply, whether its target comment or
 * sharing still exists, and whether that sharing forwards a root sharing that still exists.
 * getView asks getItemViewType for the row type and hands the row to the matching builder. Each
 * builder inflates its layout and caches its child views in a ViewHolder, or reuses a recycled
 * row. It then fills the views, starts avatar and picture loads through one shared
 * ListImageLoader, and stores in each clickable view the tag that the shared click listener later
 * reads. The listener turns a tapped view's id and tag into an Intent for the comment, user zone
 * or sharing detail screen.
 */
package com.jalvotra.expenser.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotra.expenser.PublishComment;
import com.jalvotra.expenser.R;
import com.jalvotra.expenser.SharingDetailActivity;
import com.jalvotra.expenser.UserZoneActivity;
import com.jalvotra.expenser.frame.data.Comment;
import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.util.DateUtil;
import com.jalvotra.expenser.util.HelpUtil;
import com.jalvotra.expenser.util.ListImageLoader;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {

	/**
	 * Row type ids stay contiguous from 0 because ListView requires getItemViewType to return a
	 * value in the range 0 to getViewTypeCount() minus one, so TYPE_COUNT must stay one more than
	 * the largest id.
	 */
	private static final int TYPE_COMMENT_SHARING = 0;
	private static final int TYPE_COMMENT_FORWARD = 1;
	private static final int TYPE_REPLY = 2;
	private static final int TYPE_COMMENT_DELETED = 3;
	private static final int TYPE_REPLY_DELETED = 4;
	private static final int TYPE_COMMENT_FORWARD_DELETED = 5;
	private static final int TYPE_COUNT = 6;

	private Context mContext;
	/**
	 * Starts empty, so getCount returns 0 and no row is built until setCommentList supplies data.
	 */
	private ArrayList<Comment> mCommentList = new ArrayList<Comment>();
	private ListView mListView;
	private Drawable mDefAvatar;
	private Drawable mDefShareBg;
	private ListImageLoader mLoader;
	private Typeface mPriceTypeface;

	private LayoutInflater mLayoutInflater;

	/**
	 * The loader, inflater, price typeface and default drawables are created once here and shared
	 * by every row, so binding a row never reloads the font asset or the placeholder images.
	 */
	public CommentAdapter(Context context, ListView listView) {
		mContext = context;
		mListView = listView;
		mLoader = new ListImageLoader(mContext, mListView);
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mPriceTypeface = Typeface.createFromAsset(mContext.getAssets(),
				"font/wacaittf.ttf");
		mDefAvatar = mContext.getResources().getDrawable(
				R.drawable.avatar_small);
		mDefShareBg = mContext.getResources().getDrawable(
				R.drawable.default_share_bg);
	}

	public ArrayList<Comment> getCommentList() {
		return mCommentList;
	}

	/**
	 * Keeps the caller's list object itself rather than a copy, so later changes to that list
	 * appear in getCount and getView the next time the ListView reads the adapter.
	 */
	public void setCommentList(ArrayList<Comment> mCommentList) {
		this.mCommentList = mCommentList;
	}

	@Override
	public int getCount() {
		return mCommentList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		Comment data = mCommentList.get(position);
		int type;
		if (data.isReply()) {
			if (null == data.getComment()) {
				type = TYPE_REPLY_DELETED;
			} else {
				type = TYPE_REPLY;
			}
		} else {
			Sharing s = data.getSharing();
			if (null == s) {
				type = TYPE_COMMENT_DELETED;
			} else if (s.isForwarding()) {
				if (s.getRootSharing() != null) {
					type = TYPE_COMMENT_FORWARD;
				} else {
					type = TYPE_COMMENT_FORWARD_DELETED;
				}
			} else {
				type = TYPE_COMMENT_SHARING;
			}
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	/**
	 * Builds a reply row that shows the reply with its author, plus a nested block for the comment
	 * it answers. getItemViewType only routes here when data.getComment() is non-null.
	 */
	private View getReplayView(int position, View convertView, ViewGroup parent) {
		Comment data = mCommentList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(
					R.layout.item_center_comment, null);
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.BaseImageView_Avatar);
			holder.name = (TextView) convertView
					.findViewById(R.id.TextView_Name);
			holder.time = (TextView) convertView
					.findViewById(R.id.TextView_Time);
			holder.content = (TextView) convertView
					.findViewById(R.id.TextView_Content);
			holder.commentAvatar = (ImageView) convertView
					.findViewById(R.id.BaseImageView_Comment_Avatar);
			holder.commentName = (TextView) convertView
					.findViewById(R.id.TextView_Comment_Name);
			holder.commentTime = (TextView) convertView
					.findViewById(R.id.TextView_Comment_Time);
			holder.commentContent = (TextView) convertView
					.findViewById(R.id.TextView_Comment_Content);

			holder.llCommentDetail = (LinearLayout) convertView
					.findViewById(R.id.LinearLayout_Comment_Detail);
			holder.llWhole = (LinearLayout) convertView
					.findViewById(R.id.LinearLayout_Whole);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The click listener reads this tag as a Comment to open the comment screen for this
		// entry.
		holder.llWhole.setTag(data);
		holder.llWhole.setOnClickListener(mOnClickListener);
		holder.avatar.setOnClickListener(mOnClickListener);
		ImageFile imageFile = data.getUser().getAvatar();
		// The loader key is the comment id, the avatar URL and the row position joined together;
		// id 42, URL "a.jpg" and position 3 give "42a.jpg3". The key stays empty when the user has
		// no avatar, and no load is started.
		String tagString = "";
		if (null != imageFile) {
			tagString = (new StringBuilder(String.valueOf(data.getId())))
					.append(imageFile.getUrl()).append(position).toString();
		}
		AvatarTag avatarTag = new AvatarTag(data.getUser().getId(), tagString);
		// The click listener reads this tag, so it is set even when no avatar is loaded.
		holder.avatar.setTag(avatarTag);
		if (null != imageFile) {
			mLoader.loadImage(mListView, holder.avatar, avatarTag,
					imageFile.getUrl(), 60, mDefAvatar, position);
		}
		
		holder.name.setText(data.getUser().getNickname());
		holder.name.setTag(data.getUser().getId());
		holder.name.setOnClickListener(mOnClickListener);
		holder.time.setText(DateUtil.formatSharingTime(mContext, data.getTime()));
		holder.content.setText(data.getContent());
		holder.llCommentDetail.setOnClickListener(mOnClickListener);
		// The nested comment block opens the sharing detail screen, so it is tagged with the
		// sharing rather than the comment.
		holder.llCommentDetail.setTag(data.getSharing());

		// The replied-to comment's author gets the same avatar key scheme, built from that
		// comment's own id.
		Comment comment = data.getComment();
		holder.commentContent.setText(comment.getContent());
		holder.commentName.setText(comment.getUser().getNickname());
		holder.commentName.setTag(comment.getUser().getId());
		holder.commentName.setOnClickListener(mOnClickListener);

		holder.commentTime.setText(DateUtil.formatSharingTime(mContext,
				comment.getTime()));
		holder.commentAvatar.setOnClickListener(mOnClickListener);

		ImageFile imageFileComment = comment.getUser().getAvatar();
		String tagCommentString = "";
		if (null != imageFileComment) {
			tagCommentString = (new StringBuilder(String
					.valueOf(comment.getId()))).append(imageFileComment.getUrl())
					.append(position).toString();
		}
		AvatarTag avatarTagComment = new AvatarTag(comment.getUser().getId(),
				tagCommentString);
		holder.commentAvatar.setTag(avatarTagComment);
		if (null != imageFileComment) {
			mLoader.loadImage(mListView, holder.commentAvatar, avatarTagComment,
				imageFileComment.getUrl(), 60, mDefAvatar, position);
		}

		return convertView;
	}

	/**
	 * Serves both deleted-target types. isSimpleyComment is true for TYPE_COMMENT_DELETED and
	 * false for TYPE_REPLY_DELETED. Because the two are separate view types, a recycled row always
	 * comes from the same layout chosen below.
	 */
	private View getDeleteView(int position, View convertView, ViewGroup parent, boolean isSimpleyComment) {
		Comment data = mCommentList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			
			// A deleted sharing uses the sharing-deleted layout, and a reply whose target comment
			// is gone uses the comment-deleted layout.
			int i = isSimpleyComment ? R.layout.item_center_sharing_delete : R.layout.item_center_comment_delete;
			convertView = mLayoutInflater.inflate(i, null);
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.BaseImageView_Avatar);
			holder.name = (TextView) convertView
					.findViewById(R.id.TextView_Name);
			holder.time = (TextView) convertView
					.findViewById(R.id.TextView_Time);
			holder.content = (TextView) convertView
					.findViewById(R.id.TextView_Content);
			holder.llWhole = (LinearLayout) convertView
					.findViewById(R.id.LinearLayout_Whole);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.llWhole.setTag(data);
		holder.llWhole.setOnClickListener(mOnClickListener);
		holder.avatar.setOnClickListener(mOnClickListener);
		ImageFile imageFile = data.getUser().getAvatar();
		String tagString = "";
		if (null != imageFile) {
			tagString = (new StringBuilder(String.valueOf(data.getId())))
					.append(imageFile.getUrl()).append(position).toString();
		}
		AvatarTag avatarTag = new AvatarTag(data.getUser().getId(), tagString);
		holder.avatar.setTag(avatarTag);
		if (null != imageFile) {
			mLoader.loadImage(mListView, holder.avatar, avatarTag,
				imageFile.getUrl(), 60, mDefAvatar, position);
		}
		
		holder.name.setText(data.getUser().getNickname());
		holder.name.setTag(data.getUser().getId());
		holder.name.setOnClickListener(mOnClickListener);
		holder.time.setText(DateUtil.formatSharingTime(mContext, data.getTime()));
		
		String content = data.getContent();
		// Only a comment on a sharing is wrapped in the comment_me format string. Reply text is
		// shown as it is.
		if (isSimpleyComment) {
			content = mContext.getString(R.string.comment_me, content);
		}
		holder.content.setText(content);

		return convertView;
	}

	/**
	 * Builds a row for a comment on an ordinary sharing. It shows the comment text and a preview
	 * of the sharing: its time, its first picture and a badge for how many pictures it has.
	 */
	private View getCommentSharingView(int position, View convertView, ViewGroup parent) {
		Comment data = mCommentList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(
					R.layout.item_center_sharing, null);
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.BaseImageView_Avatar);
			holder.name = (TextView) convertView
					.findViewById(R.id.TextView_Name);
			holder.time = (TextView) convertView
					.findViewById(R.id.TextView_Time);
			holder.content = (TextView) convertView
					.findViewById(R.id.TextView_Content);
			
			holder.rlSharing = (View) convertView
					.findViewById(R.id.RelativeLayout_Sharing);
			holder.sharingTime = (TextView) convertView
					.findViewById(R.id.TextView_Sharing_Time);
			holder.sharingImage = (ImageView) convertView
					.findViewById(R.id.BaseImageView_Sharing_Image);
			holder.sharingImageCount = (ImageView) convertView
					.findViewById(R.id.TextView_Sharing_Image_Count);
			
			holder.llWhole = (LinearLayout) convertView
					.findViewById(R.id.LinearLayout_Whole);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.llWhole.setTag(data);
		holder.llWhole.setOnClickListener(mOnClickListener);
		holder.avatar.setOnClickListener(mOnClickListener);

		ImageFile imageFile = data.getUser().getAvatar();
		String tagString = "";
		if (null != imageFile) {
			tagString = (new StringBuilder(String.valueOf(data.getId())))
					.append(imageFile.getUrl()).append(position).toString();
		}
		AvatarTag avatarTag = new AvatarTag(data.getUser().getId(), tagString);
		holder.avatar.setTag(avatarTag);
		if (null != imageFile) {
			mLoader.loadImage(mListView, holder.avatar, avatarTag,
				imageFile.getUrl(), 60, mDefAvatar, position);
		}
		
		holder.name.setText(data.getUser().getNickname());
		holder.name.setTag(data.getUser().getId());
		holder.name.setOnClickListener(mOnClickListener);
		holder.time.setText(DateUtil.formatSharingTime(mContext, data.getTime()));
		holder.content.setText(mContext.getString(R.string.comment_me, data.getContent()));
		
		Sharing sharing = data.getSharing();
		holder.rlSharing.setOnClickListener(mOnClickListener);
		// Tapping the preview opens the sharing detail screen for this sharing.
		holder.rlSharing.setTag(sharing);
		if (holder.sharingPrice != null) {
			holder.sharingPrice.setText(HelpUtil.formatDecimal(sharing.getMoney(), 2));
		}
		holder.sharingTime.setText(DateUtil.formatSharingTime(mContext, sharing.getTime()));
		// The badge appears only for 2 to 4 pictures; see updateImageCountView.
		holder.updateImageCountView(sharing.getSharingImages().size());
		if (holder.sharingImage != null) {
			// The picture tag is cleared before any new load, so a recycled row whose sharing has
			// no pictures keeps no key from its previous row.
			holder.sharingImage.setTag(null);
			ArrayList<ImageFile> images = sharing.getSharingImages();
			if (images != null && images.size() > 0) {
				ImageFile img = images.get(0);
				String tag = (new StringBuilder(String.valueOf(data.getId())))
						.append(img.getUrl()).append(position).toString();
				mLoader.loadImage(mListView, holder.sharingImage, tag,
						img.getUrl(), 480, mDefShareBg, position);
			}
		}
		
		return convertView;
	}
	
	/**
	 * Builds a row for a comment on a forward. The preview shows the root sharing's time and
	 * pictures, and the avatar background is reset to the small default avatar.
	 */
	private View getCommentForwardView(int position, View convertView, ViewGroup parent) {
		Comment data = mCommentList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(
					R.layout.item_center_forward_sharing, null);
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.BaseImageView_Avatar);
			holder.name = (TextView) convertView
					.findViewById(R.id.TextView_Name);
			holder.time = (TextView) convertView
					.findViewById(R.id.TextView_Time);
			holder.content = (TextView) convertView
					.findViewById(R.id.TextView_Content);
			
			holder.rlSharing = convertView.findViewById(R.id.RelativeLayout_Sharing);
			
			if (holder.sharingPrice != null) {
				holder.sharingPrice.setTypeface(mPriceTypeface);
			}
			
			holder.sharingTime = (TextView) convertView
					.findViewById(R.id.TextView_Sharing_Time);
			holder.sharingImage = (ImageView) convertView
					.findViewById(R.id.BaseImageView_Sharing_Image);
			holder.sharingImageCount = (ImageView) convertView
					.findViewById(R.id.TextView_Sharing_Image_Count);
			holder.llWhole = (LinearLayout) convertView
					.findViewById(R.id.LinearLayout_Whole);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.llWhole.setTag(data);
		holder.llWhole.setOnClickListener(mOnClickListener);
		holder.avatar.setBackgroundResource(R.drawable.avatar_small);
		holder.avatar.setOnClickListener(mOnClickListener);

		ImageFile imageFile = data.getUser().getAvatar();
		String tagString = "";
		if (null != imageFile) {
			tagString = (new StringBuilder(String.valueOf(data.getId())))
					.append(imageFile.getUrl()).append(position).toString();
		}
		AvatarTag avatarTag = new AvatarTag(data.getUser().getId(), tagString);
		holder.avatar.setTag(avatarTag);
		if (null != imageFile) {
			mLoader.loadImage(mListView, holder.avatar, avatarTag,
				imageFile.getUrl(), 60, mDefAvatar, position);
		}
		
		holder.name.setText(data.getUser().getNickname());
		holder.name.setTag(data.getUser().getId());
		holder.name.setOnClickListener(mOnClickListener);
		holder.time.setText(DateUtil.formatSharingTime(mContext, data.getTime()));
		holder.content.setText(mContext.getString(R.string.comment_me, data.getContent()));
		
		// getItemViewType only routes here when the root sharing is non-null. The null check means
		// nothing in the preview is bound otherwise.
		Sharing sharing = data.getSharing().getRootSharing();
		if (null != sharing) {
			holder.rlSharing.setOnClickListener(mOnClickListener);
			// The preview shows the root sharing, but the tap opens the forwarding sharing that
			// was actually commented on.
			holder.rlSharing.setTag(data.getSharing());
			if (holder.sharingPrice != null) {
				holder.sharingPrice.setText(HelpUtil.formatDecimal(sharing.getMoney(), 2));
			}
			holder.sharingTime.setText(DateUtil.formatSharingTime(mContext, sharing.getTime()));
			holder.updateImageCountView(sharing.getSharingImages().size());
			if (holder.sharingImage != null) {
				holder.sharingImage.setTag(null);
				ArrayList<ImageFile> images = sharing.getSharingImages();
				if (images != null && images.size() > 0) {
					ImageFile img = images.get(0);
					// This picture key is only the URL followed by the position, with no comment
					// id; URL "b.jpg" at position 3 gives "b.jpg3".
					String tag = (new StringBuilder(String.valueOf(img.getUrl())))
							.append(position).toString();
					mLoader.loadImage(mListView, holder.sharingImage, tag,
							img.getUrl(), 480, mDefShareBg, position);
				}
			}
		}

		return convertView;
	}
	
	/**
	 * Builds a row for a comment on a forward whose root sharing is gone. The layout has no price,
	 * picture or badge views, so only text and the avatar are bound.
	 */
	private View getCommentForwardDeletedView(int position, View convertView, ViewGroup parent) {
		Comment data = mCommentList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(
					R.layout.item_center_forward_deleted, null);
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.BaseImageView_Avatar);
			holder.name = (TextView) convertView
					.findViewById(R.id.TextView_Name);
			holder.time = (TextView) convertView
					.findViewById(R.id.TextView_Time);
			holder.content = (TextView) convertView
					.findViewById(R.id.TextView_Content);
			
			holder.rlSharing = convertView.findViewById(R.id.RelativeLayout_Sharing);
			
			holder.sharingTime = (TextView) convertView
					.findViewById(R.id.TextView_Sharing_Time);
			holder.llWhole = (LinearLayout) convertView
					.findViewById(R.id.LinearLayout_Whole);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.llWhole.setTag(data);
		holder.llWhole.setOnClickListener(mOnClickListener);
		// The preview area is still tappable and opens the forwarding sharing, which still exists.
		holder.rlSharing.setTag(data.getSharing());
		holder.rlSharing.setOnClickListener(mOnClickListener);
		holder.avatar.setOnClickListener(mOnClickListener);

		ImageFile imageFile = data.getUser().getAvatar();
		String tagString = "";
		if (null != imageFile) {
			tagString = (new StringBuilder(String.valueOf(data.getId())))
					.append(imageFile.getUrl()).append(position).toString();
		}
		AvatarTag avatarTag = new AvatarTag(data.getUser().getId(), tagString);
		holder.avatar.setTag(avatarTag);
		if (null != imageFile) {
			mLoader.loadImage(mListView, holder.avatar, avatarTag,
				imageFile.getUrl(), 60, mDefAvatar, position);
		}
		
		holder.name.setText(data.getUser().getNickname());
		holder.name.setTag(data.getUser().getId());
		holder.name.setOnClickListener(mOnClickListener);
		holder.time.setText(DateUtil.formatSharingTime(mContext, data.getTime()));
		holder.content.setText(mContext.getString(R.string.comment_me, data.getContent()));

		return convertView;	
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		return type == TYPE_REPLY ? getReplayView(position, convertView, parent)
				: type == TYPE_COMMENT_SHARING ? getCommentSharingView(position, convertView, parent)
				: type == TYPE_COMMENT_FORWARD ? getCommentForwardView(position, convertView, parent)
						: type == TYPE_COMMENT_FORWARD_DELETED ? getCommentForwardDeletedView(position, convertView, parent)
						: getDeleteView(position, convertView, parent, type == TYPE_COMMENT_DELETED);
	}

	/**
	 * One listener serves every row and dispatches on the tapped view's id. Each case relies on
	 * the tag type set during binding: a Comment on LinearLayout_Whole, an AvatarTag on either
	 * avatar, a user id on either name, and a Sharing on the comment-detail block and on the
	 * sharing preview.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.LinearLayout_Whole: {
				Comment comment = (Comment) v.getTag();
				Intent i = new Intent(mContext, PublishComment.class);
				i.putExtra("sharing", comment.getSharing());
				i.putExtra("extra_comment", comment);
				mContext.startActivity(i);
				break;
			}
			case R.id.BaseImageView_Avatar: 
			case R.id.BaseImageView_Comment_Avatar: {
				AvatarTag tag = (AvatarTag) v.getTag();
				Intent i = new Intent(mContext, UserZoneActivity.class);
				i.putExtra("user_id", tag.mUserId);
				mContext.startActivity(i);
				break;
			}
			case R.id.TextView_Name:
			case R.id.TextView_Comment_Name: {
				// The name views are tagged with a boxed user id, so its string form is parsed
				// back into a number before it goes into the Intent.
				long id = Integer.parseInt(v.getTag().toString());
				Intent i = new Intent(mContext, UserZoneActivity.class);
				i.putExtra("user_id", id);
				mContext.startActivity(i);
				break;
			}
			case R.id.LinearLayout_Comment_Detail:
			case R.id.RelativeLayout_Sharing: {
				Sharing sharing = (Sharing) v.getTag();
				Intent i = new Intent(mContext, SharingDetailActivity.class);
				i.putExtra("sharing", sharing);
				mContext.startActivity(i);
				break;
			}
			}
		}
	};

	/**
	 * Holds the user id that an avatar tap opens, together with the image key used when the avatar
	 * was loaded. The key is an empty string when the user has no avatar.
	 */
	class AvatarTag {

		public AvatarTag(long id, String key) {
			mUserId = id;
			mUrlKey = key;
		}

		public long mUserId;
		public String mUrlKey;
	}

	/**
	 * A holder only gets the fields that its layout defines. The rest stay null, which is why the
	 * price, sharing image and count views are checked before use.
	 */
	public static class ViewHolder {

		ImageView avatar;
		TextView name;
		TextView time;
		TextView content;

		TextView sharingPrice;
		TextView sharingTime;
		ImageView sharingImage;
		ImageView sharingImageCount;

		ImageView commentAvatar;
		TextView commentName;
		TextView commentTime;
		TextView commentContent;

		View rlSharing;
		LinearLayout llCommentDetail;
		LinearLayout llWhole;

		/**
		 * Maps a picture count to a badge: 2, 3 and 4 select size2, size3 and size4. Any other
		 * count, including 0, 1 or 5, clears and hides the badge. Rows whose layout has no badge
		 * view are skipped.
		 */
		void updateImageCountView(int nCount) {
			if (sharingImageCount != null) {
				int imageResources[] = {R.drawable.size2, R.drawable.size3, R.drawable.size4};
				// A count of 3 gives index 1 and the size3 badge, while a count of 1 gives index
				// -1 and hides the badge.
				int nIdx = nCount - 2;
				if (nIdx >= 0 && nIdx < imageResources.length) {
					sharingImageCount.setImageResource(imageResources[nIdx]);
					sharingImageCount.setVisibility(View.VISIBLE);
				} else {
					sharingImageCount.setImageDrawable(null);
					sharingImageCount.setVisibility(View.GONE);
				}
			}			
		}
		
		public ViewHolder() {

		}
	}
}
