/*
 * Builds and publishes a sharing that holds one photo, an optional voice clip recorded while a
 * button is held, a text comment, a place, and optional posts to two connected microblog accounts.
 * When no account id is set, the login screen is started first, and the form is built only if
 * login returns OK. The photo and the audio are each uploaded in a background task as soon as they
 * are captured, and the returned URLs are stored on the Sharing object. The publish button is
 * enabled only while an image URL is set. Location is held in static MyApp fields: the form copies
 * them into its own static current_* fields at start, and writes them back after publishing or
 * deleting the image, because readGPS can overwrite them with a photo's EXIF position.
 */
package com.jalvotra.expenser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.data.TradeTarget;
import com.jalvotra.expenser.frame.multimedia.ImageUtil;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.frame.utils.UpYun;
import com.jalvotra.expenser.frame.weibo.WeiboCenter;
import com.jalvotra.expenser.util.AudioTool;
import com.jalvotra.expenser.util.LocationUtil;
import com.jalvotra.expenser.util.NetBlockProgress;
import com.jalvotra.expenser.widget.ZoomGallery;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

public class CreateSharing extends BaseCameraActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	/**
	 * Request codes for the place picker and the login screen. Results with codes 101 and 102 are
	 * handled in onActivityResult as camera and gallery returns.
	 */
	private static final int REQUEST_CODE_TARGET = 3;
	private static final int REQUEST_CODE_LOGIN = 6;
	/**
	 * Copy of the MyApp location taken when the form is built, in degrees. The fields are static,
	 * so every instance shares them; initCurrentPoi copies them back into MyApp.
	 */
	public static double current_lat = 0;
	public static double current_lon = 0;
	public static String current_city = "";
	public static String current_addr = "";
	
	private TextView mBtnOk;

	private CheckBox mcbSinaShare;
	private CheckBox mcbTencentShare;
	/**
	 * Each flag is set when its checkbox is ticked. toConnectWeibo clears it at once if the
	 * account is already connected. Otherwise the flag stays true while the account login screen
	 * is open, so that onResume can reset the checkbox to the real connection state.
	 */
	private boolean mSelectSinaWeibo;
	private boolean mSelectTencentWeibo;
	
	private Context mContext;
	private Sharing mSharing;
	
	/**
	 * Thumbnail slots. Only sharingImage1 is registered, and slot i shows entry i of mThumbnails.
	 */
	private ArrayList<View> mImageViews = new ArrayList<View>();
	private ZoomGallery mGallery;
	
	/**
	 * Parallel lists: index i in mBitmaps is the decoded image, and index i in mThumbnails is its
	 * 300-pixel thumbnail.
	 */
	private ArrayList<Bitmap> mBitmaps = new ArrayList<Bitmap>();
	private ArrayList<Bitmap> mThumbnails = new ArrayList<Bitmap>();
	
	private ViewGroup mGalleryParent;	
	private EditText mCommendView;
	private TextView mTargetView;
	private File myRecAudioFile;
	private LinearLayout audioRecordImageView;
	private LinearLayout playAudioRecordLayout;
	private boolean isRecording = false;
	private int audioDuration = 0;
	/**
	 * Path that UploadPicture reads on its background thread. It is set just before each upload is
	 * started.
	 */
	private String sharingPhotoPath;
	/**
	 * The most recent upload task. UploadPicture.onPostExecute stores its URL only while it is
	 * still this instance, so a stale upload cannot set the image.
	 */
	private UploadPicture mUploadPicture;
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
	    // An account id of zero or less means not logged in. In that case no layout is set here;
	    // onActivityResult builds the form after a successful login and finishes the activity
	    // otherwise.
	    if (Frame.getInstance().getAccountId() <= 0) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, REQUEST_CODE_LOGIN);	
		} else {
			setContentView(R.layout.create_sharing);    
			
			mContext = this;
			mSharing = new Sharing();
			
			// 保持位置信息
			current_lat = MyApp.s_lat;
			current_lon = MyApp.s_lon;
			current_city = MyApp.s_city;
			current_addr = MyApp.s_addr;
			// Coordinates are stored as microdegrees in a long: 39.904211 becomes 39904211. The
			// cast truncates toward zero.
			mSharing.setLatitude((long)(MyApp.s_lat * Math.pow(10, 6)));
			mSharing.setLongitude((long)(MyApp.s_lon * Math.pow(10, 6)));
			mSharing.setCity(MyApp.s_city);
			// initUI must run before initPhoto, because it looks up mBtnOk, which checkIsCanPublic
			// uses.
			initUI();
			
			initAudioRecord();
			
			initPhoto();
		}
	}

	/**
	 * Loads an optional photo passed in the "initImage" extra. A null or empty value only
	 * re-checks the publish button.
	 */
	private void initPhoto() {
		Bundle bundle = getIntent().getExtras();
		String photo = bundle.getString("initImage");
		if (photo != null && !photo.equals("")) {
			// Decodes at a bound of 960 and then prefers the EXIF-rotated bitmap when one is
			// returned. GPS is read from the original file, which can move the location to where
			// the photo was taken.
			Bitmap bm = ImageUtil.decodeBitmap(photo, 960);
			Bitmap bm2 = ImageUtil.rotateImageFileByExif(photo);
			readGPS(photo);
			if (bm2 != null) {
				bm = bm2;
			}
			setBitmapToView(bm);
			
			// The re-encoded bitmap is written to a fresh path from initFilePath, and that copy is
			// uploaded, so the caller's file is not rewritten.
			String filePath = initFilePath(); 
			saveBitmapToPath(bm, filePath);   
			addFileToSharing(filePath);
		}
		
		checkIsCanPublic();
	}

	private void initAudioRecord() {
		audioRecordImageView = (LinearLayout) findViewById(R.id.audioRecordImageView);
		playAudioRecordLayout = (LinearLayout) findViewById(R.id.playAudioRecordLayout);
		LinearLayout playAudio = (LinearLayout) findViewById(R.id.playAudio);
		ImageView deleteAudio = (ImageView) findViewById(R.id.deleteAudio);

		TextView audioLength = (TextView) findViewById(R.id.audioLength);
		audioRecordImageView.setVisibility(View.VISIBLE);
		playAudioRecordLayout.setVisibility(View.GONE);
		audioLength.setText("");

		playAudio.setOnClickListener(this);
		deleteAudio.setOnClickListener(this);
		// Press-and-hold recording: ACTION_DOWN starts the recorder and ACTION_UP stops and
		// uploads. Returning true for every action keeps this view receiving the rest of the
		// gesture after ACTION_DOWN.
		audioRecordImageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					isRecording = true;
					AudioTool.getInstance().startRecord(mContext, null, true);
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
					// The flag stops a second stop call when the recording has already been
					// stopped.
					if (isRecording) {
						isRecording = false;
						stopAudioRecord();
					}
					break;
				}
				
				return true;
			}
		});
		
	}	

    @Override
    protected void onDestroy(){
    	// Deletes the local file of each image attached to the sharing. mSharing is null when
    	// login was shown and never succeeded.
    	if (mSharing != null && mSharing.getSharingImages() != null){
    		for(ImageFile i : mSharing.getSharingImages()){
    			File file = new File(i.getFilePath());
    			file.delete();
    		}
    	}
    	super.onDestroy();
    }
    
	private void initUI(){ 
		((TextView)findViewById(R.id.title)).setText(R.string.create_sharing_title);
		findViewById(R.id.btnBack).setOnClickListener(this);
		mCommendView = (EditText) findViewById(R.id.sharingComment);
		mBtnOk = (TextView)findViewById(R.id.btnOK);	
		// Starts in the disabled colour. checkIsCanPublic switches only the enabled state.
		mBtnOk.setTextColor(getResources().getColorStateList(R.color.disable_btn_color));
		mBtnOk.setText(R.string.public_sharing);
		mBtnOk.setOnClickListener(this);
		
		mGalleryParent= (ViewGroup) findViewById(R.id.grllery_parent);
		initImageListener();
		
		LinearLayout targetItem = (LinearLayout) findViewById(R.id.targetItem);
		targetItem.setOnClickListener(this);
		
		checkIsCanPublic();
		
		initWeiboCheckBox(); 
		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
		// Ends a recording that is still running when a finger lifts over the scroll view. Any
		// other action returns false, so scrolling keeps working.
		scrollView.setOnTouchListener(new View.OnTouchListener() {		
		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isHandled = true;
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_UP:
					if (isRecording) {
						isRecording = true;
						stopAudioRecord();
					}
					break;
				default:
					isHandled = false;
				}
				
				return isHandled;
			}
		});
	}
	
	private void initWeiboCheckBox() {
		mcbSinaShare = (CheckBox)findViewById(R.id.cbSinaShare);
		mcbTencentShare = (CheckBox)findViewById(R.id.cbTencentShare);
		
		mcbSinaShare.setOnCheckedChangeListener(this);
		mcbTencentShare.setOnCheckedChangeListener(this);
		
		// The listener is attached before these calls. Ticking a connected account's box fires
		// onCheckedChanged, which sets the select flag, and toConnectWeibo then clears it again
		// because the account is connected.
		updateCBstate(1);
		updateCBstate(2);
		
	}

	/**
	 * Source system 1 maps to mcbSinaShare and 2 to mcbTencentShare. Any other value does nothing,
	 * and an unconnected account leaves its box as it is.
	 */
	private void updateCBstate(int sourceSystem) {
		switch (sourceSystem) {
		case 1:
			if (isWeiboConnect(sourceSystem)) {
				mcbSinaShare.setChecked(true);
			}
			break;
			
		case 2:
			if (isWeiboConnect(sourceSystem)) {
				mcbTencentShare.setChecked(true);
			}
			break;
		}
		
	}

	private void initImageListener() {
		mImageViews.add(findViewById(R.id.sharingImage1));		
		
		mImageViews.get(0).setOnClickListener(this);
	}
    
    /**
     * Shows MyApp.s_addr at once with every literal "null" removed, for example "nullMain St"
     * becomes "Main St". AsyncLoader then resolves the address again in the background.
     */
    private void initTarget() {
    	mTargetView = (TextView) findViewById(R.id.sharingTarget);
    	if (MyApp.s_addr != null && !MyApp.s_addr.equals("")) {
    		String address = MyApp.s_addr.replace("null", "");
    		mTargetView.setText(address);
    	} 
    	
    	LinearLayout targetItem = (LinearLayout) findViewById(R.id.targetItem);
		targetItem.setOnClickListener(this);
		
		new AsyncLoader().execute((Void[])null);
    }

    /**
     * A slot whose index is below mBitmaps.size() holds an image and opens the full-size viewer at
     * that index. An empty slot opens the photo picker dialog instead.
     */
    private void imageClick(View v){
    	for (int i=0; i<mBitmaps.size(); i++){
    		if (v.equals(mImageViews.get(i))){
    			initGallery(i);
    			return;
    		}
    	}
    	
    	showSelectPhotoDialog();   	
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.targetItem:
			Intent i = new Intent(this, ChooseTarget.class);
			startActivityForResult(i, REQUEST_CODE_TARGET);
			break;
		case R.id.btnBack:
			// initGallery also wires the overlay's back button to this listener, so back closes an
			// open overlay before offering to leave.
			if (mGalleryParent.isShown()) {
				mGalleryParent.removeAllViews();
				mGalleryParent.setVisibility(View.GONE);
			} else {
				showExitDialog();
			}
			break;
		case R.id.btnOK:
            save();
			break; 
		case R.id.sharingImage1:
			imageClick(v);
			break;
		case R.id.playAudio:
			AudioTool.getInstance().clickPlayAction(mContext, v, mSharing.getAudio(), true);
			break;
		case R.id.deleteAudio:
			deleteAudio();
			break;
		case R.id.zoomout:
			if (mGallery != null) {
				mGallery.onZoomOut();
			}
			break;
		case R.id.zoomin:
			if (mGallery != null) {
				mGallery.onZoomIn();
			}
			break;					
		case R.id.imageDelete:
			deleteImage();
			  if (mGalleryParent.isShown()) {
                  mGalleryParent.removeAllViews();
                  mGalleryParent.setVisibility(View.GONE);
			  }
			break;
		}		
	}
	
	/**
	 * Removes the selected image. It resets the place label, restores the saved location because
	 * readGPS may have changed it, clears the image URL and ratio, and drops the upload task so
	 * that a pending result is ignored. The bitmaps are recycled only after they leave the lists.
	 * Afterwards checkIsCanPublic disables publishing, because the image is now "".
	 */
	private void deleteImage(){
		 Bitmap bm;
		 Bitmap thumbnail;
         int i = mGallery.getSelectIndex();
         if (i < mBitmaps.size() ||
         	i < mThumbnails.size()) {
         	bm = mBitmaps.get(i);
         	thumbnail = mThumbnails.get(i);
         	
         	((TextView)findViewById(R.id.sharingTarget)).setText(R.string.targetHint);
         	this.initCurrentPoi();// 恢复保存的位置信息
         	mSharing.setImage("");
     		mSharing.setImageRatio(0);
     		// With the field set to null, a running UploadPicture fails its identity check in
     		// onPostExecute.
     		mUploadPicture = null;
         	mBitmaps.remove(i); 
         	mThumbnails.remove(i);
         	mThumbnails.clear();
         	
         	bm.recycle();
         	thumbnail.recycle();
         	
         	updateBitmapView();
		 }  
		if(mBitmaps.size() > 0){
			mGallery.setSelectIndex(i-1);
		} else {
			 mGalleryParent.removeAllViews();
             mGalleryParent.setVisibility(View.GONE);
		}
		checkIsCanPublic();
	}	
	
	/**
	 * Records the path and starts a new UploadPicture, which replaces mUploadPicture. A null or
	 * empty path, or a missing mSharing, does nothing.
	 */
	private void addFileToSharing(String filePath){
    	if (filePath != null &&
    		filePath.length() > 0 &&
    		mSharing != null){
    		ImageFile file = new ImageFile();
    		file.setFilePath(filePath); 
    		file.setFileName(getFileName());
    		this.sharingPhotoPath = filePath;
    		mUploadPicture = new UploadPicture();
    		mUploadPicture.execute((Void[])null);
       }
    }
	
	 private String getFileName(){
		    return getResources().getString(R.string.image_file_name);
	    }
	 /**
	  * A null bitmap is ignored. Otherwise the bitmap and a 300-pixel thumbnail are added at the
	  * same index, and the slots are redrawn.
	  */
	 private void setBitmapToView(Bitmap bm)   {
	    if (bm != null){
	        mBitmaps.add(bm);    
	        mThumbnails.add(ImageUtil.getFoursquareThumbnail(bm, 300));
	       
			//update all view
	    	updateBitmapView();    	
	    } 
	 }
	 
	/**
	 * Slots at or beyond the thumbnail count go back to the default background, which clears a
	 * slot after a delete.
	 */
	private void updateBitmapView() {
		for (int i=0; i<mImageViews.size(); i++){
			ImageView iv = (ImageView)mImageViews.get(i);
			if (i < mThumbnails.size()){
				iv.setBackgroundDrawable(new BitmapDrawable(mThumbnails.get(i)));
			} else { 
				iv.setImageDrawable(null);
				iv.setBackgroundResource(R.drawable.bg_default_image);;
			}
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful login builds the form in the same order as onCreate, and any other login
        // result closes the screen. Login is not a case in the switch below.
        if (requestCode == REQUEST_CODE_LOGIN){
        	if (resultCode == RESULT_OK){
        		setContentView(R.layout.create_sharing);  
        		mContext = this;
        		mSharing = new Sharing();
        		current_lat = MyApp.s_lat;
        		current_lon = MyApp.s_lon;
        		current_city = MyApp.s_city;
        		current_addr = MyApp.s_addr;
        		mSharing.setLatitude((long)(MyApp.s_lat * Math.pow(10, 6)));
        		mSharing.setLongitude((long)(MyApp.s_lon * Math.pow(10, 6)));
        		mSharing.setCity(MyApp.s_city);
        		initUI();
        		initAudioRecord();
        		initPhoto();
        	} else {
        		finish();
        	}
        }
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_TARGET:
                    TradeTarget t = data.getParcelableExtra("target");
                    // A null target means no specific place was chosen, so the place chosen
                    // earlier is dropped and the address is resolved again from the current location.
                    if (t == null) {
                    	mSharing.setTradeTarget(null);
                    	mSharing.setLatitude((long)(MyApp.s_lat * Math.pow(10, 6)));
                    	mSharing.setLongitude((long)(MyApp.s_lon * Math.pow(10, 6)));
                    	initTarget();
                    } else {
                        mSharing.setTradeTarget(t);
                        mSharing.setLatitude(t.getLatitude());
                        mSharing.setLongitude(t.getLongitude());
                        mSharing.setCity(MyApp.s_city);
                        
                        // A category string containing ";" is split into a list, for example
                        // "food;cafe" becomes [food, cafe]. A value without ";" leaves the
                        // categories unchanged.
                        String cates = mSharing.getTradeTarget().getCate();
                        if(cates != null && cates.contains(";")){
                        	String[] cats = mSharing.getTradeTarget().getCate().split(";");
                        	ArrayList<String> arrayCats = new ArrayList<String>();
                        	for (int i=0;i<cats.length;i++)
                        		arrayCats.add(cats[i]);
                        	mSharing.setCats(arrayCats);
                        }
                        
                        ((TextView)findViewById(R.id.sharingTarget)).setText(t.getName());                       
                    }
                    
                    checkIsCanPublic();
                    
                    break;
                // Camera result: the decoded and rotated bitmap is written back over the captured
                // file, which is then uploaded in place with no separate copy.
                case 101:
                	Bitmap bm = ImageUtil.decodeBitmap(mLastCameraPath, 960);
        			Bitmap bm2 = ImageUtil.rotateImageFileByExif(mLastCameraPath);
        			readGPS(mLastCameraPath);
        			if (bm2 != null) {
        				bm = bm2;
        			}
        			setBitmapToView(bm);
                    saveBitmapToPath(bm, mLastCameraPath);   
                    addFileToSharing(mLastCameraPath);
                    checkIsCanPublic();
                    break;
                case 102:
                	// Gallery result: the data column of the first returned row is used as the
                	// image file path.
                	Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
        			if (cursor != null && cursor.moveToFirst()) {
        				String pickedPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        				Bitmap bmFile = ImageUtil.decodeBitmap(pickedPath, 960);
        				Bitmap bm3 = ImageUtil.rotateImageFileByExif(pickedPath);
        				readGPS(pickedPath);
        				if (bm3 != null) {
        					bmFile = bm3;
        				}
        				setBitmapToView(bmFile);
        				
        				String filePath = initFilePath(); 
        				saveBitmapToPath(bmFile, filePath);   
        				addFileToSharing(filePath);
        				checkIsCanPublic();
        			}
        			if (cursor != null) {
        				cursor.close();
        			}
                    break;
            }
        }
    }
    
    /**
     * 获取图片gps信息
     */
    private void readGPS(String originFilePath) {
    	// Reads the EXIF GPS strings. A missing tag yields null, which the converter turns into 0.
    	// Any other failure, such as an unreadable file, is printed and ignored.
    	try {
			ExifInterface exif=new ExifInterface(originFilePath);
			String latValue = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);    
			String latRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);    
			String lngValue = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);    
			String lngRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);  
			
			float flatValue = convertRationalLatLonToFloat(latValue, latRef);
			float flngValue = convertRationalLatLonToFloat(lngValue, lngRef);
			
			// Only a positive latitude is applied. A southern latitude or an unparsable value
			// leaves the location alone. The city is then resolved through initGoogleLocation,
			// with intGeoAddr as the fallback when that returns false.
			if (flatValue > 0) {
				MyApp.s_lat = flatValue; 
				MyApp.s_lon = flngValue;
				mSharing.setLatitude((long)(MyApp.s_lat * Math.pow(10, 6)));
				mSharing.setLongitude((long)(MyApp.s_lon * Math.pow(10, 6)));
				if (!LocationUtil.initGoogleLocation(MyApp.s_lat, MyApp.s_lon, true)){
					LocationUtil.intGeoAddr(MyApp.s_lat, MyApp.s_lon, true);
				}
				mSharing.setCity(MyApp.s_city);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Parses an EXIF "deg/den,min/den,sec/den" string. For example, "39/1,54/1,1500/100" with ref
     * N gives 39 + 54/60 + 15/3600 = 39.904167, and ref "S" or "W" negates the result. Degrees and
     * minutes are truncated to int, while seconds keep their fraction. A null string, fewer than
     * three parts, or a bad number throws a RuntimeException, and the method returns 0.
     */
    private static float convertRationalLatLonToFloat(String rationalString,
            String ref) {
        try {
            String[] parts = rationalString.split(",");

            String[] pair;
            pair = parts[0].split("/");
            int degrees = (int) (Float.parseFloat(pair[0].trim())
                    / Float.parseFloat(pair[1].trim()));

            pair = parts[1].split("/");
            int minutes = (int) (Float.parseFloat(pair[0].trim())
                    / Float.parseFloat(pair[1].trim()));

            pair = parts[2].split("/");
            float seconds = Float.parseFloat(pair[0].trim())
                    / Float.parseFloat(pair[1].trim());

            float result = degrees + (minutes / 60.0f) + (seconds / 3600.0f);
            if ((null != ref)
                    && (ref.equals("S") || ref.equals("W"))) {
                return -result;
            }
            return result;
        } catch (RuntimeException ex) {
            return 0;
        }
    } 
	

	/**
	 * Enables publishing only when an image URL is set. The audio and comment rule is checked
	 * later, in save.
	 */
	private void checkIsCanPublic(){
		if (mSharing.getImage() == null ||
		    mSharing.getImage().equals("")){
		     mBtnOk.setEnabled(false);
		} else {
			mBtnOk.setEnabled(true);
		}
	}
	 
	/**
	 * Fills in a default place from the current MyApp location when none was chosen. It then
	 * requires an image URL, and either an audio URL or a non-empty comment, before building the
	 * task.
	 */
	private void save(){
		String sSharingComment = mCommendView.getText().toString();
		
		if (mSharing.getTradeTarget() == null) {
			TradeTarget t = new TradeTarget();
			t.setName(MyApp.s_addr);
			t.setAddr(MyApp.s_addr);
			t.setLatitude((long) (MyApp.s_lat *  Math.pow(10, 6)));
            t.setLongitude((long) (MyApp.s_lon *  Math.pow(10, 6)));
			mSharing.setTradeTarget(t);
		}
		
		if(mSharing.getImage() == null ||
			mSharing.getImage().equals("")){
			Toast.makeText(this, R.string.image_error, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if ((mSharing.getAudio() == null ||mSharing.getAudio().equals("")) &&
			(sSharingComment == null || sSharingComment.equals(""))) {
			Toast.makeText(this, R.string.audio_error, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (sSharingComment != null && !sSharingComment.equals("")) {
			mSharing.setContent(mCommendView.getText().toString());
		}
		
		ArrayList<Integer> snsTargets = new ArrayList<Integer>();
		// A checked box adds its source system only when that system appears in the WeiboCenter
		// list. When no target is collected, the sharing's SNS targets are left unset.
		WeiboCenter.WeiboData[] datas = WeiboCenter.getInstance().getAllWeiboInfo();
		for (WeiboCenter.WeiboData weibo : datas) {
			if (mcbSinaShare.isChecked() && weibo.mSourceSystem == 1) {
				snsTargets.add(weibo.mSourceSystem);
			}
			if (mcbTencentShare.isChecked() && weibo.mSourceSystem == 2) {
				snsTargets.add(weibo.mSourceSystem);
			}
		}
		
		if (snsTargets.size() > 0) {
			mSharing.setSnsTargets(snsTargets);
		}
		
		// The blocking progress stays up until the callback dismisses it, on either outcome.
		NetBlockProgress.show(this, null, getResources().getString(R.string.isPublicing));		
    	TaskFactory tf = TaskFactory.getInstance();
		tf.createPublishSharingTask(mSharing, new ITaskCallback() {			
			@Override
			public boolean onFinish(final Task task, final Response res) {
				// The UI work is posted with runOnUiThread, so it runs on the main thread whatever
				// thread calls onFinish. The location is restored first on both success and
				// failure.
				CreateSharing.this.runOnUiThread(new Runnable(){
					@Override
					public void run() { 
						initCurrentPoi();// 恢复保存的位置信息
						if(res.isSucceeded()){
							NetBlockProgress.dismiss();
							setResult(RESULT_OK);
							CreateSharing.this.finish();
						} else {
						    NetBlockProgress.dismiss();
						    Toast.makeText(CreateSharing.this, res.note, Toast.LENGTH_LONG).show();							
						}
					}
				});
				return res.isSucceeded();
			}

			@Override
			public void onStart(Task task) {
			}	
			
		});
		tf.run();
	}
	
	/**
	 * Writes the snapshot taken when the form was built back into MyApp. This undoes any location
	 * that readGPS or AsyncLoader stored there.
	 */
	private void initCurrentPoi(){
		MyApp.s_lat = CreateSharing.current_lat;
		MyApp.s_lon = CreateSharing.current_lon;
		MyApp.s_city = CreateSharing.current_city;
		MyApp.s_addr = CreateSharing.current_addr;
	}
	
	/**
	 * Returns true when any listed account has this source system and is activated.
	 */
	private boolean isWeiboConnect(int sourceSystem) {
    	boolean connect = false;
    	WeiboCenter.WeiboData[] data = WeiboCenter.getInstance().getAllWeiboInfo();
    	
    	for (WeiboCenter.WeiboData weibo : data) {
			if (weibo.mSourceSystem == sourceSystem && weibo.isActivated()) {
				connect = true;
				break;
			}
		}
    	return connect;
    }
	
	/**
	 * A connected account clears its select flag so that onResume leaves the box alone. Otherwise
	 * the account login screen opens for that type with extra_is_login false, and the flag stays
	 * set.
	 */
	private void toConnectWeibo(int sourceSystem) {
		if (isWeiboConnect(sourceSystem)) {
			switch (sourceSystem) {
			case 1:
				mSelectSinaWeibo = false;
				break;
				
			case 2:
				mSelectTencentWeibo = false;
				break;
			}
		} else {
			Intent intent = new Intent(this, WeiboLogin.class);
            intent.putExtra("extra_webo_type", sourceSystem);
            intent.putExtra("extra_is_login", false);
            startActivity(intent);
		}
	}
	
	@Override
    protected void onResume() {
		super.onResume();
    	// After returning from the account login screen, the box is unticked and ticked again only
    	// if the account is now connected. The re-tick fires onCheckedChanged, which sets the flag
    	// again and then clears it through toConnectWeibo, and the flag is cleared here as well.
    	if (mSelectSinaWeibo) {
			mcbSinaShare.setChecked(false);
			updateCBstate(1);
			mSelectSinaWeibo = false;
		}
    	if (mSelectTencentWeibo) {
			mcbTencentShare.setChecked(false);
			updateCBstate(2);
			mSelectTencentWeibo = false;
		}
    	
    	// Analytics resume, paired with MobclickAgent.onPause in onPause.
    	MobclickAgent.onResume(this);
    };
    
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only ticking reacts. Unticking needs no action here, because save reads the box state
		// directly.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.cbSinaShare:
				mSelectSinaWeibo = true;
				toConnectWeibo(1);
				break;
			case R.id.cbTencentShare:
				mSelectTencentWeibo = true;
				toConnectWeibo(2);
				break;
			default:
				break;
			}	
		}	
	}
	
    /**
     * Inflates the image_detail layout into mGalleryParent as an overlay, and routes its back,
     * zoom and delete buttons to onClick. getItem returns null outside the bounds of mBitmaps.
     * getCount builds a one-element list in both branches, so it reports one item.
     */
    private void initGallery(int nIndex){
        // 初始化View
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vListItem = (View)inflater.inflate(R.layout.image_detail, mGalleryParent);
        mGalleryParent.setVisibility(View.VISIBLE);
        mGallery = (ZoomGallery)vListItem.findViewById(R.id.gallery);
        vListItem.findViewById(R.id.btnBack).setOnClickListener(this);  
        vListItem.findViewById(R.id.zoomin).setOnClickListener(this);
        vListItem.findViewById(R.id.zoomout).setOnClickListener(this); 
        vListItem.findViewById(R.id.imageDelete).setOnClickListener(this);  
        ZoomGallery.BaseGalleryAdapter mBaseGalleryAdapter = new ZoomGallery.BaseGalleryAdapter(){

			@Override
			public Bitmap getItem(int nPos) {
				Bitmap bm = null;
            	if (nPos >= 0 && nPos < mBitmaps.size()){
            		bm = mBitmaps.get(nPos);
            	} 
            	return bm;				
			}

			@Override
			public int getCount() {
				ArrayList<ImageFile> images = new ArrayList<ImageFile>();
				if(mSharing.getRootSharing() != null){
					images.add(new ImageFile(mSharing.getRootSharing().getImage()));
				}
				else{
					images.add(new ImageFile(mSharing.getImage()));
				}
				return images.size();
			}	
        	
        };      
        
        mGallery.setAdapter(mBaseGalleryAdapter);        
        mGallery.setSelectIndex(nIndex);      
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Back closes the overlay or asks before leaving, and the event is consumed. Any other key
    	// goes to the default handling.
    	boolean ret = true;
    	switch (keyCode){
    	case KeyEvent.KEYCODE_BACK:
    		if(mGalleryParent.isShown()){
        		mGalleryParent.removeAllViews();
        		mGalleryParent.setVisibility(View.GONE);
        	} else {
        		showExitDialog();
        	}
    		break;
    	default:
    		ret = super.onKeyDown(keyCode, event);
    		break;
    	}
    	
    	return ret;
    }
   
    /**
     * Asks for confirmation only when a photo is present. With no thumbnails, the screen closes at
     * once.
     */
    private void showExitDialog(){
    	if (mThumbnails.size() > 0){
    		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
    		builder.setTitle(R.string.dialogTitle);
    		builder.setMessage(R.string.sureExit);
    		builder.setPositiveButton(R.string.comfirm, new DialogInterface.OnClickListener(){
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				CreateSharing.this.finish();		
    			}
    			
    		});
    		
    		builder.setNegativeButton(R.string.cancel, null); 		
    		Dialog dialog = builder.create();
    		dialog.show();
    	} else {
    		finish();
    	}
    	
    }
    
	/**
	 * AudioTool returns the file path under "_data" and the length under "duration". A duration
	 * below 1 shows a too-short message and nothing is uploaded. Otherwise a duration of 5 is
	 * shown as "5'", and the file is uploaded if it exists.
	 */
	private void stopAudioRecord() {
		
		isRecording = false;
		ContentValues values = AudioTool.getInstance().stopRecorder(mContext);
		if (values != null) {
			String filePath = (String) values.get("_data");
			myRecAudioFile = new File(filePath);
			this.audioDuration = values.getAsInteger("duration");
			if (this.audioDuration < 1) {
				Toast.makeText(mContext, R.string.txt_talk_too_short, Toast.LENGTH_LONG).show();
			} else {
				TextView audioDurationView= (TextView) findViewById(R.id.audioLength);	
				audioDurationView.setText(this.audioDuration + "'");
				mSharing.setAudioDuration(this.audioDuration);
				if (myRecAudioFile.exists()) {
					new UploadAudio().execute((Void[])null);
				}		
			}
		}
		
	}


	/**
	 * Removes the local clip and clears the audio URL, so save again needs a comment. The record
	 * button is shown again in place of the playback row.
	 */
	private void deleteAudio() {
		if (myRecAudioFile.exists()) {
			myRecAudioFile.delete();
		}
		myRecAudioFile = null;
		mSharing.setAudio("");
		audioRecordImageView.setVisibility(View.VISIBLE);
		playAudioRecordLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Resolves the address in the background only when the latitude is positive, then returns
	 * MyApp.s_addr as it stands after that resolution. Otherwise it returns "", and onPostExecute
	 * leaves the label alone. Every literal "null" is stripped before the label is shown.
	 */
	class AsyncLoader extends AsyncTask<Void, Integer, String> {	
		protected String doInBackground(Void... unused){
			String s_addr = "";
			if (MyApp.s_lat > 0) {
				if (!LocationUtil.initGoogleLocation(MyApp.s_lat, MyApp.s_lon, true)){
					LocationUtil.intGeoAddr(MyApp.s_lat, MyApp.s_lon, true);
				}
				mSharing.setCity(MyApp.s_city);
				s_addr = MyApp.s_addr;
			}
			
			return s_addr;
		}
		
		protected void onPostExecute(String result){
			if (result != null && !result.equals("")) {
				String s = result.replace("null", "");
				mTargetView.setText(s); 
			}
		}
	}
	
    /**
     * Uploads the recorded file using UpYun(false) and the account id. A non-empty URL becomes the
     * sharing's audio, and the record button is swapped for the playback row.
     */
    class UploadAudio extends AsyncTask<Void, Integer, String> {
    		
    			protected String doInBackground(Void... unused){
    				UpYun upYun = new UpYun(false);
    				String audioUrl = upYun.storeFile(myRecAudioFile,  Frame.getInstance().getAccountId());
    				return audioUrl;
    			} 
    			
    			protected void onPostExecute(String result){
    				if (result != null && !result.equals("")) {
    					mSharing.setAudio(result);
    					audioRecordImageView.setVisibility(View.GONE);
    					playAudioRecordLayout.setVisibility(View.VISIBLE);
    					checkIsCanPublic();
    				}
    			}
    	}
    
    /**
     * Uploads the photo using UpYun(true) and reads the stored width and height. A 960 by 720
     * image gives a ratio of height over width, 720 / 960 = 0.75. doInBackground always returns
     * "1", so onPostExecute always re-checks the button. The URL is stored only if this task is
     * still mUploadPicture.
     */
    class UploadPicture extends AsyncTask<Void, Integer, String> {
		private String mUrl;
		protected String doInBackground(Void... unused){
			File file = new File(CreateSharing.this.sharingPhotoPath);	
			UpYun upYun = new UpYun(true);
			String filePath = upYun.storeFile(file, Frame.getInstance().getAccountId());
			String width = upYun.getWritedFileInfo("x-upyun-width");
			String height = upYun.getWritedFileInfo("x-upyun-height");
			mUrl = filePath;
			
			if(width != null && !width.equals("")){
				Integer w = Integer.parseInt(width);
				Integer h = Integer.parseInt(height);
				double ratio = h.intValue() / w.doubleValue();
				mSharing.setImageRatio(ratio);
			}
			
			String result = "1";
			return result;
		} 
		
		protected void onPostExecute(String result){
			if (mUploadPicture == this) {
				mSharing.setImage(mUrl);
			}
			if (result != null && !result.equals("")) {
				checkIsCanPublic();
			}
		}
    }
  
    /**
     * Analytics pause, paired with MobclickAgent.onResume in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
