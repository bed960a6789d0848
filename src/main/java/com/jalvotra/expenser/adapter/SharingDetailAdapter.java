/*
 * Binds a list of sharing posts to list rows, choosing among three row layouts: a plain post, a
 * forwarded post, or a forward whose root post is gone. getView fills each row from shared helpers
 * for the avatar, nick, favor button, mood wheel and latest comments, and uses initRootSharing for
 * the post body. Click handling runs through the single onClick switch, keyed on view id and on
 * the tags placed on views during binding. Favor toggles call the server through TaskFactory and
 * then refetch the mood list, updating the row on the UI thread. One ListImageLoader, tied to the
 * list's scroll state, loads every avatar and post image.
 */
package com.jalvotra.expenser.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.CommentList;
import com.jalvotra.expenser.DetailTopicActivity;
import com.jalvotra.expenser.LoginActivity;
import com.jalvotra.expenser.R;
import com.jalvotra.expenser.StoreSharingCollection;
import com.jalvotra.expenser.UserZoneActivity;
import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.Comment;
import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.frame.data.Mood;
import com.jalvotra.expenser.frame.data.PageInfo;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.data.Tag;
import com.jalvotra.expenser.frame.data.TradeTarget;
import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.util.AudioTool;
import com.jalvotra.expenser.util.DateUtil;
import com.jalvotra.expenser.util.ListImageLoader;
import com.jalvotra.expenser.widget.AutoRefreshListView;
import com.jalvotra.expenser.widget.PortraitWheelView;

import java.util.ArrayList;

public class SharingDetailAdapter extends BaseAdapter implements OnClickListener
{
	/**
	 * Row kinds returned by getItemViewType; getViewTypeCount must equal the number of these
	 * values.
	 */
	public static final int TYPE_IS_SHARING = 0;
	public static final int TYPE_IS_FORWARDING = 1;
	public static final int TYPE_ROOT_SHARING_DELETED = 2;
	
	private ArrayList<Sharing> mSharings;
	private ListImageLoader mLoader;
	private LayoutInflater mInflater;
	private Drawable mDefAvatar;
	private Drawable mDefShareBg;
	private Context mContext;
	private Resources mResource;
	private AutoRefreshListView mListView;
	private int mZoneImageWidth ;
	
	/**
	 * Tag object placed on the author avatar view so onClick can open that user's zone; mUrlKey
	 * carries the avatar url, or null when the user has no avatar.
	 */
	public class AvatarTag
	{
		public long mUserId;
		public String mUrlKey;
		public AvatarTag(long userId, String urlKey)
		{
			mUserId = userId;
			mUrlKey = urlKey;
		}
	}
	
	/**
	 * Wraps a sharing so the favor button's tag is a different object from the sharing set as the
	 * row's tag, letting findViewWithTag in onClick tell the button and the row apart.
	 */
	class MoodType
	{
		public Sharing mSharing;
		public MoodType(Sharing sharing)
		{
			mSharing = sharing;
		}
	}
	
	/**
	 * When set, initTagView hides the tag line on every row.
	 */
	public void setIsFromTipic(boolean isFrom)
	{
		mIsFromTopic = isFrom;
	}
	
	private boolean mIsFromTopic;
	private boolean mForUserZone;
	private ViewGroup mCommentsParent;
	/**
	 * Paging state shared by all rows; each mood fetch resets its start index to 1 and later reads
	 * its total size.
	 */
	private PageInfo mMoodPageInfo = new PageInfo(-19, 20);

	public SharingDetailAdapter(Context context, ArrayList<Sharing> list, AutoRefreshListView listView)
	{
		this(context, list, listView, false);
	}

	/**
	 * If any argument is null, no field is set. Otherwise the image loader is registered as the
	 * list's scroll listener so it can track scrolling, and the default drawables are loaded once
	 * for all rows.
	 */
	public SharingDetailAdapter(Context context, ArrayList<Sharing> list, AutoRefreshListView listView, boolean forUserZone)
	{
		if (context != null && list != null && listView != null)
		{
			mForUserZone = forUserZone;
			mSharings = list;
			mContext = context;
			mListView = listView;
			mLoader = new ListImageLoader(mContext, mListView);
			mListView.setOnScrollStateListener(mLoader);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mResource = mContext.getResources();
			mZoneImageWidth = mResource.getDimensionPixelSize(R.dimen.size282);
			
			mDefAvatar = mResource.getDrawable(R.drawable.avatar_small);
			mDefShareBg = mResource.getDrawable(R.drawable.default_share_bg);
		}
	}

	@Override
	public int getCount()
	{
		return mSharings.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mSharings.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Row ids are the sharing ids.
		return mSharings.get(position).getId();
	}

	/**
	 * In the user zone the author avatar and its placeholder are hidden, since every post there
	 * has the same author. Otherwise the avatar becomes clickable and carries an AvatarTag:
	 * through the loader when an avatar url exists, or set directly with a null url.
	 */
	private void fillAvatar(View parent, Sharing sharing, int position)
	{
		if (parent == null || sharing == null)
		{
			return;
		}

		ImageView authorAvatar = (ImageView) parent.findViewById(R.id.userAvatar);
		if (mForUserZone)
		{
			authorAvatar.setVisibility(View.GONE);
			authorAvatar = (ImageView) parent.findViewById(R.id.empty_Avatar);
			authorAvatar.setVisibility(View.GONE);
		}
		else
		{
			authorAvatar.setOnClickListener(this);
			User u = sharing.getUser();
			if (u != null)
			{
				ImageFile imageFile = u.getAvatar();
				if (imageFile != null)
				{
					AvatarTag avatarTag = new AvatarTag(sharing.getUser().getId(), imageFile.getUrl());
					mLoader.loadImage(mListView, authorAvatar, avatarTag, imageFile.getUrl(), 60, mDefAvatar, position);
				}
				else
				{
					authorAvatar.setTag(new AvatarTag(u.getId(), null));
				}
			}
		}
	}


	/**
	 * Each pass of the loop replaces the text and the tag on the same TextView, so the view ends
	 * up showing and linking the last tag in the list. The background span covers the name
	 * together with its padding spaces.
	 */
	private void initTagView(TextView tv, ArrayList<Tag> tags)
	{
		if (mIsFromTopic)
		{
			tv.setVisibility(View.GONE);
		}
		else
		{
			if (tags.size() <= 0)
			{
				tv.setVisibility(View.GONE);
			}
			else
			{
				int start = 0;
				tv.setVisibility(View.VISIBLE);
				
				for (Tag tag : tags)
				{
					StringBuffer itemText = new StringBuffer();
					itemText.append(" " + tag.getName() + " ");
					
					SpannableStringBuilder style = new SpannableStringBuilder(itemText);
					start = 0;
					String str = " " + tag.getName() + " ";
					style.setSpan(new BackgroundColorSpan(mContext.getResources().getColor(R.color.sharing_tag_bg)), start,
							start + str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					start += str.length() + 1;
					tv.setTag(tag);
					tv.setText(style);
					tv.setOnClickListener(this);
				}
			}
		}
	}
	/**
	 * Example: a forward whose getRootSharing() is null gives TYPE_ROOT_SHARING_DELETED (2), a
	 * forward with a root gives 1, and anything else, including a null item, gives 0. ListView
	 * hands getView only recycled views of the same type.
	 */
	@Override
	public int getItemViewType(int position)
	{
		Sharing sharing = (Sharing)getItem(position);
		return sharing == null? TYPE_IS_SHARING: sharing.isForwarding() ? (sharing.getRootSharing() == null ? TYPE_ROOT_SHARING_DELETED :TYPE_IS_FORWARDING) :TYPE_IS_SHARING ;
	}

	@Override
	public int getViewTypeCount()
	{
		return 3;
	}

	/**
	 * Each view is filled only if the inflated layout contains it. The nick stays unchanged when
	 * the sharing has no user.
	 */
	private void initNick(View parent, Sharing sharing)
	{
		// user nick name
		View view = parent.findViewById(R.id.userNick);
		if (view != null)
		{
			if (sharing.getUser() != null)
			{
				((TextView) view).setText(sharing.getUser().getNickname());
			}
		}

		// sharing time
		view = parent.findViewById(R.id.sharingTime);
		if (view != null)
		{
			((TextView) view).setText(DateUtil.formatSharingTime(mContext, sharing.getTime()));
		}

	}

	/**
	 * Fills the post body: tags, store name and address, text, and main image. For a forward it
	 * receives the root sharing. The text block runs after the address block, so it decides the
	 * final visibility of storeLine.
	 */
	private void initRootSharing(View getView,Sharing sharing,int position)
	{
		View storeLinetip = getView.findViewById(R.id.storeLine);

		// sharing tag
		View view = getView.findViewById(R.id.sharingTags);
		if (view != null)
		{	
			initTagView((TextView) view, sharing.getTags());
		}

		// store name
		String name = "";
		TradeTarget tt = sharing.getTradeTarget();
		View viewaDrensName = getView.findViewById(R.id.sharingLocation);
		if (viewaDrensName != null)
		{
			if (tt != null)
			{
				name = tt.getName();
				viewaDrensName.setVisibility(View.VISIBLE);
				// The store name is pinned to the top here; the address branch below may re-center
				// it when there is no separate address line.
				getView.findViewById(R.id.storeNameAddressLayout).setVisibility(View.VISIBLE);
				((TextView) viewaDrensName).setText(tt.getName());
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				viewaDrensName.setLayoutParams(param);
				viewaDrensName.setTag(sharing);
				viewaDrensName.setOnClickListener(this);
			}
			else
			{
				viewaDrensName.setVisibility(View.GONE);
				getView.findViewById(R.id.storeNameAddressLayout).setVisibility(View.GONE);
				getView.findViewById(R.id.storeLine).setVisibility(View.GONE);
			}
		}

		view = getView.findViewById(R.id.sharingAddress);
		if (view != null)
		{
			if (tt == null)
			{
				view.setVisibility(View.GONE);
				getView.findViewById(R.id.storeLine).setVisibility(View.GONE);
			}
			else
			{
				String strTemp = sharing.getTradeTarget().getAddr();
				String cityName = sharing.getCity();

				// Example: for name "Cafe X" and an empty address, the location line reads city
				// plus "Cafe X" and is vertically centered, and the address line is hidden. If the
				// name already contains the city, the city prefix is dropped.
				if (strTemp == null || strTemp.equals("") || strTemp.contains(name))
				{
					if (name.contains(cityName))
					{
						cityName = "";
					}
					((TextView) viewaDrensName).setText(cityName + name);
					
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.CENTER_VERTICAL);
					viewaDrensName.setLayoutParams(param);
					
					view.setVisibility(View.GONE);
				}
				else
				{
					// Example: for address "12 Main St" without the city in it, the line shows the
					// city followed by "12 Main St". If the address already contains the city, it
					// is shown as is.
					if (strTemp.contains(cityName))
					{
						((TextView) view).setText(strTemp);
					}
					else
					{
						((TextView) view).setText(cityName + strTemp);
					}
					view.setTag(sharing);
					view.setVisibility(View.VISIBLE);
					view.setOnClickListener(this);
				}
			}
		}

		// sharing content
		view = getView.findViewById(R.id.sharingContent);
		if (view != null)
		{
			if (sharing.getContent().length() <= 0)
			{
				view.setVisibility(View.GONE);
				storeLinetip.setVisibility(View.GONE);
			}
			else
			{
				view.setVisibility(View.VISIBLE);
				storeLinetip.setVisibility(View.VISIBLE);
				((TextView) view).setText(sharing.getContent());
			}
		}

		view = getView.findViewById(R.id.sharingMainImage);
		if (view != null)
		{
			fillSharingImage(getView,view,(ImageView)view,sharing,position);
		}
	}
	
	/**
	 * Only the first image is shown. The audio play control is shown only when the post has both
	 * images and a non-empty audio value; in every other case it is hidden.
	 */
	private void fillSharingImage(final View wholeView,View getView,ImageView view,final Sharing sharing,int position)
	{
		final ImageView mainView = (ImageView) view;
		ArrayList<ImageFile> images = sharing.getSharingImages();
		final int imageCount = images.size();
		if (images != null && imageCount > 0)
		{
			final ImageFile imageFile = images.get(0);
			mainView.setVisibility(View.VISIBLE);
			
			LinearLayout playAudioAction = (LinearLayout) wholeView.findViewById(R.id.detailPlayAudio);
			if (sharing.getAudio() != null && !sharing.getAudio().equals(""))
			{
				if (playAudioAction != null)
				{
					playAudioAction.setVisibility(View.VISIBLE);
					playAudioAction.setTag(sharing);
					playAudioAction.setOnClickListener(this);
				}
				
				TextView audioDurationView =(TextView) wholeView.findViewById(R.id.audioLength);
				if(audioDurationView != null)
				{
					int audioDuration = (int) sharing.getAudioDuration();
					// The duration is truncated to whole units and followed by two single quotes.
					audioDurationView.setText(audioDuration + "''");
				}
			}
			else
			{
				if (playAudioAction != null)
				{
					playAudioAction.setVisibility(View.GONE);
				}
			}

			// Appending the row position makes the key differ per row even when two posts share an
			// image url. The same key is set as the view tag and passed to the loader.
			String key = imageFile.getUrl() + position;
			
			mainView.setTag(key);
			ViewTreeObserver vto2 = mainView.getViewTreeObserver();
			// The height is set after the first layout pass, once the width is known, and the
			// listener removes itself so it runs once per bind. Example: width 480 and ratio 0.75
			// give 360; ratio 2 gives 960, capped at 600; ratio 0 gives 0, raised to 200.
			vto2.addOnGlobalLayoutListener(new OnGlobalLayoutListener()
			{
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout()
				{
					mainView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

					// height follows the image ratio, kept between 200 and 600
					int mW = mainView.getMeasuredWidth();
					ViewGroup.LayoutParams element = mainView.getLayoutParams();
					int h = (int) (mW * imageFile.getRatio());
					if (h <= 0)
					{
						h = 200;
					}
					if (h > 600)
					{
						h = 600;
					}
					element.height = h;
					mainView.setLayoutParams(element);
				}
			});
		

			mLoader.loadImage(mListView, mainView, key, imageFile.getUrl(), 480, mDefShareBg, position);
		}
		else
		{
			mainView.setVisibility(View.GONE);
			View playAudioAction = wholeView.findViewById(R.id.detailPlayAudio);
			if (playAudioAction != null)
			{
				playAudioAction.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Binds the moods already carried by the sharing to the wheel, with no network call. When the
	 * list is empty, the "nobody likes" text replaces the wheel. Tapping a wheel item opens that
	 * user's zone if the index is within the list.
	 */
	private void initMoodAvatar( View wholeView, Sharing sharing)
	{
		
		if (wholeView == null || sharing == null)
		{
			return;
		}
		
		
		PortraitWheelView moodView = (PortraitWheelView) wholeView.findViewById(R.id.wheelScreen);
		
		TextView nobodyLike = (TextView) wholeView.findViewById(R.id.nobodyLike);
		final ArrayList<Mood> mood = sharing.getMoods();
		
		
		mMoodPageInfo.setStartIndex(1);
		LikesWheelAdapter wheelAdapter = new LikesWheelAdapter(mContext, moodView, mood);
		moodView.setAdapter(wheelAdapter);
		if (mood.size() == 0)
		{
			nobodyLike.setVisibility(View.VISIBLE);
			moodView.setVisibility(View.GONE);
		}
		else
		{
			nobodyLike.setVisibility(View.GONE);
			moodView.setVisibility(View.VISIBLE);
		}
		
		View lpview = wholeView.findViewById(R.id.likeperson_line);
		
		
		moodView.setOnItemClickListener(new PortraitWheelView.OnItemClickListener()
		{

			@Override
			public void onClick(int id)
			{
				if (id < mood.size() && id >= 0)
				{
					 Intent intent = new Intent(mContext, UserZoneActivity.class);
					 intent.putExtra("user_id", mood.get(id).getUser().getId());
					 mContext.startActivity(intent);
					
				}

			}
		});

	}

	/**
	 * Refetches the first page of moods from the server into a fresh list and rebinds the wheel on
	 * the UI thread. The cast to Activity for runOnUiThread requires mContext to be an Activity.
	 * Called after a favor toggle, with the row view found in onClick.
	 */
	private void refreshMoodAvatar(final View wholeView, Sharing sharing)
	{
		if (wholeView == null || sharing == null)
		{
			return;
		}

		final PortraitWheelView moodView = (PortraitWheelView) wholeView.findViewById(R.id.wheelScreen);
		final TextView nobodyLike = (TextView) wholeView.findViewById(R.id.nobodyLike);

		TaskFactory tf = TaskFactory.getInstance();
		final ArrayList<Mood> mood = new ArrayList<Mood>();
		mMoodPageInfo.setStartIndex(1);
		tf.createGetShareMoodTask(mMoodPageInfo, sharing.getSharingId(), mood, new ITaskCallback()
		{

			@Override
			public boolean onFinish(Task task, final Response res)
			{
				((Activity) mContext).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						LikesWheelAdapter wheelAdapter = new LikesWheelAdapter(mContext, moodView, mood);
						moodView.setAdapter(wheelAdapter);

						// A failed fetch still rebinds the wheel, with whatever the list holds,
						// and shows the server's note.
						if (!res.isSucceeded())
						{
							Toast.makeText(mContext, res.note, Toast.LENGTH_SHORT).show();
						}
						if (mood.size() == 0)
						{
							nobodyLike.setVisibility(View.VISIBLE);
							moodView.setVisibility(View.GONE);
						}
						else
						{
							nobodyLike.setVisibility(View.GONE);
							moodView.setVisibility(View.VISIBLE);
						}
						TextView iv_favor = (TextView) wholeView.findViewById(R.id.iv_favor);
						// The counter shows the total the server reports, not the size of the
						// fetched page; a failed fetch leaves it as it was.
						if (res.isSucceeded())
						{
							iv_favor.setText(mMoodPageInfo.getTotalSize() + "");
						}
						
						
						View lpview = wholeView.findViewById(R.id.likeperson_line);

						moodView.setOnItemClickListener(new PortraitWheelView.OnItemClickListener()
						{

							@Override
							public void onClick(int id)
							{
								if (id < mood.size() && id >= 0)
								{
									Intent intent = new Intent(mContext, UserZoneActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									intent.putExtra("user_id", mood.get(id).getUser().getId());
									mContext.startActivity(intent);
									
								}
							}
						});
					}
				});
				// The wheel update is posted to the UI thread, so this return can happen before
				// that update has run.
				return res.isSucceeded();

			}

			@Override
			public void onStart(Task task)
			{
			}
		});
		// The task is created on the factory singleton and started by run().
		tf.run();
	}
	/**
	 * A new view is inflated only when none is recycled; otherwise the recycled view, already of
	 * the matching type, is refilled. The avatar, favor button, nick, moods and comments always
	 * use the listed sharing. For a forward, the forwarder's own text goes to transpondContent,
	 * and only then is sharing switched to the root for the body and the "shared by" nick.
	 * Deleted-root rows get only the common parts.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Sharing sharing = (Sharing) getItem(position);
		View getView = convertView;
		
		if (sharing != null)
		{
			final int nViewType = getItemViewType(position);
			if (convertView == null)
			{
				if(nViewType == TYPE_IS_SHARING)
				{
					getView = mInflater.inflate(R.layout.item_my_expenser, null);
					getView.findViewById(R.id.sharingMainImage);
				}
				else
				{
					if(nViewType == TYPE_IS_FORWARDING)
					{
						getView = mInflater.inflate(R.layout.item_transpond_expenser, null);
						getView.findViewById(R.id.sharingMainImage);
					}
					else
					{
						getView = mInflater.inflate(R.layout.item_expenser_forward_deleted, null);
					}
				}
				
			}
			
			fillAvatar(getView, sharing, position);

			initBottomView(getView, sharing);

			// nick time
			initNick(getView, sharing);
			
			initMoodAvatar(getView, sharing);
			
			initNearestComment(getView, sharing);
			
			if(nViewType != TYPE_ROOT_SHARING_DELETED)
			{
				if(nViewType == TYPE_IS_FORWARDING)
				{
					View view  = getView.findViewById(R.id.transpondContent);
					((TextView)view).setText(sharing.getContent());
					
					sharing = sharing.getRootSharing();
					initRootSharing(getView,sharing,position);
					initForwardNickName(getView,sharing);
				}
				else
				{
					initRootSharing(getView,sharing,position);
				}
			}
		}
		return getView;

	}
	
	/**
	 * Shows the root author's nickname inside the R.string.txt_sharing_user format.
	 */
	private void initForwardNickName(View getView,Sharing sharing)
	{
		TextView nick = (TextView)getView.findViewById(R.id.sharing_user_nick);
		if(nick != null)
		{
			nick.setText(mContext.getString(R.string.txt_sharing_user, sharing.getUser().getNickname()));
		}
	}

	/**
	 * Keeps in mCommentsParent the container of the row being bound; getItem hands it to the image
	 * loader. Example: with 5 comments, the "read all" link shows 5, two comment items are added,
	 * and one divider goes between them. With a single comment there is no divider and no link.
	 */
	private void initNearestComment(View parent, Sharing sharing)
	{
		mCommentsParent = (ViewGroup) parent.findViewById(R.id.comments);
		if (sharing.getComments() != null && sharing.getComments().size() != 0)
		{
			View lpview = parent.findViewById(R.id.likeperson_line);
			lpview.setVisibility(View.VISIBLE);
			LayoutInflater mInflater;

			if (sharing.getSharingCount().getCommentCount() <= 2)
			{
				TextView tv = (TextView) parent.findViewById(R.id.more_comment);
				View v3 = parent.findViewById(R.id.morecomment_line);
				v3.setVisibility(View.GONE);
				tv.setVisibility(View.GONE);
			}
			else
			{
				TextView tv = (TextView) parent.findViewById(R.id.more_comment);
				View v3 = parent.findViewById(R.id.morecomment_line);
				v3.setVisibility(View.VISIBLE);
				tv.setText(mContext.getResources().getString(R.string.txt_readall_comment,
						sharing.getSharingCount().getCommentCount()));
				tv.setVisibility(View.VISIBLE);
			}

			// Cleared first because a recycled row still holds the previous post's comment views.
			mCommentsParent.removeAllViews();

			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// show at most two comments
			for (int i = 0; i < sharing.getComments().size(); i++)
			{
				Comment c = sharing.getComments().get(i);
				if (i >= 2)
				{
					break;
				}

				View item;
				if (c.getAudio() != null && !c.getAudio().equals(""))
				{
					item = mInflater.inflate(R.layout.item_nearest_comment_audio, null);
					getItem(item, c, true);
				}
				else
				{
					item = mInflater.inflate(R.layout.item_nearest_comment, null);
					getItem(item, c, false);
				}
				mCommentsParent.addView(item);
				// This holds only for i == 0 and only when a second comment exists, so at most one
				// divider is added.
				if (i < 1 && i < sharing.getComments().size() - 1)
				{
					View v = new View(mContext);
					v.setBackgroundResource(R.drawable.divider);
					mCommentsParent.addView(v);
				}
			}
		}
		else
		{
			TextView tv = (TextView) parent.findViewById(R.id.more_comment);
			tv.setVisibility(View.GONE);
			View v3 = parent.findViewById(R.id.morecomment_line);
			v3.setVisibility(View.GONE);
			View lpview = parent.findViewById(R.id.likeperson_line);
			lpview.setVisibility(View.GONE);
			mCommentsParent.removeAllViews();
		}
	}

	/**
	 * Fills one inflated comment view. For audio comments the text is appended to the nickname and
	 * a tap plays the audio through AudioTool. For text comments the text goes to its own view.
	 * The avatar is clickable only when the user has an avatar url.
	 */
	private void getItem(View parent, final Comment comment, boolean isAudio)
	{
		View view = parent.findViewById(R.id.avatar);
		if (view != null)
		{
			if (comment.getUser() != null)
			{
				ImageView cia = (ImageView) view;
				view.setBackgroundResource(R.drawable.avatar_small);
				ImageFile imageFile = comment.getUser().getAvatar();
				if (imageFile != null)
				{
					view.setTag(comment);
					view.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							Comment c = (Comment) v.getTag();
							Intent intent = new Intent(mContext, UserZoneActivity.class);
							intent.putExtra("user_id", c.getUser().getId());
							mContext.startActivity(intent);

						}
					});
					// This loader call has no position argument, unlike the row image loads, and
					// is keyed on the comment object.
					mLoader.loadImage(mCommentsParent, cia, comment, imageFile.getUrl(), 60, mDefAvatar);
				}
			}
		}

		view = parent.findViewById(R.id.nickname);
		if (view != null)
		{
			if (comment.getUser() != null)
			{
				if (isAudio)
				{
					((TextView) view).setText(comment.getUser().getNickname() + comment.getContent());
				}
				else
				{
					((TextView) view).setText(comment.getUser().getNickname());
				}
			}
		}

		view = parent.findViewById(R.id.time);
		if (view != null)
		{
			((TextView) view).setText(DateUtil.formatSharingTime(mContext, comment.getTime()));
		}

		if (isAudio)
		{
			TextView audioDuration = (TextView) parent.findViewById(R.id.audioLength);
			audioDuration.setText((int) comment.getAudioDuration() + "''");

			RelativeLayout p = (RelativeLayout) parent.findViewById(R.id.commentaudioview);
			p.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					AudioTool.getInstance().clickPlayAction(mContext, v, comment.getAudio(), true);

				}
			});
		}
		else
		{
			view = parent.findViewById(R.id.content);
			if (view != null)
			{
				((TextView) view).setText(comment.getContent());
			}

		}
	}
	
	/**
	 * Sets the tags that onClick depends on: a MoodType on the favor button and the sharing itself
	 * on the row view. A missing Mood is replaced by an empty one, so later getMood() calls on
	 * this sharing return non-null. Mood type 1 means favored, drawn with a white count on the
	 * favor background; any other value gives a red count.
	 */
	private void initBottomView(View parent, Sharing sharing)
	{
		View view = parent.findViewById(R.id.iv_favor);
		// favor button
		if (view != null)
		{

			MoodType moodType = new MoodType(sharing);
			view.setTag(moodType);
			parent.setTag(sharing);
			view.setOnClickListener(this);
			if (sharing.getMood() == null)
			{
				Mood m = new Mood();
				sharing.setMood(m);
			}
			if (sharing.getMood().getMoodType() == 1)
			{
				{
					((TextView) parent.findViewById(R.id.iv_favor)).setBackgroundResource(R.drawable.mood_favor);
					TextView iv_favor = ((TextView) parent.findViewById(R.id.iv_favor));
					iv_favor.setText(sharing.getSharingCount().getMoodCount() + "");
					iv_favor.setTextColor(mContext.getResources().getColor(R.color.white));
				}
			}
			else
			{
				{
					((TextView) parent.findViewById(R.id.iv_favor)).setBackgroundResource(R.drawable.mood_no_favor);
					TextView iv_favor = ((TextView) parent.findViewById(R.id.iv_favor));
					iv_favor.setText(sharing.getSharingCount().getMoodCount() + "");
					iv_favor.setTextColor(mContext.getResources().getColor(R.color.red));
				}
			}
		}
		

		{
			view = parent.findViewById(R.id.more_comment);
			if (view != null)
			{
				view.setTag(sharing);
				view.setOnClickListener(this);
			}
		}
	}

	/**
	 * Sends the new mood to the server. On success it updates the local mood and adjusts the favor
	 * count by one: up for type 1, down otherwise. In both the success and failure cases it then
	 * refetches the mood wheel for the row in moodView. `view` must be or contain the iv_favor
	 * view.
	 */
	private void setMoodType(final Sharing sharing, final int moodType, final View view, final View moodView)
	{

		if (sharing == null)
		{
			return;
		}

		TaskFactory tf = TaskFactory.getInstance();
		tf.createSetMoodTask(sharing, moodType, new ITaskCallback()
		{

			@Override
			public boolean onFinish(Task task, final Response res)
			{
				((Activity) mContext).runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						if (sharing.getMood() != null && res.isSucceeded())
						{
							sharing.getMood().setMoodType(moodType);
							
							if (moodType == 1)
							{
								{
									((TextView) view.findViewById(R.id.iv_favor)).setBackgroundResource(R.drawable.mood_favor);
									sharing.getSharingCount().favorCountAddOne();
									TextView iv_favor = ((TextView) view.findViewById(R.id.iv_favor));
									iv_favor.setText(sharing.getSharingCount().getMoodCount() + "");
									iv_favor.setTextColor(mContext.getResources().getColor(R.color.white));
								}
							}
							else
							{
								{
									((TextView) view.findViewById(R.id.iv_favor)).setBackgroundResource(R.drawable.mood_no_favor);
									sharing.getSharingCount().favorCountMinusOne();
									TextView iv_favor = ((TextView) view.findViewById(R.id.iv_favor));
									iv_favor.setText(sharing.getSharingCount().getMoodCount() + "");
									iv_favor.setTextColor(mContext.getResources().getColor(R.color.red));
								}
							}
						}

						refreshMoodAvatar(moodView, sharing);
					}
				});
				return res.isSucceeded();

			}

			@Override
			public void onStart(Task task)
			{
			}
		});
		tf.run();
	}

	/**
	 * Dispatches by view id; each case expects the tag type set during binding for that view.
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.userAvatar:
			AvatarTag tag = (AvatarTag) view.getTag();
			Intent intent = new Intent(mContext, UserZoneActivity.class);
			intent.putExtra("user_id", tag.mUserId);
			mContext.startActivity(intent);
			break;

		case R.id.detailPlayAudio:
			Sharing sharing = (Sharing) view.getTag();
			AudioTool.getInstance().clickPlayAction(mContext, view, sharing.getAudio(), false);
			break;

		case R.id.iv_favor:
			// An account id of 0 or below sends the user to login instead of toggling.
			if (Frame.getInstance().getAccountId() <= 0)
			{
				intent = new Intent(mContext, LoginActivity.class);
				mContext.startActivity(intent);

				break;
			}
			MoodType mt = (MoodType) view.getTag();
			Sharing share = mt.mSharing;
			View favorLine = null;
			View moodView = null;
			// favorLine resolves to the favor button, because only it carries this MoodType.
			// moodView is the first view tagged with the sharing, which is normally the row view
			// set in initBottomView. Without favorLine nothing is toggled.
			try
			{
				favorLine = mListView.findViewWithTag(view.getTag());
				moodView = mListView.findViewWithTag(share);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (favorLine == null)
				{
					return;
				}
			}

			// Toggles: a favored post (type 1) is set to 0, and anything else is set to 1.
			if (share.getMood() != null && share.getMood().getMoodType() == 1)
			{
				setMoodType(share, 0, favorLine, moodView);
			}
			else
			{
				setMoodType(share, 1, favorLine, moodView);
			}
			break;

		case R.id.sharingLocation:
		case R.id.sharingAddress:
			Intent i = new Intent(mContext, StoreSharingCollection.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Passes the whole Sharing, which was tagged on the view by initRootSharing, so for
            // forwards it is the root post.
            i.putExtra("sharing", (Sharing)view.getTag());
            mContext.startActivity(i);
			break;
		case R.id.sharingTags:
			Intent intent_topic = new Intent(mContext,DetailTopicActivity.class);
			intent_topic.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Reads the Tag set by initTagView, which is the last tag bound to that view.
			intent_topic.putExtra("topic_id", ((Tag)view.getTag()).getTagID());
			intent_topic.putExtra("topic_name",((Tag)view.getTag()).getName());
			intent_topic.putExtra("topic_stores",((Tag)view.getTag()).getmStores());
			mContext.startActivity(intent_topic);
			break;
		case R.id.more_comment:// see more comment
			Intent cintent = new Intent(mContext, CommentList.class);
			cintent.putExtra("extra_sharing", (Sharing) view.getTag());
			mContext.startActivity(cintent);
			break;
		}
	}
}
