/*
 * Builds the rows of a feed of sharings, forwards and comments in a ListView, each row filled from
 * a Sharing in mExpenserList. getView asks getItemViewType for a row kind, then either fills a
 * normal or audio layout through getItemView or shows a hidden placeholder through getEmptyView.
 * getItemView tags the clickable views with the Sharing, an AvatarTag or a user id. The one shared
 * mOnClickListener reads these tags back to choose which activity to start. Images load through a
 * ListImageLoader tied to the ListView, using keys made of URL plus position.
 */
package com.jalvotra.expenser.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvotra.expenser.ForwardSharing;
import com.jalvotra.expenser.PublishComment;
import com.jalvotra.expenser.R;
import com.jalvotra.expenser.SharingDetailActivity;
import com.jalvotra.expenser.UserZoneActivity;
import com.jalvotra.expenser.frame.data.Comment;
import com.jalvotra.expenser.frame.data.ExpenserData;
import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.util.AudioTool;
import com.jalvotra.expenser.util.DateUtil;
import com.jalvotra.expenser.util.ListImageLoader;

import java.util.ArrayList;

public class ExpenserAdapter extends BaseAdapter {

	private Context mContext;
	private ListView mListView;
	private ListImageLoader mLoader;
	private LayoutInflater mLayoutInflater;
	private Drawable mDefAvatar;
	private Drawable mDefShareBg;

	/**
	 * Row kinds reported to the ListView. getItemViewType returns only 0, 1 or 6, and getView
	 * renders 0, 1 and 4 as items and any other kind as an empty placeholder. TYPE_COUNT must stay
	 * above the largest constant.
	 */
	private static final int TYPE_SHARING_CREATE = 0;
	private static final int TYPE_SHARING_FORWORD = 1;
	private static final int TYPE_COMMENT_SHARING = 2;
	private static final int TYPE_COMMENT_FORWORD = 3;
	private static final int TYPE_REPLY = 4;
	private static final int TYPE_REPLY_DELETE = 5;
	private static final int TYPE_SHARING_DELETE = 6;
	private static final int TYPE_COMMENT_DELETE = 7;
	private static final int TYPE_COMMENT_ROOT_DELETE = 8;
	private static final int TYPE_COUNT = 9;

	private ArrayList<ExpenserData> mExpenserList = new ArrayList<ExpenserData>();

	private Typeface mPriceTypeface;

	public class MyExpenserObj {
		public View view;
		public Drawable drawable;
	}

	public ExpenserAdapter(Context context, ListView listView) {
		mContext = context;
		mListView = listView;
		mLoader = new ListImageLoader(mContext, mListView);
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mDefAvatar = mContext.getResources().getDrawable(
				R.drawable.avatar_small);

		mDefShareBg = mContext.getResources().getDrawable(
				R.drawable.default_share_bg);
	}

	/**
	 * The live list is returned, so changes made through it show on the next layout pass.
	 */
	public ArrayList<ExpenserData> getExpenserList() {
		return mExpenserList;
	}

	/**
	 * Replaces the list reference only, and does not notify the ListView itself.
	 */
	public void setExpenserList(ArrayList<ExpenserData> expenserList) {
		mExpenserList = expenserList;

	}

	@Override
	public int getCount() {
		return mExpenserList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Every entry is cast to Sharing. A plain new sharing is kind 0. A forward or comment whose
	 * root sharing is null is kind 6, shown as an empty row. Any other forward or comment is kind
	 * 1.
	 */
	@Override
	public int getItemViewType(int position) {
		ExpenserData data = mExpenserList.get(position);
		Sharing sharing = (Sharing) data;
		if (!sharing.isForwarding() && !sharing.isComment()) {
			return TYPE_SHARING_CREATE;
		}
		if (sharing.getRootSharing() == null) {
			return TYPE_SHARING_DELETE;
		}
		return TYPE_SHARING_FORWORD;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	/**
	 * One listener serves every row. Each case relies on the tag type that getItemView stored on
	 * that view id.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.LinearLayout_Comment_Detail:
			case R.id.RelativeLayout_Sharing:
				Sharing sharing = (Sharing) v.getTag();
				Intent intent = new Intent(mContext, SharingDetailActivity.class);
				intent.putExtra("sharing", sharing);
				mContext.startActivity(intent);
				break;
			// Both avatar ids expect an AvatarTag and use only its user id.
			case R.id.BaseImageView_Comment_Avatar:
			case R.id.BaseImageView_Avatar:
				AvatarTag avatarTag = (AvatarTag) v.getTag();
				intent = new Intent(mContext, UserZoneActivity.class);
				intent.putExtra("user_id", avatarTag.mUserId);
				mContext.startActivity(intent);
				break;
			// Tapping the body opens a reply screen that depends on the tag. A Comment replies to
			// its own sharing. A Sharing that is a comment is rebuilt as a Comment for its root
			// sharing. A forward opens ForwardSharing, and anything else comments on the sharing
			// itself.
			case R.id.LinearLayout_Whole:
				Object object = v.getTag();
				
				
				if (object instanceof Comment) {
					Comment comment = (Comment) v.getTag();
					intent = new Intent(mContext, PublishComment.class);
					intent.putExtra("sharing", comment.getSharing());
					intent.putExtra("extra_comment", comment);
				} else {
					sharing = (Sharing) v.getTag();
					
				
					if (sharing.isComment()) {
						// The comment is filled with the sharing's id, audio, content and user, so
						// the reply screen can quote it as a normal Comment.
						Comment comment = new Comment();
						comment.setcId(sharing.getSharingId());
						//for audio
						comment.setAudio(sharing.getAudio());
						comment.setContent(sharing.getContent());
						
						comment.setUser(sharing.getUser());
						intent = new Intent(mContext, PublishComment.class);
						intent.putExtra("sharing", sharing.getRootSharing());
						intent.putExtra("extra_comment", comment);
					} else if(sharing.isForwarding()) {
						intent = new Intent(mContext, ForwardSharing.class);
						intent.putExtra("sharing", sharing);
					}else{
						intent = new Intent(mContext, PublishComment.class);
						intent.putExtra("sharing", sharing);
					}
				}
				
				mContext.startActivity(intent);
				break;
			case R.id.TextView_Name:
			case R.id.TextView_Comment_Name:
				long userId = Integer.parseInt(v.getTag().toString());
				intent = new Intent(mContext, UserZoneActivity.class);
				intent.putExtra("user_id", userId);
				mContext.startActivity(intent);
				break;

			}

		}
	};

	/**
	 * Holds the views of one row. getItemView builds a new one on every bind, so it is not used to
	 * skip findViewById on reuse.
	 */
	public static class ViewHolder {
		public ImageView avatar;
		public TextView name;
		public TextView time;
		public TextView content;
		public LinearLayout llWhole;

		public View rlSharing;
		public ImageView sharingImage;
		public ImageView sharingImageCount;
		public TextView sharingTime;

		public LinearLayout llComment;
		public LinearLayout llCommentDetail;
		public ImageView commentAvatar;
		public TextView commentName;
		public TextView commentContent;
		public TextView commentTime;

		void updateImageCountView(int nCount) {
			if (sharingImageCount == null) {
				return;
			}

			final int[] imageResources = { R.drawable.size2, R.drawable.size3,
					R.drawable.size4 };

			// The image count maps to a badge index: 2, 3 and 4 pick size2, size3 and size4. Any
			// other count, such as 1 or 5, falls outside the array, and the badge is cleared and
			// hidden.
			int nIdx = nCount - 2;
			if (nIdx >= 0 && nIdx < imageResources.length) {
				sharingImageCount.setImageResource(imageResources[nIdx]);
				sharingImageCount.setVisibility(View.VISIBLE);
			} else {
				sharingImageCount.setImageDrawable(null);
				sharingImageCount.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Avatar tag that holds the user id for the click handler. It also holds a URL-plus-position
	 * key, so two rows that share an avatar URL still get different tags.
	 */
	class AvatarTag {
		public AvatarTag(long userid, String key) {
			mUserId = userid;
			mUrlKey = key;
		}

		public long mUserId;
		public String mUrlKey;
	}

	/**
	 * Fills a freshly inflated row from the Sharing at this position. isAudio must match the
	 * layout that was passed in, because the audio views are read without null checks.
	 */
	public View getItemView(final int position, View convertView,
			ViewGroup parent, boolean isAudio) {
		final Sharing data = (Sharing) mExpenserList.get(position);

		ViewHolder holder = new ViewHolder();
		holder.avatar = (ImageView) convertView
				.findViewById(R.id.BaseImageView_Avatar);
		holder.name = (TextView) convertView.findViewById(R.id.TextView_Name);
		holder.time = (TextView) convertView.findViewById(R.id.TextView_Time);
		holder.content = (TextView) convertView
				.findViewById(R.id.TextView_Content);
		holder.llWhole = (LinearLayout) convertView
				.findViewById(R.id.LinearLayout_Whole);
		holder.rlSharing = convertView
				.findViewById(R.id.RelativeLayout_Sharing);
		holder.sharingImage = (ImageView) convertView
				.findViewById(R.id.BaseImageView_Sharing_Image);
		// The holder is stored and read straight back, so the local variable and the tag are the
		// same object.
		convertView.setTag(holder);

		holder = (ViewHolder) convertView.getTag();

		holder.llWhole.setTag(data);
		holder.llWhole.setOnClickListener(mOnClickListener);

		holder.avatar.setOnClickListener(mOnClickListener);
		ImageFile imageFile = data.getUser().getAvatar();
		String key = "";
		if (imageFile != null) {
			// The position is added to the URL so that the key stays unique per row, even when one
			// user appears in several rows.
			key = imageFile.getUrl() + position;
		}
		// 这里body的数据+p==position,这样来解决头像加载问题
		AvatarTag avatarTag = new AvatarTag(data.getUser().getId(), key);
		holder.avatar.setTag(avatarTag);
		if (imageFile != null) {
			mLoader.loadImage(mListView, holder.avatar, avatarTag, imageFile
					.getUrl(), 60, mDefAvatar, position);
		}
		holder.name.setText(data.getUser().getNickname());
		// Stored as a long so the name-click case can read the user id back from it.
		holder.name.setTag((long) data.getUser().getId());
		holder.name.setOnClickListener(mOnClickListener);
		holder.time.setText(DateUtil.formatSharingTime(mContext,
				data.getTime()));

		if (data.getContent() != null && holder.content != null) {
			holder.content.setText(data.getContent());
		}

		data.getRootSharing();

		holder.rlSharing.setOnClickListener(mOnClickListener);
		holder.rlSharing.setTag(data);

		// With an origin sharing, the quoted block shows the origin's author and time, the root's
		// content as the forward text, and the origin's content as the quoted body.
		if (data.getOriginSharing() != null) {
			((TextView) convertView.findViewById(R.id.TextView_origin_Time))
					.setText(DateUtil.formatSharingTime(mContext, data
							.getOriginSharing().getTime()));
			((TextView) convertView.findViewById(R.id.TextView_orgin_Name))
					.setText(data.getOriginSharing().getUser().getNickname());
			TextView txtForwardView = (TextView) convertView
					.findViewById(R.id.txt_forward_content);
			if (txtForwardView != null) {
				txtForwardView.setText(data.getRootSharing().getContent());
			}

			TextView rootContentView = (TextView) convertView
					.findViewById(R.id.txt_root_content);
			if (rootContentView != null)
				rootContentView.setText(data.getOriginSharing().getContent());

		} else {
			// Without an origin, the root sharing is quoted directly. Its content goes in the root
			// text and the forward text is hidden, and its background is cleared.
			if (data.getRootSharing() != null) {
				((TextView) convertView.findViewById(R.id.TextView_origin_Time))
						.setText(DateUtil.formatSharingTime(mContext, data
								.getRootSharing().getTime()));
				((TextView) convertView.findViewById(R.id.TextView_orgin_Name))
						.setText(data.getRootSharing().getUser().getNickname());
				convertView.findViewById(R.id.txt_forward_content)
						.setVisibility(View.GONE);
				TextView rootContentView = (TextView) convertView
						.findViewById(R.id.txt_root_content);
				if (rootContentView != null) {
					rootContentView.setText(data.getRootSharing().getContent());
				}
				
				LinearLayout orgLayout = (LinearLayout) convertView
						.findViewById(R.id.orgLayout);
				orgLayout.setBackgroundDrawable(null);

			}

			// This layout is hidden whenever there is no origin sharing, even if a root sharing
			// exists.
			convertView.findViewById(R.id.imageMarinTopLayout).setVisibility(
					View.GONE);
		}

		if (holder.sharingImage != null && data != null) {

			holder.sharingImage.setTag(null);

			// The image comes from the first non-empty list in this order: this sharing, its root,
			// then its origin. Only the first image in that list is shown.
			ArrayList<ImageFile> images = data.getSharingImages();
			if ((images == null || images.size() == 0)
					&& data.getRootSharing() != null) {
				images = data.getRootSharing().getSharingImages();
			}

			if ((images == null || images.size() == 0)
					&& data.getOriginSharing() != null) {
				images = data.getOriginSharing().getSharingImages();
			}

			if (images != null && images.size() > 0) {
				final ImageFile img = images.get(0);
				String tag = img.getUrl() + position;
				final ImageView imageView = holder.sharingImage;
				ViewTreeObserver vto2 = holder.sharingImage
						.getViewTreeObserver();
				// The width is only known after layout, so a one-shot listener sizes the height
				// from the image's ratio and then removes itself.
				vto2
						.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

							@Override
							public void onGlobalLayout() {
								imageView.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
								int width = imageView.getMeasuredWidth();

								ViewGroup.LayoutParams para;
								para = imageView.getLayoutParams();
								// For example, width 480 and ratio 0.75 give a height of 360. A
								// ratio of 0, or a width not yet measured, gives 0, which falls
								// back to 200.
								int height = (int) (width * img.getRatio());
								if (height <= 0) {
									height = 200;
								}
								para.height = height;
								imageView.setLayoutParams(para);

							}
						});
				// Requested at size 480, with mDefShareBg showing until the image loads.
				mLoader.loadImage(mListView, holder.sharingImage, tag, img
						.getUrl(), 480, mDefShareBg, position);
			}

		}

		// Audio layouts must contain audioLength and commentaudioview, because both are read here
		// without null checks.
		if (isAudio) {
			TextView audioDuration = (TextView) convertView
					.findViewById(R.id.audioLength);
			audioDuration.setText((int)data.getAudioDuration() + "''");
			
			
			RelativeLayout commentaudioview=(RelativeLayout) convertView
			    .findViewById(R.id.commentaudioview);		
			
			commentaudioview.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AudioTool.getInstance().clickPlayAction(mContext, v,
							data.getAudio(), true);

				}
			});
		}
		return convertView;
	}

	/**
	 * Placeholder row for kinds that are not rendered. The inner itemExpenser view is hidden only
	 * at inflation, so a recycled convertView is returned unchanged.
	 */
	public View getEmptyView(int positon, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(
					R.layout.item_center_expenser_empty, null);

			convertView.findViewById(R.id.itemExpenser)
					.setVisibility(View.GONE);

		}

		return convertView;
	}

	/**
	 * For item kinds, a new layout is inflated on every call and the passed convertView is not
	 * reused. The audio or plain layout is chosen by the same non-empty audio test used in the
	 * other adapters.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);

		View view = null;

		switch (type) {
		case TYPE_SHARING_CREATE:
		case TYPE_SHARING_FORWORD:
		case TYPE_REPLY:
			ExpenserData data = mExpenserList.get(position);
			Sharing s = (Sharing) data;
			if (null != s.getAudio() && !s.getAudio().equals("")) {
				View convertView1 = mLayoutInflater.inflate(
						R.layout.item_center_expenser_audio, null);
				view = getItemView(position, convertView1, parent, true);
			} else {
				convertView = mLayoutInflater.inflate(
						R.layout.item_center_expenser, null);
				view = getItemView(position, convertView, parent, false);
			}
			break;
		default:
			view = getEmptyView(position, convertView, parent);
			break;
		}

		return view;
	}
}
