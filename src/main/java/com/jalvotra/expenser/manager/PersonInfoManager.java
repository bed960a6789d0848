/*
 * Drives a profile-editing screen: it wires the activity's views to one shared User object, fills
 * the views from it, and sends it to the server when the user saves. The static factory picks a
 * subclass by source page, then init either draws a given User or starts a load task. Task
 * callbacks post codes to mHandler, which redraws, shows progress or shows toasts on the handler's
 * thread. Picker dialogs, radio listeners and the email watcher write edits straight into mUser.
 * The avatar flow chains the camera or gallery into a crop whose bitmap is saved locally and set
 * as the avatar; because results only reach this code through its public onActivityResult, the
 * hosting activity has to call it.
 */
package com.jalvotra.expenser.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.ChooseAndCustumTag;
import com.jalvotra.expenser.R;
import com.jalvotra.expenser.data.LocationData;
import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.frame.data.Location;
import com.jalvotra.expenser.frame.data.MultimediaFile;
import com.jalvotra.expenser.frame.data.Tag;
import com.jalvotra.expenser.frame.data.User;
import com.jalvotra.expenser.frame.data.UserExt;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.util.HelpUtil;
import com.jalvotra.expenser.util.ImageLoader;
import com.jalvotra.expenser.util.NetBlockProgress;
import com.jalvotra.expenser.widget.PickerDistric;
import com.jalvotra.expenser.widget.PickerYearMonthDay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Abstract only through loadFaid, the reaction to a failed profile load; every other method here
 * has a body.
 */
abstract public class PersonInfoManager {
    
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. They never mix with
     * the HTTP_* codes below, which only travel through mHandler, so CAMERA_REQUEST and
     * HTTP_LOAD_SUCCESS both being 2 causes no clash.
     */
    private final static int CAMERA_REQUEST = 2;
    private final static int CHOOSE_TAG_REQUEST = 4;
    /**
     * Message codes posted by the task callbacks and switched on in mHandler.handleMessage.
     */
    private final static int HTTP_LOAD_SUCCESS = 2;
    private final static int HTTP_LOAD_FAIL = 3;
    private final static int HTTP_MODIFY_START = 4;
    private final static int HTTP_MODIFY_SUCCESS = 5;
    private final static int HTTP_MODIFY_FAIL = 6;
    private final static int CROP_PIC_REQUEST = 3;
    /**
     * Avatar edge in pixels; AVATAR_HEIGHT is the size passed to the image loader, and cropPic
     * asks for the same 180 by 180 output using literal numbers.
     */
    private final static int AVATAR_HEIGHT = 180;
    private final static int AVATAR_WIDTH = 180;
    private final static int REQUEST_PHOTO = 1;
    /**
     * Values for initByFromPage's fromPage: PAGE_FROM_SETTING selects PersonInfoFromSetting, and
     * any other value, PAGE_FROM_LOGIN included, selects PersonInfoFromLogin.
     */
    public final static int PAGE_FROM_SETTING = 1;
    public final static int PAGE_FROM_LOGIN = 2;
    
    public static final String THUMB_AVATAR_FILE_NAME = "thumb_avatar.png";
    /**
     * Fixed file that the camera writes into and that the crop step then reads; launchCamera
     * deletes it before each capture.
     */
    public static final String CAMERA_AVATAR_FILE_PATH = MultimediaFile.FILE_PATH
            + "/avatar.png";
    private final static String LARGE_AVATAR = "/180/";
    private final static String SMALL_AVATAR = "/50/";
    
    protected Activity mActivity;
 
    /**
     * The profile being edited. Listeners, the email watcher and the dialogs write into it
     * directly, and the load and save tasks are handed this same object.
     */
    private User mUser = new User();
    /**
     * Guard flags are set before a task starts and cleared in its callback on either result, so
     * repeated taps do not start a second load or save.
     */
    private boolean mIsHttpLoadRunning;
    private boolean mIsHttpModifyRunning;
    private ImageLoader mLoader;
    private Drawable mDefAvatar;

    /**
     * initByFromPage calls init right after this constructor; the constructor itself touches no
     * views.
     */
    protected PersonInfoManager(Activity activity) {
        this.mActivity = activity;
        this.mLoader = new ImageLoader(mActivity);
    }
    
    /**
     * Same as the three-argument form with a null user, so the profile is loaded from the server.
     */
    public static PersonInfoManager initByFromPage(Activity activity, int fromPage) {
        return initByFromPage(activity, fromPage, null);
    }
    /**
     * @param activity
     * @param fromPage: from other page
     * @param user: default user info, if null, load from server
     */
    public static PersonInfoManager initByFromPage(Activity activity, int fromPage, User user) {
        PersonInfoManager info ;
        if(fromPage == PAGE_FROM_SETTING) {
            info = new PersonInfoFromSetting(activity);
        } else {
            info = new PersonInfoFromLogin(activity);
        }
        
       // init looks up views by id and calls methods on them, so the activity's layout must
       // already be set before this runs.
       info.init(user);
       
       return info;
    }
    
    private void init(User user) {
        initViews();
        // A given user is drawn at once. Otherwise mUser gets an empty UserExt so the birthday
        // code has one, and the load's success later calls freshUI through mHandler.
        if(user != null) {
            this.mUser = user;
            freshUI();
        } else {
            UserExt userExt = new UserExt();
            this.mUser.setUserExt(userExt);
            loadUserInfo();
        }
       
    }
    
    /** init all views **/
    public void initViews() {
        
        ((TextView) this.mActivity.findViewById(R.id.btnOK)).setText(R.string.save);;
        
        initPersonalInfoViews();
    }
    
    /**
     * Registers the shared click listener on the email clear icon and the avatar, date and
     * location buttons, and makes each gender radio write its code into mUser: 1 male, 2 female, 3
     * unknown.
     */
    protected void initPersonalInfoViews() {
        View view = this.mActivity.findViewById(R.id.ImageView_Email_Delete);
        view.setOnClickListener(mOnClickListener);
        
        view = this.mActivity.findViewById(R.id.Button_Modify_Avatar);
        view.setOnClickListener(mOnClickListener);
        
        view = this.mActivity.findViewById(R.id.Button_Date);
        view.setOnClickListener(mOnClickListener);
        
        view = this.mActivity.findViewById(R.id.Button_Location);
        view.setOnClickListener(mOnClickListener);
        
        RadioButton male = (RadioButton) this.mActivity.findViewById(R.id.RadioButton_Male);
        male.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the newly checked button writes, so the partner that fires with false
                // cannot overwrite the value.
                if(isChecked) {
                    mUser.setGender(1);
                }
            }
        });
        
        RadioButton female = (RadioButton) this.mActivity.findViewById(R.id.RadioButton_Female);
        female.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mUser.setGender(2);
                }
                
            }
        });
        
        RadioButton unknow = (RadioButton) this.mActivity.findViewById(R.id.RadioButton_Unknow);
        unknow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mUser.setGender(3);
                }
                
            }
        });
    }
    
    /**
     * Copies mUser into the views; it runs from init when a user is given and from mHandler after
     * a successful load.
     */
    public void freshUI() {

        final EditText nickname = (EditText) this.mActivity.findViewById(R.id.EditText_Nickname);
        if(nickname != null) {
            // The nickname is set before its watcher is attached, so the loaded value is shown
            // without being checked. Nickname edits stay in the field until modifyUserInfo reads
            // them.
            nickname.setText(this.mUser.getNickname());
            nickname.addTextChangedListener(new TextWatcher() {
                
                private String textTemp;

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                   // An edit that makes the text an invalid name is undone by restoring the text
                   // saved in beforeTextChanged, keeping the cursor state. Clearing the field to
                   // empty is allowed.
                   if(!HelpUtil.isValidUserName(s.toString())){
                        if(s.length() > 0) {
                            nickname.setTextKeepState(textTemp);
                        }
                    }
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    textTemp = s.toString();
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    
                }
            });
            
        }
        
        EditText email = (EditText) this.mActivity.findViewById(R.id.EditText_Email);
        if(email != null) {
            // Unlike the nickname, each email change goes straight into mUser. The watcher is
            // attached before setText, so the initial fill also passes through it and writes the
            // same value back.
            email.addTextChangedListener(new TextWatcher() {
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    PersonInfoManager.this.mUser.setEmail(s.toString());
                    
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    
                }
            });
            
            email.setText(this.mUser.getEmail());
        }
        
        setGender();
        setBirthday();
        setDistrict();
        
        // With no avatar a null URL is passed along with mDefAvatar, and the button reads as
        // create rather than modify.
        ImageFile avatarFile = this.mUser.getAvatar();
        ImageView imageViewAvatar = (ImageView) this.mActivity.findViewById(R.id.ImageView_Avatar);
        mLoader.loadImage(imageViewAvatar, avatarFile != null ? avatarFile.getUrl()
                : null, AVATAR_HEIGHT, mDefAvatar);
        
        Button modifyAvatar = (Button) this.mActivity.findViewById(R.id.Button_Modify_Avatar);
        if (modifyAvatar != null) {
            modifyAvatar.setText(avatarFile != null ? R.string.avatar_modify
                    : R.string.avatar_create);
        }
    }

    private void setGender() {
        RadioButton male = (RadioButton) this.mActivity.findViewById(R.id.RadioButton_Male);
        RadioButton female = (RadioButton) this.mActivity.findViewById(R.id.RadioButton_Female);
        RadioButton unknow = (RadioButton) this.mActivity.findViewById(R.id.RadioButton_Unknow);
        // The codes match the radio listeners; any other value, such as 0, leaves all three
        // buttons as they were.
        switch (this.mUser.getGender()) {
        case 1:
            male.setChecked(true);
            female.setChecked(false);
            unknow.setChecked(false);
            break;
        case 2:
            male.setChecked(false);
            female.setChecked(true);
            unknow.setChecked(false);
            break;
        case 3:
            male.setChecked(false);
            female.setChecked(false);
            unknow.setChecked(true);
            break;
        default:
            break;
        }
        
    }
    
    private void setBirthday() {
        // Without a UserExt the date button keeps whatever text it had.
        if( this.mUser.getUserExt() != null) {  
            Calendar cd = null;
            String txtBirthday = "";
            Button buttonDate = (Button) this.mActivity.findViewById(R.id.Button_Date);
            // Birthday is stored in seconds since the epoch, with 0 meaning unset, which shows the
            // placeholder prompt.
            if (this.mUser.getUserExt().getBirthday() == 0) {
                txtBirthday = this.mActivity.getString(R.string.personal_info_birthday);
            } else {
                cd = Calendar.getInstance();
                // Seconds are scaled to milliseconds with a long factor; for example 86,400 s
                // becomes 86,400,000 ms.
                cd.setTimeInMillis(this.mUser.getUserExt().getBirthday() * 1000L);
                txtBirthday += (cd.get(Calendar.YEAR) + this.mActivity.getString(R.string.txtYear));
                // Calendar months start at 0, so 1 is added before display.
                txtBirthday += ((cd.get(Calendar.MONTH) + 1) + this.mActivity
                        .getString(R.string.txtMonth));
                txtBirthday += (cd.get(Calendar.DAY_OF_MONTH) + this.mActivity
                        .getString(R.string.txtDay));
            }
            if(buttonDate != null){ 
                buttonDate.setText(txtBirthday);
            }
        }
    }
    
    private void setDistrict() {
        // The text starts with the china string resource. A null or empty state name replaces it
        // with the placeholder; otherwise state, city and region are appended, each after a space,
        // and a null city or region is skipped.
        String txtDistrict = this.mActivity.getString(R.string.china);
        Button buttonLocation = (Button) this.mActivity.findViewById(R.id.Button_Location);
        if ((this.mUser.getStateName() == null) || (this.mUser.getStateName().equals(""))) {
            txtDistrict = this.mActivity
                    .getString(R.string.personal_info_district);
        } else {
            txtDistrict += (" " + this.mUser.getStateName());
            if (this.mUser.getCityName() != null)
                txtDistrict += (" " + this.mUser.getCityName());
            if (this.mUser.getRegionName() != null)
                txtDistrict += (" " + this.mUser.getRegionName());
        }
        if(buttonLocation != null){      
            buttonLocation.setText(txtDistrict);
        }
    }
    
    /**
     * The blocking progress shown here is dismissed by mHandler on HTTP_LOAD_SUCCESS. The failure
     * branch only hands the note text to loadFaid.
     */
    private void loadUserInfo() {
        if(!mIsHttpLoadRunning) {
            mIsHttpLoadRunning = true;
            TaskFactory factory = TaskFactory.getInstance();
            Frame frame = Frame.getInstance();
            long accountId = frame.getAccountId();
            factory.createGetUserInfoTask(accountId, this.mUser, this.mGetUserInfoCallback);
            factory.run();
            String title = this.mActivity.getString(R.string.load_user_info_title);
            String message = this.mActivity.getString(R.string.load_user_info_message);
            NetBlockProgress.show(this.mActivity, title, message);
        }
        
    }
    
    /**
     * Checks run in order and stop at the first failure, each with a toast: empty nickname,
     * invalid nickname, then an email that is non-empty and invalid. An empty email is accepted.
     * Only the nickname is copied into mUser here, since the email watcher has already kept it
     * current.
     */
    public void modifyUserInfo() {
        EditText editTextNickname = (EditText) this.mActivity.findViewById(R.id.EditText_Nickname);
        String nickname = editTextNickname.getText().toString().trim();
        
        EditText editTextEmail = (EditText) this.mActivity.findViewById(R.id.EditText_Email);
        String email = editTextEmail.getText().toString().trim();
        
        
        if (nickname == null || nickname.trim().equals("")) {
            Toast.makeText(this.mActivity, R.string.personal_info_nickname_null,
                    1000).show();
        } else if (!HelpUtil.isValidUserName(nickname)) {
            Toast.makeText(this.mActivity, R.string.personal_info_nickname_err,
                    1000).show();
        } else if (email != null && !"".equals(email)
                && !HelpUtil.isValidEmail(email)) {
        
            Toast.makeText(this.mActivity, R.string.personal_info_email_err,
                    1000).show();
        } else {
            // While a save is in flight, further taps do nothing; mModifyUserInfoCallback clears
            // the flag on either result.
            if (!mIsHttpModifyRunning) {
                mIsHttpModifyRunning = true;
                TaskFactory factory = TaskFactory.getInstance();
                this.mUser.setNickname(nickname.trim());
                factory.createSetUserInfoTask(this.mUser, this.mModifyUserInfoCallback);
                factory.run();
            }
        }
    }
    
    /**
     * The callbacks only post codes to mHandler. Its no-argument constructor ties it to the thread
     * that built this object, so view work happens there whatever thread calls onFinish. On
     * failure, res.note travels as the message object.
     */
    private ITaskCallback mGetUserInfoCallback = new ITaskCallback() {

        @Override
        public void onStart(Task task) {
        }

        @Override
        public boolean onFinish(Task task, Response res) {
            if (res.isSucceeded()) {
                mHandler.sendEmptyMessage(HTTP_LOAD_SUCCESS);
                mIsHttpLoadRunning = false;
                return true;
            } else {
                Message message = new Message();
                message.what = HTTP_LOAD_FAIL;
                message.obj = res.note;
                mHandler.sendMessage(message);
                mIsHttpLoadRunning = false;
                return false;
            }
        }
    };
    
    private ITaskCallback mModifyUserInfoCallback = new ITaskCallback() {

        @Override
        public void onStart(Task task) {
            // The save's progress is shown from onStart through mHandler, while the load shows its
            // progress as soon as the task is created.
            mHandler.sendEmptyMessage(HTTP_MODIFY_START);
        }

        @Override
        public boolean onFinish(Task task, Response res) {
            
            if (res.isSucceeded()) {
                mHandler.sendEmptyMessage(HTTP_MODIFY_SUCCESS);
                mIsHttpModifyRunning = false;
                return true;
            } else {
                Message message = new Message();
                message.what = HTTP_MODIFY_FAIL;
                message.obj = res.note;
                mHandler.sendMessage(message);
                mIsHttpModifyRunning = false;
                return false;
            }
        }
    };
    
    /**
     * Shared by every view registered in initPersonalInfoViews and protected so other code can
     * attach it too. It also handles ids that this class does not register itself, such as btnOK,
     * btnBack, the nickname clear icon and the tags row.
     */
    protected View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.Button_Modify_Avatar:
                showSelectPhotoDialog();
                break;
            case R.id.ImageView_Nickname_Delete:
                ((EditText) PersonInfoManager.this.mActivity
                        .findViewById(R.id.EditText_Nickname)).setText("");
                break;
            case R.id.ImageView_Email_Delete:
                ((EditText) PersonInfoManager.this.mActivity
                        .findViewById(R.id.EditText_Email)).setText("");
                break;
            case R.id.Button_Date:
                dialog();
                break;
            case R.id.Button_Location:
                dialogDistrict();
                break;
            case R.id.RelativeLayout_Tags:
                // The result arrives in onActivityResult under CHOOSE_TAG_REQUEST.
                PersonInfoManager.this.mActivity.startActivityForResult(new Intent(
                        PersonInfoManager.this.mActivity, ChooseAndCustumTag.class), CHOOSE_TAG_REQUEST);
                break;
            case R.id.btnBack:
                PersonInfoManager.this.mActivity.finish();
                break;
            case R.id.btnOK:
                PersonInfoManager.this.modifyUserInfo();
                break;
            default:
                break;
            }
        }
    };
    
    
    /**
     * Runs the UI side of task results. A successful save dismisses the progress and finishes the
     * activity; a failed save keeps the screen open and shows the note.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            
            switch (msg.what) {
            case HTTP_LOAD_SUCCESS:
                PersonInfoManager.this.freshUI();
                NetBlockProgress.dismiss();
                break;
            case HTTP_LOAD_FAIL:
               // msg.obj is the failing Response's note, set in mGetUserInfoCallback.
               PersonInfoManager.this.loadFaid(msg.obj.toString());
                break;
            case HTTP_MODIFY_START:
                String title = PersonInfoManager.this.mActivity.getString(R.string.load_user_info_title);
                String message = PersonInfoManager.this.mActivity.getString(R.string.update_user_info_message);
                NetBlockProgress.show(PersonInfoManager.this.mActivity, title, message);
                break;
            case HTTP_MODIFY_SUCCESS:
                Toast.makeText(PersonInfoManager.this.mActivity, R.string.update_user_info_success,
                        1000).show();
                NetBlockProgress.dismiss();
                PersonInfoManager.this.mActivity.finish();
                break;
            case HTTP_MODIFY_FAIL:
                Toast.makeText(PersonInfoManager.this.mActivity, msg.obj.toString(),
                        1000).show();
                NetBlockProgress.dismiss();
                break;
            }
        }
    };
    
    /** when get userinfo fail from server or network**/
    protected abstract void loadFaid(String msg);
    
    /**
     * The item order in the select_photo array decides the action: index 0 opens the camera, index
     * 1 the gallery, and any other index does nothing.
     */
    private void showSelectPhotoDialog () {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                    launchCamera();
                    break;
                case 1:
                    launchPhoto();
                    break;
                }
                
            }
        };
        
        showItemDialog(this.mActivity, R.array.select_photo, R.string.personal_info_avatar, listener);
    }
    
    private void dialogDistrict() {
        final PickerDistric picker;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity);
        picker = new PickerDistric(this.mActivity);
        // The picker is seeded with the current region, city and state ids, in that argument
        // order.
        picker.init(this.mUser.getRegionId(), this.mUser.getCityId(), this.mUser.getStateId());
        builder.setView(picker);
        builder.setPositiveButton(R.string.comfirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LocationData data = picker.getRegion();
                        // With no region chosen, the id becomes -1 and the name empty.
                        if(data != null) {
                            Location location = data.getLocation();
                            PersonInfoManager.this.mUser.setRegionId(location.getId());
                            PersonInfoManager.this.mUser.setRegionName(location.getName());
                        } else {
                            PersonInfoManager.this.mUser.setRegionId(-1);
                            PersonInfoManager.this.mUser.setRegionName("");
                        }
                        
                        // The country is always id 1, with its name looked up through
                        // PickerDistric. Province and city are read without a null check, so the
                        // picker must return both.
                        String countryName = PickerDistric.getName(1L);
                        PersonInfoManager.this.mUser.setCountryId(1L);
                        PersonInfoManager.this.mUser.setCountryName(countryName);
                        data  = picker.getProvince();
                        PersonInfoManager.this.mUser.setStateId(data.getLocation().getId());
                        PersonInfoManager.this.mUser.setStateName(data.getLocation().getName());
                        data  = picker.getCity();
                        PersonInfoManager.this.mUser.setCityId(data.getLocation().getId());
                        PersonInfoManager.this.mUser.setCityName(data.getLocation().getName());
                        // Redraws only the location button from the updated mUser.
                        setDistrict();
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        Dialog dialog = builder.create();
        dialog.show();
    }
    
    private void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity);
        final PickerYearMonthDay picker = new PickerYearMonthDay(this.mActivity);
        UserExt userExt = this.mUser.getUserExt();
        long birthday = userExt == null ? 0 : userExt.getBirthday();
        // A zero birthday leaves the picker at its own starting date; a stored value is scaled
        // from seconds back to milliseconds for Date.
        if (birthday != 0) {
            picker.init(new Date((long) birthday * 1000));
        }
        builder.setView(picker);
        builder.setPositiveButton(R.string.comfirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final Date endDate = picker.getDate();
                        // Integer division turns milliseconds into seconds. For example,
                        // 1,000,000,999 ms becomes 1,000,000 s. A UserExt is attached first
                        // when mUser has none.
                        if (PersonInfoManager.this.mUser.getUserExt() == null) {
                            PersonInfoManager.this.mUser.setUserExt(new UserExt());
                        }
                        PersonInfoManager.this.mUser.getUserExt().setBirthday(
                                endDate.getTime() / 1000);
                        setBirthday();
                    }
                });
        builder.setNegativeButton(R.string.cancel, null);
        Dialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Builds a list dialog from an array resource; tapping an item passes its index to listener,
     * and Cancel just closes the dialog.
     */
    public void showItemDialog(Context context, int itemsId, int titleId, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                context);
       
        builder.setTitle(titleId);
        builder.setItems(itemsId, listener);
        builder.setNegativeButton(R.string.cancel, null);
        Dialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * The gallery result comes back as REQUEST_PHOTO, with the picked image's Uri in data.
     */
    public void launchPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        mActivity.startActivityForResult(intent, REQUEST_PHOTO);
    }
    
    /**
     * Only RESULT_OK results are handled. Camera and gallery results both go to cropPic, whose
     * result returns here as CROP_PIC_REQUEST, so one avatar change passes through this method
     * twice.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("message", "resultCode:" + resultCode + "requestCode:"
                + requestCode);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAMERA_REQUEST) {
                // get camera avatar
                File picture = new File(CAMERA_AVATAR_FILE_PATH);
                // The camera image is read from the fixed path given in launchCamera, not from
                // data.
                Uri uri = Uri.fromFile(picture);
                cropPic(this.mActivity, uri);
            }
            if (requestCode == REQUEST_PHOTO) {
                // get gallery avatar
                Uri uri = data.getData();
                cropPic(this.mActivity, uri);
            }
            if (requestCode == CROP_PIC_REQUEST) {
                // get crop avatar
                Bitmap avatar = data.getParcelableExtra("data");
                if (avatar == null) {
                    return;
                }
                ImageView imageViewAvatar = (ImageView) this.mActivity.findViewById(R.id.ImageView_Avatar);
                imageViewAvatar.setImageBitmap(avatar);

                // The bitmap is shown at once and then saved over the thumb file. mUser's avatar
                // is replaced only if that file exists afterwards, with a local path and name but
                // no URL.
                saveBitmapToFile(avatar, MultimediaFile.FILE_PATH + "/"
                        + THUMB_AVATAR_FILE_NAME);
                File f = new File(MultimediaFile.FILE_PATH + "/"
                        + THUMB_AVATAR_FILE_NAME);
                if (f.isFile()) {
                    ImageFile imageFile = new ImageFile();
                    imageFile.setFilePath(MultimediaFile.FILE_PATH + "/"
                            + THUMB_AVATAR_FILE_NAME);
                    imageFile.setFileName(THUMB_AVATAR_FILE_NAME);
                    this.mUser.setAvatar(imageFile);
                }

            }
            // 4 is CHOOSE_TAG_REQUEST. The chosen tags replace mUser's interests in place, so
            // mUser keeps the same list object.
            if (requestCode == 4) {

                ArrayList<Tag> choose_tag = data
                        .getParcelableArrayListExtra("choose_tag");
                ArrayList<Tag> user_tag = this.mUser.getInterest();
                user_tag.clear();
                for (int i = 0; i < choose_tag.size(); i++) {
                    user_tag.add(choose_tag.get(i));
                }
            }
        }
    }

    public void launchCamera() {
        // Any earlier capture at the fixed path is deleted so the camera writes a fresh file
        // there; the result comes back as CAMERA_REQUEST.
        File picture = new File(CAMERA_AVATAR_FILE_PATH);
        if (picture.isFile()) {
            boolean isSuccess = picture.delete();
            Log.e("isSuccess", isSuccess + "");
        }
        Intent mCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = Uri.fromFile(picture);
        // "output" is the MediaStore extra naming where the camera saves the full image.
        mCamera.putExtra("output", uri);
        mActivity.startActivityForResult(mCamera, CAMERA_REQUEST);
    }

    public void cropPic(Activity activity, Uri uri) {
        
        // Asks a crop activity for a square 1:1 region scaled to 180 by 180, returned as a bitmap
        // in the result rather than as a file.
        Intent i = new Intent("com.android.camera.action.CROP");
        i.setDataAndType(uri, "image/*");
        i.putExtra("crop", "true");
        i.putExtra("aspectX", 1);
        i.putExtra("aspectY", 1);
        i.putExtra("outputX", 180);
        i.putExtra("outputY", 180);
        i.putExtra("return-data", true);
        activity.startActivityForResult(i, CROP_PIC_REQUEST);
    }
    /**
     * Writes bmp to path as a quality-100 JPEG, replacing any existing file. Returns false for a
     * null bitmap or path or on an IOException, and true otherwise.
     */
    public boolean saveBitmapToFile(Bitmap bmp,String path){
        
        if(path == null||bmp == null){
            return false;
        }
        try {
            File file = new File(path);
            if (file.exists())
				file.delete();
				file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}
