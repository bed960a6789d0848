/*
 * Models one shared post and converts it between a server JSON object (initFromJSON), a request
 * body (generateJSON) and an Android Parcel (writeToParcel with CREATOR). A post can point at
 * other posts: mRootSharing heads a forwarding chain, mFwSharing is the post directly forwarded,
 * and mOriginSharing is a separately delivered nested post. Because each link is itself a Sharing,
 * parsing and parceling recurse through them. CreateForwardSharing wires these links for a new
 * forward before its content is set and generateJSON is called.
 */
package com.jalvotra.expenser.frame.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ExpenserData: its parcel data is written and read before this class's fields, and its
 * delete flag selects the delete shape in generateJSON.
 */
public class Sharing extends ExpenserData implements Parcelable {
	public static final int GEN_JSON_TYPE_SHARE = 0;
	public static final int GEN_JSON_TYPE_DELETE = 1;
	public static final int GEN_JSON_TYPE_EDIT = 2;
	public static final int GEN_JSON_TYPE_FORWARDING = 3;

	public static final String JSON_K_ARRAYTAG = "sharings";
	private static final String JSON_K_TRADETARGET = "tradeTgt";
	private static final String JSON_K_ID = "id";
	private static final String JSON_K_CONTENT = "content";
	private static final String JSON_K_TIME = "time";
	private static final String JSON_K_MONEY = "money";
	private static final String JSON_K_DELETED = "isDeleted";
	private static final String JSON_K_SATISFATION = "satisfaction";
	private static final String JSON_K_LATITUDE = "latitude";
	private static final String JSON_K_LONGITUDE = "longitude";
	private static final String JSON_K_CITY = "city";
	private static final String JSON_K_SHARING = "sharing";
	private static final String JSON_K_ORIGON_SHARING = "originSharing";
	private static final String JSON_K_USER = "user";
	private static final String JSON_K_TAGS = "tags";
	private static final String JSON_K_IMGS = "imgs";
	private static final String JSON_K_COMMENTS = "comments";
	private static final String JSON_K_MOODS = "moods";
	private static final String JSON_K_IMAGE = "image";
	private static final String JSON_K_IMAGE_RATIO = "imageRatio";
	private static final String JSON_K_AUDIO = "audio";
	private static final String JSON_K_AUDIO_DURATION = "audioDuration";
	private static final String JSON_K_TO_USER_ID = "toUserId";
	private static final String JSON_K_SHARING_ID = "sharingId";
	private static final String JSON_K_FORWARDING_ID = "forwardingId";
	public static final String JSON_K_FORWARDINGS = "forwardings";
	private static final String JSON_K_MOOD = "mood";
	private static final String JSON_K_SHARING_COUNT = "sharingCount";
	private static final String JSON_K_CATS = "cats";

	/**
	 * Post kind from the JSON "type" key; 1 is a forwarding and 2 a comment, and any other value
	 * counts as a root post in CreateForwardSharing.
	 */
	private int mType;
	private String mCity;
	private long mTime;
	private String mContent = "";
	private double mMoney;
	private int mSatisfaction;
	private long mLongitude;
	private long mLatitude;
	/**
	 * The post this one directly forwards; it is set by CreateForwardSharing and by parcel
	 * reading, never by initFromJSON.
	 */
	private Sharing mFwSharing;
	/**
	 * Head of the forwarding chain, parsed from the "sharing" key; a non-null value is what makes
	 * generateJSON send the forwarding shape.
	 */
	private Sharing mRootSharing;
	private User mUser = new User();
	private Mood mMood;
	private ArrayList<Mood> mMoods = new ArrayList<Mood>();
	private ArrayList<Tag> mTags = new ArrayList<Tag>();
	private ArrayList<String> mCats = new ArrayList<String>();
	private ArrayList<Comment> mComments = new ArrayList<Comment>();
	private ArrayList<ImageFile> mSharingImages = new ArrayList<ImageFile>();
	/**
	 * Sent only in root-post JSON and only when non-empty; it is neither parsed nor parceled.
	 */
	private ArrayList<Integer> mSnsTargets;

	private String mSharingId = "";
	private TradeTarget mTradeTarget;
	private SharingCount mSharingCount;
	private String image;
	private double imageRatio;
	private String audio;
	private double audioDuration;
	private Sharing mOriginSharing;

	/**
	 * Keeps the chain one level deep: if the source is itself a forward or comment, its root is
	 * reused. Example: B forwards root A (B's root is A); forwarding B gives a root of A and
	 * mFwSharing B, while forwarding A directly gives root A.
	 */
	public static Sharing CreateForwardSharing(Sharing sharing) {
		Sharing ret = new Sharing();
		ret.mFwSharing = sharing;

		// 转发的root
		if (sharing.isForwarding() || sharing.isComment())
			ret.mRootSharing = sharing.mRootSharing;
		else
			ret.mRootSharing = sharing;
		
		return ret;
	}


	public Sharing() {
		
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, after the base class reads its
	 * own, so both methods must change together or every later field is misread. image,
	 * imageRatio, mCats and mSnsTargets are not in the parcel and come back as defaults.
	 */
	private Sharing(Parcel in) {
		super(in);
		mSharingId = in.readString();
		mTime = in.readLong();
		mType = in.readInt();
		mMoney = in.readDouble();
		mSatisfaction = in.readInt();
		mLongitude = in.readLong();
		mLatitude = in.readLong();
		mContent = in.readString();
		mCity = in.readString();
		mFwSharing = in.readParcelable(Sharing.class.getClassLoader());
		mRootSharing = in.readParcelable(Sharing.class.getClassLoader());
		mTradeTarget = in.readParcelable(TradeTarget.class.getClassLoader());
		mUser = in.readParcelable(User.class.getClassLoader());
		mSharingCount = in.readParcelable(SharingCount.class.getClassLoader());
		mMood = in.readParcelable(Mood.class.getClassLoader());
		
		// The casts rely on writeToParcel having written typed ImageFile, Tag, Comment and Mood
		// arrays.
		mSharingImages.clear();
		Parcelable[] sharingImages = in.readParcelableArray(ImageFile.class.getClassLoader());
		for (Parcelable sharingImage : sharingImages)
			mSharingImages.add((ImageFile)sharingImage);
		
		Parcelable[] tags = in.readParcelableArray(Tag.class.getClassLoader());
		mTags.clear();
		for (Parcelable tag : tags)
			mTags.add((Tag)tag);

		audio = in.readString();
		audioDuration = in.readDouble();
		
		Parcelable[] sharingComments = in.readParcelableArray(Comment.class.getClassLoader());
		for (Parcelable comment : sharingComments)
			mComments .add((Comment)comment);

		Parcelable[] sharingMoods = in.readParcelableArray(Mood.class.getClassLoader());
		for (Parcelable mood : sharingMoods)
			mMoods.add((Mood)mood);
		
		mOriginSharing = in.readParcelable(Sharing.class.getClassLoader());
	}

	public Sharing(JSONObject jsonObject) {
		initFromJSON(jsonObject);
	}

	/**
	 * Null input leaves the object as it was. The opt getters give 0 or "" for missing keys. The
	 * tag, image, category, comment and mood lists are appended to, not cleared, so a second call
	 * on the same object duplicates them.
	 */
	public void initFromJSON(JSONObject jsonObject) {

		if (jsonObject == null) {
			return;
		}

		mSharingId = jsonObject.optString(JSON_K_ID);
		mType = jsonObject.optInt("type");
		
		setContent(jsonObject.optString(JSON_K_CONTENT));
		
		mTime = jsonObject.optLong(JSON_K_TIME);
		mMoney = jsonObject.optDouble(JSON_K_MONEY, 0);
		mSatisfaction = jsonObject.optInt(JSON_K_SATISFATION);
		mLongitude = jsonObject.optLong(JSON_K_LONGITUDE);
		mLatitude = jsonObject.optLong(JSON_K_LATITUDE);
		mCity = jsonObject.optString(JSON_K_CITY);
		JSONObject  tgt = jsonObject.optJSONObject(JSON_K_TRADETARGET);
		if(tgt!=null)
			mTradeTarget = new TradeTarget(tgt); 
		
		// Parsed recursively by this same method through the JSON constructor.
		JSONObject orgShare = jsonObject.optJSONObject(JSON_K_SHARING);
		if(orgShare!=null)
			mRootSharing = new Sharing(orgShare);
		
		JSONObject user = jsonObject.optJSONObject(JSON_K_USER); 
		if(user !=null)
			mUser = new User(user);
		// Count and mood are always replaced, even when their key is missing and null is passed
		// in; for SharingCount that gives all-zero counts.
		mSharingCount = new SharingCount(jsonObject.optJSONObject(JSON_K_SHARING_COUNT));
		mMood = new Mood(jsonObject.optJSONObject(JSON_K_MOOD));
		
		setTags(jsonObject);
		setImages(jsonObject);
		setCats(jsonObject);
		
		audio = jsonObject.optString(JSON_K_AUDIO);
		// Like money, a missing audioDuration falls back to 0.
		audioDuration = jsonObject.optDouble(JSON_K_AUDIO_DURATION, 0);
		
		setMComments(jsonObject);
		setMMoods(jsonObject);
		
		JSONObject originShare = jsonObject.optJSONObject(JSON_K_ORIGON_SHARING);
		if(originShare!=null)
			mOriginSharing = new Sharing(originShare);
	}

	/**
	 * Builds the request body in one of three shapes. A delete sends only id and isDeleted. A
	 * forwarding (mRootSharing set) sends content, sharingId, toUserId and maybe forwardingId. A
	 * root post sends content, location, media and targets. The forwarding shape addresses the
	 * root's author when mFwSharing is unset.
	 */
	public JSONObject generateJSON() {
		JSONObject ret = new JSONObject();
		try {
			// The id goes into every shape, including deletes.
			ret.put(JSON_K_ID, mSharingId);

			// 删除只发ID
			if (mIsDelete)
				ret.put(JSON_K_DELETED, true);

			// 分享
			else {
				ret.put(JSON_K_CONTENT, mContent);

				// 有原始分享ID，应该是转发
				if (mRootSharing != null) {
					// 1.若转发自某人的东西，传递toUserId为该人;
					// 2.如果转发自转发，传forwardingId
					
					if (mFwSharing != null && mFwSharing.mRootSharing != null) {
						// Example: C forwards B, which forwards root A. B's root is set, so
						// forwardingId is B's id, toUserId is B's author and sharingId is A's id.
						// When A is forwarded directly, A's root is null, so toUserId is A's
						// author.
						ret.put(JSON_K_FORWARDING_ID, mFwSharing.mSharingId);
						ret.put(JSON_K_TO_USER_ID, mFwSharing.getUser().getId());
					} else
						ret.put(JSON_K_TO_USER_ID, mRootSharing.getUser().getId());

					ret.put(JSON_K_SHARING_ID, mRootSharing.getSharingId());
				}

				// 根分享
				else {
					// The key is added only for a non-empty list.
					if (mSnsTargets != null && mSnsTargets.size() > 0) {
						ret.put("snsTargets", new JSONArray(mSnsTargets));
					}

					if (mTradeTarget != null)
						ret.put(JSON_K_TRADETARGET,
								mTradeTarget.generateJSON());

					// org.json put removes the key for a null value, so an unset city, image or
					// audio is left out rather than sent as null; imageRatio and audioDuration are
					// always sent, 0 if unset.
					ret.put(JSON_K_LONGITUDE, mLongitude);
					ret.put(JSON_K_LATITUDE, mLatitude);
					ret.put(JSON_K_CITY, mCity);
					ret.put(JSON_K_IMAGE, image);
					ret.put(JSON_K_IMAGE_RATIO, imageRatio);
					ret.put(JSON_K_AUDIO, audio);
					ret.put(JSON_K_AUDIO_DURATION, audioDuration);

					if (mCats != null && mCats.size() > 0) {
						ret.put(JSON_K_CATS, new JSONArray(mCats));
					}
				}
			}

		} catch (JSONException e) {
			// On a JSON error, the partly filled object is still returned.
			e.printStackTrace();
		}
		return ret;
	}

	public String getSharingId() {
		return mSharingId;
	}

	public void setSharingId(String sharingId) {
		this.mSharingId = sharingId;
	}

	/**
	 * isNull is true both for a missing key and for an explicit JSON null, and both skip the loop.
	 * A non-object element reaches the Tag constructor as null through optJSONObject.
	 */
	private void setTags(JSONObject jb) {
		if (!jb.isNull(JSON_K_TAGS)) {
			JSONArray tagArray = jb.optJSONArray(JSON_K_TAGS);
			for (int i = 0; i < tagArray.length(); i++) {
				this.mTags.add(new Tag(tagArray.optJSONObject(i)));
			}
		}
	}

	private void setImages(JSONObject jb) {
		if (!jb.isNull(JSON_K_IMGS)) {
			JSONArray imageArray = jb.optJSONArray(JSON_K_IMGS);
			for (int i = 0; i < imageArray.length(); i++) {
				this.mSharingImages.add(new ImageFile(imageArray.optJSONObject(i)));
			}
		}
	}

	private void setMComments(JSONObject jb) {
		if (!jb.isNull(JSON_K_COMMENTS)) {
			JSONArray commentsArray = jb.optJSONArray(JSON_K_COMMENTS);
			for (int i = 0; i < commentsArray.length(); i++) {
				this.mComments.add(new Comment(commentsArray.optJSONObject(i)));
			}
		}
	}

	private void setMMoods(JSONObject jb) {
		if (!jb.isNull(JSON_K_MOODS)) {
			JSONArray moodsArray = jb.optJSONArray(JSON_K_MOODS);
			for (int i = 0; i < moodsArray.length(); i++) {
				this.mMoods.add(new Mood(moodsArray.optJSONObject(i)));
			}
		}
	}

	public ArrayList<Comment> getComments() {
		return mComments;
	}

	public ArrayList<Mood> getMoods() {
		return mMoods;
	}

	public long getTime() {
		return mTime;
	}

	/**
	 * A null argument keeps the previous content, so this setter never makes mContent null.
	 */
	public void setContent(String content) {
		if (content != null)
			mContent = content;
	}

	public String getContent() {
		return mContent;
	}

	/**
	 * Same isNull guard as the private list parsers; each element is appended as its string form.
	 */
	public void setCats(JSONObject jb) {
		if (!jb.isNull(JSON_K_CATS)) {
			JSONArray tagArray = jb.optJSONArray(JSON_K_CATS);
			for (int i = 0; i < tagArray.length(); i++) {
				mCats.add(tagArray.optString(i));
			}
		}
	}

	public ArrayList<String> getCats() {
		return mCats;
	}

	/**
	 * Stores the given list itself rather than a copy; generateJSON accepts null here.
	 */
	public void setCats(ArrayList<String> cats) {
		mCats = cats;
	}

	public void setMoney(double money) {
		this.mMoney = money;
	}

	public double getMoney() {
		return mMoney;
	}

	public TradeTarget getTradeTarget() {
		return mTradeTarget;
	}

	public void setTradeTarget(TradeTarget tradeTarget) {
		this.mTradeTarget = tradeTarget;
	}

	public void setSatisfaction(int mSatisfaction) {
		this.mSatisfaction = mSatisfaction;
	}

	public int getSatisfaction() {
		return mSatisfaction;
	}

	public long getLatitude() {
		return mLatitude;
	}

	public void setLatitude(long lat) {
		this.mLatitude = lat;
	}

	public long getLongitude() {
		return mLongitude;
	}

	public void setLongitude(long lng) {
		this.mLongitude = lng;
	}

	/**
	 * CreateForwardSharing checks this and isComment to decide whether to reuse the source's root.
	 */
	public boolean isForwarding() {
		return mType == 1;
	}

	public boolean isComment() {
		return mType == 2;
	}

	public ArrayList<ImageFile> getSharingImages() {
		return mSharingImages;
	}

	public void setSharingImages(ArrayList<ImageFile> sharingImages) {
		this.mSharingImages = sharingImages;
	}

	public ArrayList<Tag> getTags() {
		return mTags;
	}

	public void setTags(ArrayList<Tag> tags) {
		this.mTags = tags;
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String mCity) {
		this.mCity = mCity;
	}

	public String getImage() {
		return image;
	}

	public double getImageRatio() {
		return imageRatio;
	}

	public String getAudio() {
		return audio;
	}

	public double getAudioDuration() {
		return audioDuration;
	}

	public void setRootSharing(Sharing sharing) {
		mRootSharing = sharing;
	}

	public Sharing getOriginSharing() {
		return mOriginSharing;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setImageRatio(double imageRatio) {
		this.imageRatio = imageRatio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public void setAudioDuration(float audioDuration) {
		this.audioDuration = audioDuration;
	}

	public Sharing getRootSharing() {
		return mRootSharing;
	}

	public void setUser(User user) {
		this.mUser = user;
	}

	public User getUser() {
		return mUser;
	}
	
	public void setMood(Mood mood){
		this.mMood = mood;
	}
	
	public Mood getMood(){
		return mMood;
	}

	public void setSnsTargets(ArrayList<Integer> snsTargets) {
		this.mSnsTargets = snsTargets;
	}

	public void setSharingCount(SharingCount sharingCount) {
		this.mSharingCount = sharingCount;
	}
	
	public SharingCount getSharingCount(){
		return mSharingCount;
	}

	/**
	 * An empty override: calling save on a Sharing stores nothing.
	 */
	@Override
	public void save() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes base-class data first, then fields in the order the Parcel constructor reads them.
	 * Nested posts are written recursively, and a null Parcelable is recorded so that it reads
	 * back as null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mSharingId);
		dest.writeLong(mTime);
		dest.writeInt(mType);
		dest.writeDouble(mMoney);
		dest.writeInt(mSatisfaction);
		dest.writeLong(mLongitude);
		dest.writeLong(mLatitude);
		dest.writeString(mContent);
		dest.writeString(mCity);
		dest.writeParcelable(mFwSharing, 0);
		dest.writeParcelable(mRootSharing, 0);
		dest.writeParcelable(mTradeTarget, 0);
		dest.writeParcelable(mUser, 0);
		dest.writeParcelable(mSharingCount, 0);
		dest.writeParcelable(mMood, 0);
		dest.writeParcelableArray(mSharingImages.toArray(new ImageFile[mSharingImages.size()]), 0);
		dest.writeParcelableArray(mTags.toArray(new Tag[mTags.size()]), 2);
		dest.writeString(audio);
		dest.writeDouble(audioDuration);
		dest.writeParcelableArray(mComments.toArray(new Comment[mComments.size()]), 0);
		dest.writeParcelableArray(mMoods.toArray(new Mood[mMoods.size()]), 0);
		dest.writeParcelable(mOriginSharing, 0);
	}

	/**
	 * Android finds this field by name to rebuild a Sharing, including the nested ones read in the
	 * Parcel constructor.
	 */
	public final static Parcelable.Creator<Sharing> CREATOR = new Parcelable.Creator<Sharing>() {
		@Override
		public Sharing createFromParcel(Parcel in) {
			return new Sharing(in);
		}

		@Override
		public Sharing[] newArray(int size) {
			return new Sharing[size];
		}
	};
}
