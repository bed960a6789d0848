/*
 * Shows one sharing in full: its author, place, tags, text, images and voice note, a wheel of
 * users who liked it and its latest comments. It also lets the viewer like it, comment by text or
 * by a held-down voice recording, forward, report, delete, refresh or zoom its images. Each server
 * call is built through TaskFactory and started with tf.run(). Callbacks apply their results on
 * the UI thread, either through runOnUiThread or by posting to mHandler, which rebuilds the
 * comment rows. mSharing is the state every handler reads: refreshDetail replaces it and reruns
 * initUI, and finish hands it back to the caller. The flags mIsLoadComments, isLoadingMood and
 * isCanPublish keep a second request of the same kind from starting while one is running.
 */
package com.jalvotra.expenser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.adapter.LikesWheelAdapter;
import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.Comment;
import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.frame.data.Mood;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.data.Tag;
import com.jalvotra.expenser.frame.data.TradeTarget;
import com.jalvotra.expenser.frame.multimedia.MultimediaRepository;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.frame.utils.UpYun;
import com.jalvotra.expenser.util.AudioTool;
import com.jalvotra.expenser.util.DateUtil;
import com.jalvotra.expenser.util.ImageLoader;
import com.jalvotra.expenser.util.NetBlockProgress;
import com.jalvotra.expenser.widget.AspectImageView;
import com.jalvotra.expenser.widget.PortraitWheelView;
import com.jalvotra.expenser.widget.ZoomGallery;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

/**
 * Must be started with EXTRA_SHARING, or it finishes at once. EXTRA_POSITION, if given, is echoed
 * back in the result alongside the possibly updated sharing.
 */
public class SharingDetailActivity extends BaseActivity implements View.OnClickListener {
	public static final String EXTRA_SHARING = "sharing";
	public static final String EXTRA_POSITION = "extra_position";
	public static final String EXTRA_FROM_WHERE = "fromWhere";
	/**
	 * Request code used when delete() sends a user who is not signed in to LoginActivity.
	 */
	private static final int REQUEST_CODE_LOGIN = 106;

	private ZoomGallery mGallery;
	private ImageLoader mLoader;
	private Context mContext;
	private TextView mTvCommentCount;
	private Sharing mSharing;
	/**
	 * The comment task in updateNearestComment fills this list in place, and mHandler renders it.
	 * It is cleared before each load.
	 */
	private ArrayList<Comment> mComments = new ArrayList<Comment>();
	/**
	 * Rows rendered by the HANDLE_LOAD_FORWARD branch of mHandler.
	 */
	private ArrayList<Sharing> mThanspond = new ArrayList<Sharing>();
	private Drawable mDefAvatarSmall;
	private ViewGroup mGalleryParent;
	private ViewGroup mCommentsParent;
	/**
	 * True while a comment load is in flight, and updateNearestComment returns early while it is
	 * set. The handler clears it after rendering; deleteCommnet, PublisAudioComment and
	 * stopAudioRecord also reset it so their reload can start.
	 */
	private boolean mIsLoadComments;
	/**
	 * Likes paging with 20 per page. updateMoodView sets the start to 1 on refresh and adds 20 for
	 * each further page, so a first next-page step from -19 would also land on 1.
	 */
	private PageInfo mMoodPageInfo = new PageInfo(-19, 20);
	/**
	 * Comment paging with 20 per page. The handler's threshold of 20 for the "read all" row
	 * matches this size.
	 */
	private PageInfo mCommentPageInfo = new PageInfo(1, 20);
	private PageInfo mForwardPageInfo = new PageInfo(1, 10);
	private LikesWheelAdapter mAdapter;
	private ArrayList<Mood> mMoods = new ArrayList<Mood>();
	private PortraitWheelView mMoodView;
	private TextView mLikeView;
	/**
	 * Dialog ids handled by onCreateDialog: a comment menu without delete and one with delete.
	 */
	private final static int TYPE_NO_DELETE = 1;
	private final static int TYPE_INCLUDE_DELETE = 2;
	/**
	 * The comment tapped most recently. reply(), both menus and deleteCommnet all act on it.
	 */
	private Comment mClickComment;
	/**
	 * Lets only one likes request run at a time, so fast wheel scrolling cannot queue duplicate
	 * page loads.
	 */
	private boolean isLoadingMood;
	private File myRecAudioFile;
	/**
	 * True only between a recording started on press and stopAudioRecord.
	 */
	private boolean isRecording = false;
	/**
	 * Duration read from the recorder result and copied into the published audio comment.
	 */
	private int audioDuration = 0;
	private Sharing rootSharing;
	private LinearLayout moreCommentLayout;

	private final static int COMMENT_REQUESTCODE = 2;
	private final static int FORWARD_REQUESTCODE = 1;

	private final static int HANDLE_LOAD_COMMENT = 1;
	private final static int HANDLE_LOAD_FORWARD = 2;

	/**
	 * False from the end of a recording until its upload and publish finish, so a new press does
	 * not start another recording meanwhile.
	 */
	private boolean isCanPublish = true;

	/**
	 * Created as an activity field on the UI thread, so its messages run there. Task callbacks
	 * post here instead of touching views from their own thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_LOAD_COMMENT: {
				// Keeps the count cached on the sharing equal to the server total, so finish()
				// returns it to the caller.
				mSharing.getSharingCount().setCommentCount(mCommentPageInfo.getTotalSize());
				mCommentsParent.removeAllViews();

				LayoutInflater mInflater = (LayoutInflater) SharingDetailActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// With 20 or fewer comments the single page already holds them all, so the "read
				// all" row is hidden. Above that it shows the total, for example 35.
				if (mCommentPageInfo.getTotalSize() <= 20) {
					moreCommentLayout.setVisibility(View.GONE);
				} else {
					TextView moreCommentText = (TextView) moreCommentLayout.findViewById(R.id.commentCount);
					moreCommentText.setText(mContext.getResources().getString(R.string.txt_readall_comment,
							mCommentPageInfo.getTotalSize()));
					moreCommentLayout.setVisibility(View.VISIBLE);
				}
				int size = mComments.size();
				for (int i = 0; i < size; i++) {
					Comment c = mComments.get(i);
					View item;
					// Comments with a non-empty audio value use the audio layout, where getItem
					// also wires up playback.
					if (c.getAudio() == null || c.getAudio().equals("")) {
						item = mInflater.inflate(R.layout.item_nearest_comment, null);
						getItem(item, c, false);
					} else {
						item = mInflater.inflate(R.layout.item_nearest_comment_audio, null);
						getItem(item, c, true);
					}
					mCommentsParent.addView(item);

					View v = new View(SharingDetailActivity.this);
					v.setBackgroundResource(R.drawable.divider);
					mCommentsParent.addView(v);
					// The divider after the last row is removed only when no "read all" row
					// follows it. With more than 20 comments it stays as a separator above that
					// row.
					if (mCommentPageInfo.getTotalSize() <= 20) {
						if (i == mComments.size() - 1) {
							mCommentsParent.removeView(v);
						}
					}

				}
				// Every comment reload ends here, including reloads started after deleting or
				// publishing a comment. Those paths rely on this to dismiss their progress dialog.
				mIsLoadComments = false;
				NetBlockProgress.dismiss();

				// Re-run after each load so the like-person line matches whether any comments
				// exist.
				initAttach();
				break;
			}

			case HANDLE_LOAD_FORWARD: {
				// Same pattern as the comment branch: sync the forward count, then rebuild the
				// rows from mThanspond with a divider after each.
				mSharing.getSharingCount().setForwardingCount(mForwardPageInfo.getTotalSize());
				mCommentsParent.removeAllViews();

				LayoutInflater mInflater = (LayoutInflater) SharingDetailActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				for (Sharing s : mThanspond) {
					View item = mInflater.inflate(R.layout.item_nearest_comment, null);
					getItem(item, s);
					mCommentsParent.addView(item);

					View v = new View(SharingDetailActivity.this);
					v.setBackgroundResource(R.drawable.divider);
					mCommentsParent.addView(v);
				}
				break;
			}
			default:
				super.handleMessage(msg);
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharing_detail);
		mLoader = new ImageLoader(this);
		// mContext is this activity; it is used for resources and AudioTool calls.
		mContext = this;
		// rootSharing keeps the sharing exactly as received. If it is a comment, its root sharing
		// is shown instead.
		mSharing = getIntent().getParcelableExtra(EXTRA_SHARING);
		rootSharing = mSharing;
		if (mSharing != null && mSharing.isComment()) {
			mSharing = mSharing.getRootSharing();
		}
		// mSharing is null either because the extra was missing or because a comment carried no
		// root. Nothing can be shown, so the activity ends.
		if (mSharing == null) {
			Log.e(this.getClass().getName(), "start activity faild, sharing is null.");
			finish();
		} else {
			// Records a view of the sharing on the server before the screen is built.
			addPageView();
			initUI(mSharing);
		}

	}

	/**
	 * Fetches the sharing by id into a fresh object. On success it swaps that object in and
	 * rebuilds the screen; on failure it shows the server's note. This is the same flow as
	 * refreshDetail, without the blocking progress.
	 */
	private void initSharing() {
		TaskFactory tf = TaskFactory.getInstance();
		final Sharing s = new Sharing();
		tf.createGetSharingByIdTask(mSharing.getSharingId(), s, new ITaskCallback() {

			@Override
			public void onStart(Task task) {

			}

			@Override
			public boolean onFinish(Task task, final Response res) {
				// Views are touched, so the result is applied on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (res.isSucceeded()) {
							mSharing = s;
							initUI(mSharing);
						} else {
							Toast.makeText(SharingDetailActivity.this, res.note, Toast.LENGTH_SHORT).show();
						}
					}
				});

				return res.isSucceeded();
			}
		});

		tf.run();
	}

	/**
	 * Fire-and-forget view-count task. With no callback, its outcome is not checked.
	 */
	private void addPageView() {
		TaskFactory tf = TaskFactory.getInstance();
		tf.createViewSharingTask(mSharing.getSharingId(), null);

		tf.run();
	}

	/**
	 * Loads the small default drawable once. It is shown when the URL is empty or null; otherwise
	 * ImageLoader is asked for the image at size 60 with that drawable as placeholder. A null
	 * imageView does nothing.
	 */
	private void updateAvatar(ViewGroup parent, ImageView imageView, Object tag, String url) {
		if (mDefAvatarSmall == null) {
			mDefAvatarSmall = getResources().getDrawable(R.drawable.avatar_small);
		}
		if (url == null || url.length() <= 0 || imageView == null) {
			if (imageView != null)
				imageView.setImageDrawable(mDefAvatarSmall);
		} else
			mLoader.loadImage(parent, imageView, tag, url, 60, mDefAvatarSmall);
	}

	/**
	 * Tapping the given view opens that user's zone, passing the id as "user_id".
	 */
	private void initAvatarListener(final long userId, View view) {
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SharingDetailActivity.this, UserZoneActivity.class);
				intent.putExtra("user_id", userId);
				startActivity(intent);
			}
		});
	}

	/**
	 * Shows the tag view only when there are tags. Each tag name is padded with a space on both
	 * sides and given the tag background color, and the Tag object is stored on the view for
	 * onClick's sharingTags case.
	 */
	private void initTagView(TextView textView, ArrayList<Tag> tags) {
		if (tags != null && tags.size() > 0) {
			(textView).setVisibility(View.VISIBLE);
			for (Tag tag : tags) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(" " + tag.getName() + " ");
				SpannableStringBuilder style = new SpannableStringBuilder(buffer);
				int begin = 0;
				String t = " " + tag.getName() + " ";
				// The span covers the padded name, so a tag "food" is highlighted over 6
				// characters, from 0 to 6.
				style.setSpan(new BackgroundColorSpan(mContext.getResources().getColor(R.color.sharing_tag_bg)), begin,
						begin + t.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				begin += t.length() + 1;

				textView.setTag(tag);
				textView.setText(style);
				textView.setOnClickListener(this);

			}
		} else {
			(textView).setVisibility(View.GONE);
		}

	}

	/**
	 * Makes the whole author line open the user's zone. The avatar is loaded only when the user
	 * has one; otherwise the layout's image stays.
	 */
	private void initAvatarView(Sharing sharing) {
		if (sharing != null) {
			ImageView ivAvatar = (ImageView) findViewById(R.id.userAvatar);
			View avatarLine = findViewById(R.id.userLine);
			initAvatarListener(sharing.getUser().getId(), avatarLine);
			if (sharing.getUser() != null && sharing.getUser().getAvatar() != null) {
				updateAvatar(null, ivAvatar, null, sharing.getUser().getAvatar().getUrl());
			}
		}
	}

	/**
	 * The sharing's owner, and account ids 268 and 334, get a delete label. Everyone else gets a
	 * refresh icon sized to wrap its drawable. onClick's btnOK case repeats this test to choose
	 * delete or refresh, so the two must change together.
	 */
	private void initViewHeader(Sharing sharing) {
		findViewById(R.id.btnBack).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText(R.string.sharing_detail);
		TextView btnOk = (TextView) findViewById(R.id.btnOK);

		if ((sharing.getUser() != null && sharing.getUser().getId() == Frame.getInstance().getAccountId())
				|| Frame.getInstance().getAccountId() == 268
				|| Frame.getInstance().getAccountId() == 334) {
			btnOk.setText("删除");
			btnOk.setOnClickListener(this);
		} else {
			btnOk.setText("");
			btnOk.setBackgroundResource(R.drawable.btn_refresh);
			ViewGroup.LayoutParams lp = btnOk.getLayoutParams();
			if (lp != null) {
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

				btnOk.setLayoutParams(lp);
			}
			btnOk.setOnClickListener(this);
		}
	}

	private void initNickname(Sharing sharing) {
		TextView tvNick = (TextView) findViewById(R.id.userNick);
		tvNick.setText(sharing.getUser().getNickname());
		TextView time = (TextView) findViewById(R.id.sharingTime);
		time.setText(DateUtil.formatSharingTime(this, sharing.getTime()));
	}

	/**
	 * Lays out the place block from the trade target. Without one, both place views, their layout
	 * and the store line are hidden. With one, both views open StoreSharingCollection on tap.
	 */
	private void initTarget(Sharing sharing) {
		TradeTarget tt = sharing.getTradeTarget();
		View v = findViewById(R.id.sharingLocation);
		if (v != null) {
			if (tt != null) {
				String strStoreName = sharing.getTradeTarget().getName();
				((TextView) v).setText(strStoreName);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				v.setLayoutParams(params);
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
				findViewById(R.id.storeNameAddressLayout).setVisibility(View.GONE);
				findViewById(R.id.storeLine).setVisibility(View.GONE);

			}
			v.setOnClickListener(this);
		}
		View v1 = findViewById(R.id.sharingAddress);
		if (v1 != null) {
			if (tt == null) {
				v1.setVisibility(View.GONE);
			} else {
				String strAddress = sharing.getTradeTarget().getAddr();
				String cityName = sharing.getCity();
				String strStoreName = sharing.getTradeTarget().getName();
				// If the address is empty or already contains the store name, the location view
				// instead shows the city followed by the name, centred vertically, and the address
				// line is hidden.
				if (strAddress == null || strAddress.equals("") || strAddress.contains(strStoreName)) {
					// The city prefix is dropped when the text already contains it. For example,
					// city "Lyon" and name "Lyon Market" shows just "Lyon Market".
					if (strStoreName.contains(cityName)) {
						cityName = "";
					}
					((TextView) v).setText(cityName + strStoreName);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					v.setLayoutParams(params);
					v1.setVisibility(View.GONE);
				} else {
					// Otherwise the address line shows the city and the address, with the same
					// rule: an address that already holds the city name is shown alone.
					if (strAddress.contains(cityName)) {
						cityName = "";
					}
					((TextView) v1).setText(cityName + strAddress);
					v1.setVisibility(View.VISIBLE);
				}

			}
			v1.setOnClickListener(this);
		}
	}

	/**
	 * Shows the voice-note bar when the sharing has audio, with the sharing as the bar's tag for
	 * playback. It then binds up to four image views to the sharing's images, sizing each to its
	 * image's ratio.
	 */
	private void initImage(Sharing sharing) {
		// 音频信息
		if (sharing.getAudio() != null && !sharing.getAudio().equals("")) {
			LinearLayout playAudioAction = (LinearLayout) findViewById(R.id.detailPlayAudio);
			playAudioAction.setVisibility(View.VISIBLE);
			playAudioAction.setTag(sharing);
			TextView audioDurationView = (TextView) findViewById(R.id.audioLength);
			int audioDuration =(int) sharing.getAudioDuration();
			// The duration is cast to int, so 12.7 displays as "12''".
			audioDurationView.setText(audioDuration+"''");
			playAudioAction.setOnClickListener(this);

		}

		// 图片信息

		final ArrayList<ImageFile> images = sharing.getSharingImages();
		AspectImageView[] ivImages = { (AspectImageView) findViewById(R.id.sharingImage1),
				(AspectImageView) findViewById(R.id.sharingImage2), (AspectImageView) findViewById(R.id.sharingImage3),
				(AspectImageView) findViewById(R.id.sharingImage4) };
		for (int i = 0; i < ivImages.length; i++) {
			if (i >= images.size()) {
				ivImages[i].setVisibility(View.GONE);
				break;
			}

			// Only a sharing that is not a forward opens the gallery from its images. For a
			// forward, the root is reached through forward_area.
			if (!mSharing.isForwarding())
				ivImages[i].setOnClickListener(this);

			final ImageFile cuImageFile = images.get(i);
			final AspectImageView curImageView = ivImages[i];
			// Height can only be set once the view is measured. The listener removes itself on the
			// first layout, then sets height = width × ratio: 480 px wide at ratio 0.75 gives 360.
			// A result of 0 or less falls back to 200.
			ViewTreeObserver vto2 = curImageView.getViewTreeObserver();
			vto2.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					curImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					final int width = curImageView.getMeasuredWidth();
					ViewGroup.LayoutParams para = curImageView.getLayoutParams();
					int height = (int) (width * cuImageFile.getRatio());
					if (height <= 0)
						height = 200;
					para.height = height;
					curImageView.setLayoutParams(para);
				}
			});

			// Requests each image at size 480 with no placeholder.
			mLoader.loadImage(ivImages[i], images.get(i).getUrl(), 480, null);
		}

	}

	/**
	 * Empty or null content hides both the text view and the store line above it.
	 */
	private void initContent(TextView tv, Sharing sharing) {
		String content = sharing.getContent();
		if (content != null && content.length() > 0)
			(tv).setText(content);

		else {
			View storeLine = findViewById(R.id.storeLine);
			storeLine.setVisibility(View.GONE);
			((TextView) tv).setVisibility(View.GONE);
		}

	}

	private void initRootContent(Sharing sharing) {
		if (sharing == null)
			return;

		initTagView((TextView) findViewById(R.id.sharingTags), sharing.getTags());
		initTarget(sharing);
		initContent((TextView) findViewById(R.id.sharingContent), sharing);
		initImage(sharing);
	}

	/**
	 * Shows the like-person line only while at least one comment is loaded.
	 */
	private void initAttach() {
		View view = findViewById(R.id.likeperson_line);
		if (view != null) {
			view.setVisibility(mComments.size() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Wires the bottom bar buttons to onClick. mLikeView is assigned here, before initAttach
	 * starts the likes request whose callback writes the count into it.
	 */
	private void initBottom(Sharing sharing) {
		if (sharing != null) {
			findViewById(R.id.detailSpeakingComment).setOnClickListener(this);
			findViewById(R.id.comment).setOnClickListener(this);
			findViewById(R.id.report).setOnClickListener(this);
			findViewById(R.id.TextView_Forward_Title).setOnClickListener(this);
			findViewById(R.id.moreLine).setOnClickListener(this);
			mLikeView = (TextView) findViewById(R.id.iv_favor);
			mLikeView.setOnClickListener(this);
			sharing.getMood();
			if (sharing.getMood() != null)
				updateLikeView(sharing.getMood().getMoodType());
		}
	}

	/**
	 * Mood type 1 means liked: the favor background with white text. Any other value shows the
	 * unliked background with red text.
	 */
	private void updateLikeView(int nMoodType) {
		Drawable top = getResources().getDrawable(
				nMoodType == 1 ? R.drawable.mood_favor : R.drawable.mood_no_favor);
		mLikeView.setBackgroundDrawable(top);
		if (nMoodType == 1) {
			mLikeView.setTextColor(mContext.getResources().getColor(R.color.white));
		} else {
			mLikeView.setTextColor(mContext.getResources().getColor(R.color.red));
		}
	}

	/**
	 * Sets up the wheel of users who liked the sharing. Tapping a portrait opens that user's zone,
	 * but only if the position lies within the loaded list.
	 */
	private void initMoodAvatar(final Sharing sharing) {
		mMoodView = (PortraitWheelView) findViewById(R.id.wheelScreen);
		mMoodView.setOnItemClickListener(new PortraitWheelView.OnItemClickListener() {
			@Override
			public void onClick(int position) {

				if (position < mMoods.size() && position >= 0) {

					Intent intent = new Intent(SharingDetailActivity.this, UserZoneActivity.class);
					intent.putExtra("user_id", mMoods.get(position).getUser().getId());
					startActivity(intent);
				}

			}
		});
		mMoodView.addChangingListener(new PortraitWheelView.OnWheelChangedListener() {
			@Override
			public void onChanged(PortraitWheelView wheel, int oldValue, int newValue) {

				// Fetches the next page when a forward scroll comes near the end of the loaded
				// list. With 40 loaded and 5 visible, any newValue above 32 triggers it.
				if (newValue > oldValue && newValue > mMoods.size() - mMoodView.getVisibleItems() - 3)
					updateMoodView(sharing, false);
			}
		});

		// The adapter is given mMoods itself, so adding to the list and calling invalidateWheel
		// redraws the wheel.
		mAdapter = new LikesWheelAdapter(this, mMoodView, mMoods);
		mMoodView.setAdapter(mAdapter);
		updateMoodView(sharing, true);
	}

	/**
	 * Starts the likes and comment loads and makes the comment count open the full comment list.
	 */
	private void initAttach(Sharing sharing) {
		mTvCommentCount = (TextView) findViewById(R.id.commentCount);
		initMoodAvatar(sharing);
		updateNearestComment(sharing);

		mTvCommentCount.setOnClickListener(this);
	}

	/**
	 * Builds the whole screen from one sharing. It is also rerun with the fetched sharing after a
	 * refresh. For a forward, its own text goes into transpondContent; the root's tags, place,
	 * text, images and author fill the area below, and tapping that area opens the root.
	 */
	private void initUI(final Sharing sharing) {
		mGalleryParent = (ViewGroup) findViewById(R.id.grllery_parent);
		mCommentsParent = (ViewGroup) findViewById(R.id.comments);
		moreCommentLayout = (LinearLayout) findViewById(R.id.more_comment);
		initViewHeader(sharing);
		initBottom(sharing);
		initAttach(sharing);
		initAvatarView(sharing);
		initNickname(sharing);
		if (sharing.isForwarding()) {
			initContent((TextView) findViewById(R.id.transpondContent), sharing);
			if (sharing.getRootSharing() != null) {
				View forwardArea = findViewById(R.id.forward_area);
				forwardArea.setTag(sharing.getRootSharing());
				forwardArea.setOnClickListener(this);

				initRootContent(sharing.getRootSharing());
				initForwardNickName(sharing.getRootSharing());
			}
		} else {
			initRootContent(sharing);
		}
		initAudio();

	}

	/**
	 * Fills the root author line of a forward, using the formatted txt_sharing_user string.
	 */
	private void initForwardNickName(Sharing sharing) {
		TextView tv = (TextView) findViewById(R.id.sharing_user_nick);
		if (tv != null)
			tv.setText(mContext.getString(R.string.txt_sharing_user, sharing.getUser().getNickname()));

	}

	/**
	 * Sends the new mood; onClick passes 1 to like and 0 to unlike. On success it reloads the
	 * likes wheel from page 1, then stores the type on the sharing's mood and recolours the
	 * button. On failure nothing changes locally.
	 */
	private void setMoodType(final Sharing sharing, final int moodType) {
		if (sharing != null) {
			TaskFactory tf = TaskFactory.getInstance();
			tf.createSetMoodTask(sharing, moodType, new ITaskCallback() {
				@Override
				public void onStart(Task task) {

				}

				@Override
				public boolean onFinish(Task task, final Response res) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (res.isSucceeded()) {
								updateMoodView(sharing, true);

								if (sharing.getMood() != null) {
									sharing.getMood().setMoodType(moodType);
									updateLikeView(moodType);
								}

							}
						}
					});

					return res.isSucceeded();
				}
			});

			tf.run();
		}

	}

	/**
	 * Loads the first likes page when isRefresh is true, or else the next one. Page results land
	 * in a fresh list and then replace or extend mMoods.
	 */
	private void updateMoodView(final Sharing sharing, final boolean isRefresh) {
		if (isLoadingMood)
			return;
		// A next page is asked for only while the server total is at least the current start
		// index. With a total of 30: start 1 becomes a request at 21, then 21 becomes 41, which
		// adds no rows, and then 30 < 41 stops.
		if (isRefresh || mMoodPageInfo.getTotalSize() >= mMoodPageInfo.getStartIndex()) {
			isLoadingMood = true;
			TaskFactory tf = TaskFactory.getInstance();
			if (isRefresh)
				mMoodPageInfo.setStartIndex(1);
			else
				mMoodPageInfo.setStartIndex(mMoodPageInfo.getStartIndex() + 20);

			final ArrayList<Mood> mood = new ArrayList<Mood>();

			tf.createGetShareMoodTask(mMoodPageInfo, sharing.getSharingId(), mood, new ITaskCallback() {
				@Override
				public void onStart(Task task) {

				}

				@Override
				public boolean onFinish(Task task, final Response res) {
					// Cleared before the UI update is posted, so a scroll arriving meanwhile may
					// already request the next page.
					isLoadingMood = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (res.isSucceeded()) {
								// Keeps the sharing's favor count and the like button text equal
								// to the server total.
								sharing.getSharingCount().setFavorCount(mMoodPageInfo.getTotalSize());
								mLikeView.setText(String.valueOf(mMoodPageInfo.getTotalSize()));
								if (isRefresh) {
									mMoods.clear();
									mMoods.addAll(mood);
									mMoodView.invalidateWheel(true);
								} else if (mood.size() > 0) {
									mMoods.addAll(mood);
									mMoodView.invalidateWheel(false);
								}
							} else {
								// A failed next-page load steps the start index back by 20, so the
								// same page is requested again on the next scroll.
								if (!isRefresh) {
									mMoodPageInfo.setStartIndex(mMoodPageInfo.getStartIndex() - 20);
								}
								Toast.makeText(SharingDetailActivity.this, res.note, Toast.LENGTH_SHORT).show();
							}

							int commentCount = 0;
							if (mMoods.size() <= 0) {
								commentCount = mCommentPageInfo.getTotalSize();
							}

							// "Nobody likes" shows only with an empty wheel. The like-person line
							// follows the comment total, not the likes.
							TextView nobodyLike = (TextView) findViewById(R.id.nobodyLike);
							View view = findViewById(R.id.likeperson_line);
							if (mMoods.size() > 0) {
								nobodyLike.setVisibility(View.GONE);
							} else {
								nobodyLike.setVisibility(View.VISIBLE);
							}
							if (mCommentPageInfo.getTotalSize() > 0) {
								view.setVisibility(View.VISIBLE);
							} else {
								view.setVisibility(View.GONE);
							}
						}
					});

					return res.isSucceeded();
				}
			});

			tf.run();
		}

	}

	/**
	 * Reloads the first page of comments unless a load is already running. The rows are drawn in
	 * mHandler.
	 */
	private void updateNearestComment(final Sharing sharing) {
		if (mIsLoadComments)
			return;

		mIsLoadComments = true;
		TaskFactory tf = TaskFactory.getInstance();

		// The task fills mComments directly, so the list is emptied first to avoid appending onto
		// stale rows.
		mComments.clear();

		tf.createGetShareCommentTask(mCommentPageInfo, sharing.getSharingId(), mComments, new ITaskCallback() {
			@Override
			public void onStart(Task task) {

			}

			@Override
			public boolean onFinish(Task task, final Response res) {

				// The message is sent whether or not the request succeeded, so the handler still
				// clears mIsLoadComments and dismisses any progress.
				Message msg = Message.obtain();
				msg.what = HANDLE_LOAD_COMMENT;
				mHandler.sendMessage(msg);

				return res.isSucceeded();
			}
		});

		tf.run();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack: {
			// The header and the gallery overlay both use btnBack. While the overlay is shown, the
			// button closes it instead of leaving.
			if (mGalleryParent.isShown()) {
				mGalleryParent.removeAllViews();
				mGalleryParent.setVisibility(View.GONE);
			} else {
				finish();
			}
			break;
		}
		case R.id.btnOK:
			// Same ownership test as initViewHeader: owners and the two listed account ids delete,
			// others refresh.
			if ((mSharing.getUser() != null && mSharing.getUser().getId() == Frame.getInstance().getAccountId())
					|| Frame.getInstance().getAccountId() == 268
					|| Frame.getInstance().getAccountId() == 334) {
				showDeleteDialog();
			} else {
				refreshDetail();
			}
			break;
		// Each image view opens the gallery at its own index, from 0 to 3.
		case R.id.sharingImage1: {
			initGallery(0);
			break;
		}
		case R.id.zoomout:
			if (mGallery != null)
				mGallery.onZoomOut();
			break;
		case R.id.zoomin:
			if (mGallery != null)
				mGallery.onZoomIn();
			break;
		case R.id.detailPlayAudio:
			LinearLayout playAudioAction = (LinearLayout) findViewById(R.id.detailPlayAudio);
			// The view's tag is the sharing whose note is shown (the root of a forward), set in initImage.
			AudioTool.getInstance().clickPlayAction(mContext, playAudioAction, ((Sharing) v.getTag()).getAudio(), false);
			break;
		case R.id.iv_favor: {
			// Liking needs a signed-in account; an id of 0 or less means not signed in.
			if (Frame.getInstance().getAccountId() <= 0) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			} else {
				// A sharing without a mood gets an empty one first. The current type then decides:
				// 1 sends 0 (unlike), and anything else sends 1.
				if (mSharing.getMood() == null) {
					Mood m = new Mood();
					mSharing.setMood(m);
				}
				if (mSharing.getMood().getMoodType() == 1) {
					setMoodType(mSharing, 0);
				} else {
					setMoodType(mSharing, 1);
				}
			}

			break;
		}
		case R.id.sharingLocation:
		case R.id.sharingAddress: {
			Intent intent = new Intent(mContext, StoreSharingCollection.class);
			// a forward has no place of its own: its root's place is shown (as SharingDetailAdapter tags it)
			intent.putExtra("sharing", mSharing.isForwarding() ? mSharing.getRootSharing() : mSharing);
			startActivity(intent);
			break;
		}
		case R.id.sharingTags: {
			Intent intent = new Intent(mContext, DetailTopicActivity.class);
			intent.putExtra("topic_id", ((Tag) v.getTag()).getTagID());
			intent.putExtra("topic_name", ((Tag) v.getTag()).getName());
			intent.putExtra("topic_stores", ((Tag) v.getTag()).getmStores());
			mContext.startActivity(intent);
			break;
		}
		case R.id.commentCount: {
			// Opens the full comment list for the sharing.
			Intent i = new Intent(this, CommentList.class);
			i.putExtra("extra_sharing", mSharing);
			startActivity(i);

			break;
		}
		case R.id.comment: {
			Intent i = new Intent(this, PublishComment.class);
			i.putExtra("sharing", mSharing);
			i.putExtra("word_comment", true);
			// Started for a result so that onActivityResult reloads the comments after a publish.
			startActivityForResult(i, COMMENT_REQUESTCODE);

			break;
		}
		case R.id.report: {
			Intent i = new Intent(this, ReportActivity.class);
			i.putExtra("sharing", mSharing);
			startActivity(i);
			break;
		}
		case R.id.TextView_Forward_Title: {
			Intent i = new Intent(this, ForwardSharing.class);
			i.putExtra("sharing", mSharing);
			// Forwarding also reports back through onActivityResult, which reloads the comment
			// block.
			startActivityForResult(i, FORWARD_REQUESTCODE);
			break;
		}
		case R.id.moreLine: {
			Intent i = new Intent(this, ForwardList.class);
			i.putExtra(ForwardList.EXTRA_SHARING, mSharing);
			startActivity(i);
			break;
		}
		case R.id.sharingImage2: {
			initGallery(1);
			break;
		}
		case R.id.sharingImage3: {
			initGallery(2);
			break;
		}
		case R.id.sharingImage4: {
			initGallery(3);
			break;
		}
		case R.id.forward_area:
			// Opens the forwarded root in a new detail screen.
			if (mSharing.isForwarding()) {
				Intent intent = new Intent(this, SharingDetailActivity.class);
				intent.putExtra(SharingDetailActivity.EXTRA_SHARING, mSharing.getRootSharing());
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Asks for confirmation before delete() runs; Cancel just closes the dialog.
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialogTitle);
		builder.setMessage(R.string.sureDelete);
		builder.setPositiveButton(R.string.comfirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				delete();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		final Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Deletion is sent by publishing the same sharing with its delete flag set. The flag is reset
	 * if the server refuses, so the in-memory sharing no longer reads as deleted.
	 */
	private void delete() {
		if (Frame.getInstance().getAccountId() <= 0) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, REQUEST_CODE_LOGIN);
		} else {

			TaskFactory tf = TaskFactory.getInstance();

			NetBlockProgress.show(this, null, null);

			mSharing.setDelete(true);

			tf.createPublishSharingTask(mSharing, new ITaskCallback() {
				@Override
				public void onStart(Task task) {

				}

				@Override
				public boolean onFinish(Task task, final Response res) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							NetBlockProgress.dismiss();
							if (res.isSucceeded()) {
								// finish() hands the sharing, now flagged as deleted, back to the
								// caller.
								finish();
								Toast.makeText(SharingDetailActivity.this, R.string.delete_succeed, Toast.LENGTH_LONG)
										.show();
							} else {
								mSharing.setDelete(false);
								Toast.makeText(SharingDetailActivity.this, res.note, Toast.LENGTH_LONG).show();
							}
						}
					});

					return res.isSucceeded();
				}
			});

			tf.run();
		}

	}

	/**
	 * Shows a full-screen image viewer by inflating image_detail into mGalleryParent, starting at
	 * initIndex.
	 */
	private void initGallery(int initIndex) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflating with a root attaches the layout and returns that root. mainLayout is therefore
		// mGalleryParent, and the lookups below search the newly added content.
		View mainLayout = inflater.inflate(R.layout.image_detail, mGalleryParent);
		mGalleryParent.setVisibility(View.VISIBLE);
		mGallery = (ZoomGallery) mainLayout.findViewById(R.id.gallery);

		mainLayout.findViewById(R.id.btnBack).setOnClickListener(this);
		mainLayout.findViewById(R.id.zoomin).setOnClickListener(this);
		mainLayout.findViewById(R.id.zoomout).setOnClickListener(this);
		// This viewer is read-only, so its delete button is hidden.
		mainLayout.findViewById(R.id.imageDelete).setVisibility(View.GONE);

		ZoomGallery.BaseGalleryAdapter mBaseGalleryAdapter = new ZoomGallery.BaseGalleryAdapter() {
			@Override
			public int getCount() {

				ArrayList<ImageFile> images;
				// The count comes from the root's images when a root exists, otherwise from the
				// sharing's own.
				if (mSharing.getRootSharing() != null) {
					images = mSharing.getRootSharing().getSharingImages();
				} else {
					images = mSharing.getSharingImages();
				}
				return images.size();
			}

			@Override
			public Bitmap getItem(int nPos) {
				Bitmap bitmap = null;
				if (mSharing != null && nPos >= 0) {
					ArrayList<ImageFile> imgs = mSharing.getSharingImages();
					if (imgs != null && nPos < imgs.size()) {
						// Downloads the image at size 960 if needed, then reads the bitmap at that
						// size.
						MultimediaRepository.getInstance().download(imgs.get(nPos).getUrl(), 960, null);
						bitmap = MultimediaRepository.getInstance().getBitmap(imgs.get(nPos).getUrl(), 960, true);
					}
				}
				return bitmap;
			}
		};

		mGallery.setAdapter(mBaseGalleryAdapter);
		mGallery.setSelectIndex(initIndex);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mGalleryParent != null && mGalleryParent.isShown()) {
			mGalleryParent.removeAllViews();
			mGalleryParent.setVisibility(View.GONE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		Intent i = getIntent();
		i.putExtra(EXTRA_SHARING, mSharing);
		i.putExtra(EXTRA_POSITION, getIntent().getIntExtra(EXTRA_POSITION, 0));

		setResult(RESULT_OK, i);

		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case FORWARD_REQUESTCODE:
				updateNearestComment(mSharing);
				break;
			case COMMENT_REQUESTCODE:
				updateNearestComment(mSharing);
				break;
			}
		}
	}

	/**
	 * Binds a forward row: avatar (tap opens the forwarding user's zone), nickname, formatted time
	 * and text. Each view is filled only if the layout has it.
	 */
	private void getItem(View convertView, final Sharing sharing) {

		View v = convertView.findViewById(R.id.avatar);
		if (v != null) {
			ImageView view = (ImageView) v;
			view.setBackgroundResource(R.drawable.avatar_small);
			final ImageFile imageFile = sharing.getUser().getAvatar();
			if (imageFile != null) {
				view.setTag(sharing);
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Sharing sharing = (Sharing) v.getTag();
						Intent intent = new Intent(SharingDetailActivity.this, UserZoneActivity.class);
						intent.putExtra("user_id", sharing.getUser().getId());
						startActivity(intent);
					}
				});
				updateAvatar(mCommentsParent, view, sharing, imageFile.getUrl());
			}
		}
		v = convertView.findViewById(R.id.nickname);
		if (v != null)
			((TextView) v).setText(sharing.getUser().getNickname());
		View v1 = convertView.findViewById(R.id.time);
		if (v1 != null)
			((TextView) v1).setText(DateUtil.formatSharingTime(this, sharing.getTime()));
		View v2 = convertView.findViewById(R.id.content);
		if (v2 != null)
			((TextView) v2).setText(sharing.getContent());
	}

	/**
	 * Re-fetches the sharing by id behind a blocking progress. On success it replaces mSharing and
	 * rebuilds the screen; on failure it shows the server's note.
	 */
	private void refreshDetail() {
		TaskFactory tf = TaskFactory.getInstance();
		final Sharing s = new Sharing();
		NetBlockProgress.show(this, null, null);

		tf.createGetSharingByIdTask(mSharing.getSharingId(), s, new ITaskCallback() {

			@Override
			public void onStart(Task task) {

			}

			@Override
			public boolean onFinish(Task task, final Response res) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NetBlockProgress.dismiss();
						if (res.isSucceeded()) {
							mSharing = s;
							initUI(mSharing);
						} else {
							Toast.makeText(SharingDetailActivity.this, res.note, Toast.LENGTH_SHORT).show();
						}
					}
				});
				return res.isSucceeded();
			}
		});
		tf.run();
	}

	/**
	 * Binds one comment row. It sets the avatar and user link, the nickname and time, then either
	 * an audio player or the text, and finally a tap handler that opens reply or the comment menu.
	 */
	private void getItem(View convertView, final Comment comment, boolean isAudio) {

		LinearLayout curComment = (LinearLayout) convertView.findViewById(R.id.curComment);
		View v;
		v = convertView.findViewById(R.id.avatar);
		if (v != null && comment.getUser() != null) {
			ImageView view = (ImageView) v;
			view.setBackgroundResource(R.drawable.avatar_small);
			final ImageFile imageFile = comment.getUser().getAvatar();
			if (imageFile != null) {
				view.setTag(comment);
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Comment comment = (Comment) v.getTag();
						Intent intent = new Intent(SharingDetailActivity.this, UserZoneActivity.class);
						intent.putExtra("user_id", comment.getUser().getId());
						startActivity(intent);
					}
				});
				updateAvatar(mCommentsParent, view, comment, imageFile.getUrl());
			}
		}
		v = convertView.findViewById(R.id.nickname);
		if (v != null && comment.getUser() != null) {
			// Audio rows show the nickname and the comment text together in the nickname view;
			// text rows keep them apart.
			if (isAudio) {
				((TextView) v).setText(comment.getUser().getNickname() + comment.getContent());
			} else {
				((TextView) v).setText(comment.getUser().getNickname());
			}
		}
		v = convertView.findViewById(R.id.time);
		if (v != null)
			((TextView) v).setText(DateUtil.formatSharingTime(this, comment.getTime()));
		if (isAudio) {

			TextView audioDuration = (TextView) convertView.findViewById(R.id.audioLength);
			// The duration is truncated to a whole number before the '' suffix, as in initImage.
			audioDuration.setText(((int)comment.getAudioDuration())+"''");

			RelativeLayout commentaudioview = (RelativeLayout) convertView.findViewById(R.id.commentaudioview);
			commentaudioview.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping the audio area plays this comment's audio through AudioTool.
					AudioTool.getInstance().clickPlayAction(mContext, v, comment.getAudio(), true);
				}
			});
		} else {
			v = convertView.findViewById(R.id.content);
			if (v != null) {
				((TextView) v).setText(comment.getContent());
			}
		}
		if (curComment != null) {
			LinearLayout view = curComment;
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mClickComment = comment;
					long myUserId = Frame.getInstance().getAccountId();
					// A user who is not the commenter, not the sharing's owner and not account 268
					// or 334 goes straight to reply. Everyone else gets the menu that includes
					// delete. A comment with no user ignores taps.
					if (mClickComment.getUser() != null) {
						if (mClickComment.getUser().getId() != myUserId && mSharing.getUser().getId() != myUserId
								&& myUserId != 268 && myUserId != 334) {
							reply();
						} else {
							// showDialog builds this menu through onCreateDialog once and reuses
							// it; mClickComment is set just above, so the menu acts on this
							// comment.
							showDialog(TYPE_INCLUDE_DELETE);
						}
					}
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TYPE_NO_DELETE: {
			dialog = new AlertDialog.Builder(this).setItems(R.array.comment_operate_nodelete,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								reply();
								break;
							case 1:
								dialog.dismiss();
								break;
							default:
								break;
							}
						}
					}).create();

			break;
		}
		case TYPE_INCLUDE_DELETE: {
			dialog = new AlertDialog.Builder(this).setItems(R.array.comment_operate,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								reply();
								break;
							case 1:
								showDeleteCommentDialog();
								break;
							case 2:
								dialog.dismiss();
								break;
							default:
								break;
							}
						}
					}).create();

			break;
		}
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Asks for confirmation before deleteCommnet() removes mClickComment.
	 */
	private void showDeleteCommentDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialogTitle);
		builder.setMessage(R.string.sureDeleteComment);
		builder.setPositiveButton(R.string.comfirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteCommnet();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		final Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Deletes by sending mClickComment through the comment task with its delete flag set. The
	 * progress shown here is dismissed by mHandler when the reload started at the end finishes.
	 */
	private void deleteCommnet() {
		TaskFactory tf = TaskFactory.getInstance();
		mClickComment.setDelete(true);
		NetBlockProgress.show(this, null, null);

		tf.createCommentTask(mClickComment, new ITaskCallback() {

			@Override
			public void onStart(Task task) {

			}

			@Override
			public boolean onFinish(Task task, final Response res) {
				if (!res.isSucceeded()) {
					// On failure the flag is reset so the comment object no longer reads as
					// deleted, and the server's note is shown.
					mClickComment.setDelete(false);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SharingDetailActivity.this, res.note, Toast.LENGTH_SHORT).show();
						}
					});
				}
				// Cleared first, or the reload would return early if another load had left the
				// flag set.
				mIsLoadComments = false;
				updateNearestComment(mSharing);

				return res.isSucceeded();
			}
		});
		tf.run();
	}

	/**
	 * Opens PublishComment replying to mClickComment. It is not started for a result, so no reload
	 * follows from here.
	 */
	private void reply() {
		Intent i = new Intent(this, PublishComment.class);
		i.putExtra("sharing", mSharing);
		i.putExtra("extra_comment", mClickComment);
		i.putExtra("extra_isToDetail", true);
		startActivity(i);
	}

	/**
	 * Last step of a voice comment: builds a comment on mSharing from the uploaded URL and the
	 * recorded duration and sends it. The callback re-enables recording and dismisses the progress
	 * shown in stopAudioRecord, and on success it reloads the comments.
	 */
	private void PublisAudioComment(String audioUrl) {

		Comment c = new Comment();
		c.setAudioDuration(audioDuration);
		c.setAudio(audioUrl);
		TaskFactory tf = TaskFactory.getInstance();

		c.setSharing(mSharing);

		tf.createCommentTask(c, new ITaskCallback() {

			@Override
			public void onStart(Task task) {
			}

			@Override
			public boolean onFinish(Task task, final Response res) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isCanPublish = true;
						NetBlockProgress.dismiss();
						if (res.isSucceeded()) {
							mIsLoadComments = false;
							updateNearestComment(mSharing);
						} else {
							Toast.makeText(SharingDetailActivity.this, res.note, Toast.LENGTH_SHORT).show();
						}
					}
				});

				return res.isSucceeded();
			}
		});

		tf.run();

	}

	/**
	 * Press and hold to record: a touch down on the speaking button starts recording, and a touch
	 * up ends it and begins the upload.
	 */
	private void initAudio() {
		TextView audioRecordImageView = (TextView) findViewById(R.id.detailSpeakingComment);
		if (audioRecordImageView != null) {

			audioRecordImageView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					switch (action) {
					case MotionEvent.ACTION_DOWN: {

						// Recording needs a signed-in account; otherwise the login screen opens.
						if (Frame.getInstance().getAccountId() <= 0) {
							Intent intent = new Intent(SharingDetailActivity.this, LoginActivity.class);
							startActivity(intent);
						} else {

							// Ignored while a previous voice comment is still uploading or
							// publishing.
							if (isCanPublish) {
								isRecording = true;
								AudioTool.getInstance().startRecord(mContext, null, false);
							}
						}

						break;
					}
					case MotionEvent.ACTION_UP: {
						if (isRecording) {
							stopAudioRecord();
						}
						break;
					}
					}
					// Returning true consumes the down event, so the later up event is delivered
					// to this view as well.
					return true;
				}
			});
			LinearLayout detailContont = (LinearLayout) findViewById(R.id.detailContentLay);
			// An up event that reaches the content layout also ends a running recording.
			detailContont.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean isHandled = false;
					int action = event.getAction();
					switch (action) {

					case MotionEvent.ACTION_UP: {
						if (isRecording) {
							stopAudioRecord();
						}
						isHandled = true;
						break;
					}
					}
					return isHandled;
				}
			});
		}
	}

	/**
	 * Ends a recording and starts publishing it. isCanPublish stays false until the upload and
	 * publish chain finishes or bails out.
	 */
	private void stopAudioRecord() {
		isRecording = false;

		isCanPublish = false;
		// The recorder's result gives the file path under "_data" and the length under "duration".
		ContentValues values = AudioTool.getInstance().stopRecorder(mContext);
		if (values != null) {
			String filePath = (String) values.get("_data");
			audioDuration = values.getAsInteger("duration");
			// A duration under 1 is discarded: nothing is uploaded and recording is enabled again.
			if (audioDuration < 1) {
				isCanPublish = true;
				mIsLoadComments = false;
			} else {
				myRecAudioFile = new File(filePath);
				// This progress stays up until PublisAudioComment's callback, or a failed upload,
				// dismisses it.
				NetBlockProgress.show(mContext, null, "发布评论中，请稍候...");
				if (myRecAudioFile.exists()) {
					// The file is uploaded on a background thread by UploadAudio, whose result
					// feeds PublisAudioComment.
					new UploadAudio().execute((Void) null);
				} else {
					isCanPublish = true;
					NetBlockProgress.dismiss();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResume to report the screen's session to the analytics agent.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Uploads myRecAudioFile off the UI thread and returns its URL, or null if the file is
	 * missing. onPostExecute runs on the UI thread and either publishes the comment or re-enables
	 * recording and dismisses the progress.
	 */
	class UploadAudio extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... params) {

			UpYun upYun = new UpYun(false);

			String url = null;

			if (myRecAudioFile.exists()) {
				// Stores the file through UpYun under the current account id.
				url = upYun.storeFile(myRecAudioFile, Frame.getInstance().getAccountId());
			}

			return url;

		}

		@Override
		protected void onPostExecute(final String result) {
			// A null or empty URL means the upload produced nothing, so no comment is sent.
			if (result != null && !result.equals("")) {
				PublisAudioComment(result);
			} else {
				isCanPublish = true;
				NetBlockProgress.dismiss();
			}

		}
	}
}
