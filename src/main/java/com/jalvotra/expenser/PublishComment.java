/*
 * Lets a signed-in user post a comment on a Sharing, or a reply to another Comment, either as
 * typed text or as a clip recorded by holding a button, and offers Sina and Tencent weibo check
 * boxes. onCreate reads the sharing, the comment and the flags from the intent, picks the layout,
 * and wires the buttons, the check boxes and the hold-to-record control. publishComment builds a
 * Comment and uploads any recorded clip through UpYun on a background thread. It then returns to
 * the UI thread to create and run a comment task with TaskFactory, whose callback closes the
 * screen on success or re-enables the publish button on failure. Releasing the record button calls
 * stopAudioRecord, which keeps the clip and publishes at once when its duration is at least 1.
 * Ticking a box sets an mSelect flag that onResume handles after a weibo login screen returns.
 */
package com.jalvotra.expenser;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.Comment;
import com.jalvotra.expenser.frame.data.Sharing;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.frame.utils.UpYun;
import com.jalvotra.expenser.frame.weibo.WeiboCenter;
import com.jalvotra.expenser.util.AudioTool;
import com.jalvotra.expenser.util.NetBlockProgress;
import com.jalvotra.expenser.util.TextCountPrompt;

import java.io.File;

/**
 * 发布评论的activity
 *
 */
public class PublishComment extends BaseActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{
	/** 发布成功后是否跳转到分享详情的标示 */
    public static final String EXTRA_ISTODETAIL = "extra_isToDetail";
    /** 记录评论的实体类 */
    public static final String EXTRA_COMMENT = "extra_comment";
    /**是否是文字输入的评论*/
    public static final String IS_WORD_COMMENT = "word_comment";
    
    private TextCountPrompt mPrompt;
    /** 记录当前正在评论的分享 */
    private Sharing mSharing;

    private Comment mComment;
    private Context mContext;
    private TextView btnPublish;
    
	/**
	 * Set by stopAudioRecord and reset to null when a clip is dropped; publishComment sends audio
	 * whenever this is non-null, even if the text box is empty.
	 */
	private File myRecAudioFile;//录音文件
	private int audioDuration = 0;
	/**
	 * Becomes true only on a press while signed in, so a release with no recording started never
	 * calls stopRecorder.
	 */
	private boolean isRecording = false;//是否正在录制
	/** 是否是文字输入的评论*/
	public boolean isWordComment = false;
	
	/** 发布成功后是否跳转到分享详情*/
	private boolean mIsToDetailSharing;
	
    /** 编辑内容区域*/
	private EditText mEditText;
	/** 新浪微博标志*/
	private CheckBox mcbSinaShare;
    /** 腾讯微博标志*/
	private CheckBox mcbTencentShare;
    
	/** 新浪微博标志*/
	private boolean mSelectSinaWeibo;
    /** 腾讯微博标志*/
	private boolean mSelectTencentWeibo;
	 
    /**
     * The two request codes tell the mention-friend result apart from the login result in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_FRIEND = 1;
    private static final int REQUEST_CODE_LOGIN = 2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The login screen is started for a result, but onCreate still builds this screen; if
        // login does not come back with RESULT_OK, onActivityResult closes the activity.
        if (Frame.getInstance().getAccountId() <= 0) {
			//如果没有登陆先执行登陆
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, REQUEST_CODE_LOGIN);
		}
        
        // Defaults to false when the extra is absent.
        isWordComment = getIntent().getBooleanExtra(IS_WORD_COMMENT, false);
        mContext = this;
        if(mComment!=null&&mComment.getUser()!=null||isWordComment){
        	setContentView(R.layout.input_forward);
        	findViewById(R.id.commentBottomLay).setVisibility(View.GONE);
        } else {
        	setContentView(R.layout.input_text);
        }
        // This view may be missing from the chosen layout, hence the null check before wiring it.
        ImageView textInputComment = (ImageView) findViewById(R.id.textInputComment);
        if (textInputComment != null) {
			textInputComment.setOnClickListener(this);
		}
        
        mSharing = (Sharing)getIntent().getParcelableExtra("sharing");
        mComment = (Comment)getIntent().getParcelableExtra(EXTRA_COMMENT);
        mIsToDetailSharing = getIntent().getBooleanExtra(EXTRA_ISTODETAIL, false);
        
        // Either a sharing or a comment is enough; with neither, the activity closes and none of
        // the views below are wired.
        if (mSharing == null && mComment == null) {
            Log.e(getClass().getName(), "start activity faild, sharing is null.");
            finish();
        } else {
            TextView title = (TextView)findViewById(R.id.title);
            title.setText(R.string.publish_comment);

            findViewById(R.id.btnBack).setOnClickListener(this);
            btnPublish = (TextView)findViewById(R.id.btnOK);
            btnPublish.setText(R.string.publish);
            btnPublish.setOnClickListener(this);
            findViewById(R.id.detailSpeakingComment).setOnClickListener(this);
            
            mEditText = (EditText) findViewById(R.id.input_text);
            
	    	String reply = "";
	    	
	        // For a reply, the box is prefilled with the reply_sb text built from the target
	        // user's nickname, and the cursor is put after it so typing continues the reply.
	        if(mComment!=null&&mComment.getUser()!=null){
	        	reply = getString(R.string.reply_sb, mComment.getUser().getNickname());
	        	mEditText.setText(reply);
	        	mEditText.setSelection(reply.length());
	        }
            
            // Touching the text box hides commentBottomLay; returning false lets the EditText
            // still take focus and place the cursor as usual.
            mEditText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					findViewById(R.id.commentBottomLay).setVisibility(View.GONE);
					return false;
				}
			});
            //微博选择
            initWeiboCheckBox();
            initAudio();
        }
    }
    
    /**
     * Listeners are attached before updateCBstate, so pre-checking a connected account fires
     * onCheckedChanged: the select flag is set, and toConnectWeibo clears it again because the
     * account is already connected.
     */
    private void initWeiboCheckBox(){
    	findViewById(R.id.layout_weibo).setVisibility(View.VISIBLE);
    	
    	mcbSinaShare = (CheckBox)findViewById(R.id.cbSinaShare);
    	mcbTencentShare = (CheckBox)findViewById(R.id.cbTencentShare);
    	
    	mcbSinaShare.setOnCheckedChangeListener(this);
    	mcbTencentShare.setOnCheckedChangeListener(this);
    	findViewById(R.id.btnAdd).setOnClickListener(this);
    	
    	updateCBstate(1);
		updateCBstate(2);
    }
    
    /**
     * sourceSystem 1 is Sina and 2 is Tencent; a box is only ever checked here, never unchecked,
     * and any other value does nothing.
     */
    private void updateCBstate(int sourceSystem){
		switch(sourceSystem){
   	 	case 1: // 新浪微博
   	 		if (isWeiboConnect(sourceSystem))
   	 			mcbSinaShare.setChecked(true);
   	 		break;
   	 	case 2: // 腾讯微博
   	 		if (isWeiboConnect(sourceSystem))
   	 			mcbTencentShare.setChecked(true);
   	 		break;
   	 	}
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnOK:
                publishComment();
                break;
            case R.id.textInputComment:
            	changeToEditTextFocus();
            	break;
            case R.id.btnAdd:
            	// The picked friends come back as the extra_friend string, which onActivityResult
            	// appends to the text.
            	startActivityForResult(new Intent(this, MentionFriend.class), REQUEST_CODE_FRIEND);
            	break;
        }
    }
    
    /**
     * 让输入框获得焦点并弹出软键盘
    */
    private void changeToEditTextFocus(){
    	mEditText.requestFocus();
    	mEditText.setFocusable(true);
    	mEditText.setFocusableInTouchMode(true);
    	findViewById(R.id.commentBottomLay).setVisibility(View.GONE);
    	InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	// toggleSoftInput flips the keyboard state, which opens it when it is hidden.
    	inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Needs typed text or a recorded clip, otherwise it only shows the txtNotNull toast.
     */
    private void publishComment() {
    	final Comment c = new Comment();
    	if (mEditText.getText().toString().length() > 0 ||myRecAudioFile != null) {
    		c.setContent(mEditText.getText().toString());
    		// Disabling the button blocks a second submit while the upload and task run; only the
    		// failure path turns it back on.
    		btnPublish.setEnabled(false);
    		final TaskFactory tf = TaskFactory.getInstance();
			c.setSharing(mSharing);
   			c.setComment(mComment);
   			NetBlockProgress.show(this,null,null);	
   			// The field values are copied into finals, so the background thread uses the clip and
   			// duration as they were at the moment of publishing.
   			final File audioFile = myRecAudioFile;
   			final int duration = audioDuration;
   			// The upload runs off the UI thread; the task itself is then created and run back on
   			// the UI thread.
   			new Thread(new Runnable() {
   				@Override
   				public void run() {
		   			if(audioFile != null){
		   				UpYun upYun = new UpYun(false);//录音
						String audioUrl = 
							upYun.storeFile(audioFile, Frame.getInstance().getAccountId());
				
			            // When audio is attached, the typed text is replaced: content becomes only
			            // the reply prefix for a reply, or an empty string.
			            String reply = "";
				    	if(mComment!=null&&mComment.getUser()!=null){
				        	reply = getString(R.string.reply_sb, mComment.getUser().getNickname());
				        	c.setContent(reply);
				        }else{
				        	c.setContent("");
				        }
	            
						c.setAudio(audioUrl);
						c.setAudioDuration(duration);
		   			}
   			
		   			runOnUiThread(new Runnable() {
		   				@Override
		   				public void run() {
				   			tf.createCommentTask(c, new ITaskCallback() {
				            	@Override
				    			public void onStart(Task task) {
				    			}
								@Override
								public boolean onFinish(Task task, final Response res) {
									PublishComment.this.runOnUiThread(new Runnable() {
										@Override
				                        public void run() {
											NetBlockProgress.dismiss();
											if (res.isSucceeded()) {
												PublishComment.this.setResult(RESULT_OK);
												// The screen closes before the detail screen starts;
												// FLAG_ACTIVITY_CLEAR_TOP reuses a
												// SharingDetailActivity already in the task and
												// clears the activities above it.
												PublishComment.this.finish();	
												if (mIsToDetailSharing) {
													Intent intent = new Intent(PublishComment.this, SharingDetailActivity.class);
													intent.putExtra("sharing", mSharing);
											        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													startActivity(intent);
												}
											} else {
												// On failure the server note is shown and
												// myRecAudioFile is kept, so pressing publish again
												// resends the same clip.
												btnPublish.setEnabled(true);
												Toast.makeText(PublishComment.this, res.note, Toast.LENGTH_SHORT).show();
											}
				                        }
				                    });
									// Reports the outcome to the task framework as well as
									// updating the UI.
									return res.isSucceeded();
								}
				            });
				   			tf.run();
		   				}
		   			});
   				}
   			}).start();
   		}else{
    		Toast.makeText(this, R.string.txtNotNull, Toast.LENGTH_SHORT).show();
    	}
    	
    }
    
    /**
     * Appends the friends text to whatever is already typed; a null or empty string leaves the box
     * untouched.
     */
    private void fillCommendView(String friends) {
		if (friends != null && friends.length() > 0) {
			String text = mEditText.getText().toString() + friends;
			mEditText.setText(text);
			mEditText.setSelection(text.length());//将光标放在最后
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled login closes the screen; execution then reaches the RESULT_OK check below
        // and returns.
        if (requestCode == REQUEST_CODE_LOGIN && resultCode != RESULT_OK) {
			finish();
		}
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
        case REQUEST_CODE_FRIEND:
        	// data is read only after the RESULT_OK check, so a cancelled picker never reaches
        	// this line.
        	String friends = data.getStringExtra("extra_friend");
        	fillCommendView(friends);
        	break;
        }
	}

	@Override
    public void finish() {
        super.finish();
    }
	
	/*
     * 判断指定微博是否已连接
     * */
    private boolean isWeiboConnect(int sourceSystem){
    	// True if any entry has the matching source system and is activated; an empty array gives
    	// false.
    	WeiboCenter.WeiboData[] data = WeiboCenter.getInstance().getAllWeiboInfo();
    	boolean result = false;
    	for(WeiboCenter.WeiboData weibo : data)
    		if (weibo.mSourceSystem==sourceSystem && weibo.isActivated()){
    	    	result = true;
    	    	break;
    		}
    	return result;
    }
    
    /**
     * When already connected, only the pending flag is cleared so onResume leaves the box alone;
     * otherwise WeiboLogin opens (not for a result) and the flag stays set for onResume.
     */
    private void toConnectWeibo(int sourceSystem){
    	if (isWeiboConnect(sourceSystem)){
    		switch(sourceSystem){
    		case 1: // 新浪微博
    			mSelectSinaWeibo = false;
    			break;
    		case 2: // 腾讯微博
    			mSelectTencentWeibo = false;
    			break;
    		}
    	}
    	else{
    		Intent intent = new Intent(this, WeiboLogin.class);
    		intent.putExtra("extra_webo_type", sourceSystem);
    		intent.putExtra("extra_is_login", false);
            startActivity(intent);
    	}
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// A flag still set here means the box was ticked for an account that was not connected:
		// the box is unchecked, then checked again only if the login connected it, and the flag is
		// cleared.
		if (mSelectSinaWeibo)
		{
			mcbSinaShare.setChecked(false);
			updateCBstate(1);
			mSelectSinaWeibo = false;
		}
		
		if (mSelectTencentWeibo)
		{
			mcbTencentShare.setChecked(false);
			updateCBstate(2);
			mSelectTencentWeibo = false;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking a box does nothing; only ticking it starts the connection check.
		switch(buttonView.getId()){
		case R.id.cbSinaShare:
			if(isChecked)
			{
				mSelectSinaWeibo = true;
				toConnectWeibo(1);
			}
			break;
		case R.id.cbTencentShare:
			if (isChecked)
			{
				mSelectTencentWeibo = true;
				toConnectWeibo(2);
			}
			break;
		}
	}
	
	/**
	 * 初始化按住录音的语音评论
	 **/
    private void initAudio(){
    	TextView replayAudio = (TextView)findViewById(R.id.detailSpeakingComment);
		if(replayAudio!=null){
			replayAudio.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						// A signed-out press opens login instead of recording, and isRecording
						// stays false, so the release does nothing.
						if (Frame.getInstance().getAccountId() <= 0) {
							//如果没有登陆先执行登陆
							Intent intent = new Intent(PublishComment.this, LoginActivity.class);
							startActivity(intent);
						}else{
							isRecording = true;
							AudioTool.getInstance().startRecord(mContext, null, false);
						}
						break;
					case MotionEvent.ACTION_UP:
						if(isRecording){
							stopAudioRecord();
						}
						break;
					}
					// Consuming every event keeps the gesture on this view, so its ACTION_UP
					// arrives here and stops the recording.
					return true;
				}
			});
  
			// A release on commentLay also stops an ongoing recording; only ACTION_UP is consumed
			// there, and other events pass on.
			LinearLayout commentLay = (LinearLayout)findViewById(R.id.commentLay);
			commentLay.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean result = false;
					int action = event.getAction();
					switch (action) {
					case MotionEvent.ACTION_UP:
						if(isRecording){
							stopAudioRecord();
						}
						result = true;
						break;
					}
					
					return result;
				}
			});
		}
    }
    
    /**
     * stopRecorder returns ContentValues holding the file path and duration, or null, in which
     * case no clip is kept.
     */
    private void stopAudioRecord(){
    	isRecording = false;
    	ContentValues values = AudioTool.getInstance().stopRecorder(mContext);
		if (values != null) {
			String filePath = (String)values.get(MediaStore.Audio.AudioColumns.DATA);
			myRecAudioFile = new File(filePath);
			audioDuration = values.getAsInteger(MediaStore.Audio.Media.DURATION);
			// A duration of 0 is dropped with a toast; a duration of 1 or more publishes straight
			// away.
			if(audioDuration<1){
				Toast.makeText(mContext, R.string.txt_talk_too_short, Toast.LENGTH_LONG).show();
				// the dropped clip is not sent with the text published later
				myRecAudioFile = null;
			}else{
				publishComment();
			}
		} else {
			myRecAudioFile = null;
		}
    }
}
