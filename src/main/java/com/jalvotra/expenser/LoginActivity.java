/*
 * Login screen that signs the user in through one of two weibo accounts or lets them skip to
 * HomeActivity. The first weibo button runs SSO authorization; AuthDialogListener stores the token
 * in mData and calls login. The login task callback posts MSG_LOGIN to mHandler, so the result is
 * handled on the UI thread, where loginSucceed picks the next screen. The second button starts
 * WeiboLogin for a result, which onActivityResult handles. mSsoHandler decides which path
 * onActivityResult takes, and the static toPage, read from the "redirectTo" extra, decides whether
 * success opens HomeActivity or returns RESULT_OK to the caller.
 */
package com.jalvotra.expenser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.frame.UserProfile;
import com.jalvotra.expenser.frame.data.Registed;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.frame.weibo.WeiboCenter;
import com.jalvotra.expenser.util.NetBlockProgress;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;

import java.util.Date;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
    
	public static final String TAG = "sinasdk";
	/**
	 * Message codes handled by mHandler; login posts MSG_LOGIN with either the registered data or
	 * the failed Response.
	 */
	private static final int MSG_BIND_WEIBO = 1;
	private static final int MSG_LOGIN = 2;
	/** 登录授权后的回调地址 */
    private static final String REDIRECT_URL = "http://auth.example/user/weiboauth.htm";
    
    // 登陆sina的SSO登陆
    private Weibo mWeibo;
    
    /**
     * Record for weibo type 1, fetched on the first button's click and filled with token and
     * expiry in onComplete. It is saved only after the server login succeeds.
     */
    WeiboCenter.WeiboData mData;
    
	public static String REDIRECT_TO = "redirectTo";
	/**
	 * Static, so it is shared by every instance and overwritten each time onCreate runs; it is
	 * null when the extra is absent.
	 */
	private static String toPage = "";
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
     	MyApp.Init(this);
        toPage = getIntent().getStringExtra(REDIRECT_TO);

        findViewById(R.id.login_sina_weibo).setOnClickListener(this);
        findViewById(R.id.login_tencent_weibo).setOnClickListener(this);
        
        ((TextView)findViewById(R.id.title)).setText(R.string.login);
        findViewById(R.id.btnOK).setVisibility(View.GONE);
        
        // With toPage "home" the title back button is hidden; the hardware back key still cancels
        // and finishes through onKeyDown.
        if(toPage != null && toPage.equals("home")){
        	findViewById(R.id.btnBack).setVisibility(View.GONE);
        }
        
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.nologin).setOnClickListener(this);
	}
    
    @Override
    public void onClick(View v) {
    	Intent intent;
      	switch (v.getId()) {
      		case R.id.btnBack:
      			setResult(Activity.RESULT_CANCELED);
				finish();
				break;
		    case R.id.login_sina_weibo: {
		    	// Fetched here so onComplete can write into it; the later callbacks rely on this
		    	// click having happened first.
		    	mData = WeiboCenter.getInstance().getItemByType(1L);
		    	// 初始化
		    	mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
		    		
		    	// Class.forName only checks that the SSO class is present and logs when it is not;
		    	// SsoHandler is still constructed below either way.
		    	try {
		            Class.forName("com.weibo.sdk.android.sso.SsoHandler");
		        } catch (ClassNotFoundException e) {
		            Log.i(TAG, "com.weibo.sdk.android.sso.SsoHandler not found");
		        } 
		    	
		    	// 默认为SSO验证
		        mSsoHandler = new SsoHandler(LoginActivity.this, mWeibo);
		        mSsoHandler.authorize(new AuthDialogListener());
		        break;
		    }
		    case R.id.login_tencent_weibo: {
				// Cleared so onActivityResult reads the WeiboLogin result itself instead of
				// handing it to the SSO handler.
				mSsoHandler = null;
				intent = new Intent(this, WeiboLogin.class);
				intent.putExtra("extra_webo_type", 2);
				intent.putExtra("extra_is_login", true);
				startActivityForResult(intent, 0);
				break;
			}
		    case R.id.nologin: {
		    	// Skipping login opens HomeActivity and leaves this screen in the back stack.
		    	intent = new Intent(this, HomeActivity.class);
		    	startActivity(intent);
				break;
			}
      	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // sso 授权回调
        // 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
        if (mSsoHandler != null) {
            // SSO replies reach AuthDialogListener only through authorizeCallBack; while
            // mSsoHandler is set, results are never read here directly.
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        else if ( resultCode == Activity.RESULT_OK) {
        	// A successful WeiboLogin result opens HomeActivity when toPage is "home" and is
        	// otherwise passed back to the caller; a cancelled result leaves this screen open.
        	if(toPage != null && toPage.equals("home")){
        	  	Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
            	startActivity(intent);
            	finish();
            }
            else{
            	setResult(Activity.RESULT_OK);
            	finish();
            }
		}
    }

    /**
     * @category 微博认证授权回调类。
     * 1. SSO 授权时，需要在 {@link #onActivityResult} 中调用 {@link SsoHandler#authorizeCallBack} 后，
     *    该回调才会被执行。
     * 2. 非 SSO 授权时，当授权结束后，该回调就会被执行。
     */
    class AuthDialogListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            // Reads token, expiry and uid from the authorization bundle; an invalid session ends
            // here without any message or login call.
            String token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            String uid = values.getString("uid");
            accessToken = new Oauth2AccessToken(token, expires_in);
            if (accessToken.isSessionValid()) {
            	long expiresTime = accessToken.getExpiresTime();
            	// An expiry later than the current time in milliseconds is read as milliseconds
            	// and divided down to seconds; a value at or below now is kept unchanged.
            	if(expiresTime > (new Date().getTime())){
            		expiresTime = expiresTime/1000;
            	}
            	mData.mToken = token;
            	mData.mExpireTime = expiresTime;
            	mData.mSourceSystem = 1;
                try {
                    Class.forName("com.weibo.sdk.android.api.WeiboAPI");
                } catch (ClassNotFoundException e) {
                    Log.i(TAG, "com.weibo.sdk.android.api.WeiboAPI not found");
                }
                // Hands off to the server login, which finishes through mHandler.
                login(uid, token, expiresTime);
            }
        }

        @Override
        public void onError(WeiboDialogError e) {
            Toast.makeText(getApplicationContext(), "Auth error : " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(getApplicationContext(), "Auth exception : " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }

    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res;
		// The back key always cancels and finishes, the same as the title back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			res = true;
		}
		else
			res = super.onKeyDown(keyCode, event);
		return res;
	}
    
    /**
     * Created on the main thread, so messages posted from the login task callback are handled
     * there, where UI work is allowed.
     */
    private Handler mHandler = new Handler() {
    	@Override
		public void handleMessage(Message msg) {
			Response res = null;
			Registed registed = null;
			
			switch (msg.what) {
				case MSG_BIND_WEIBO:
					res = (Response) msg.obj;
					// On success the caller gets RESULT_OK; on failure the Response note is shown
					// and the screen stays open.
					if (res.isSucceeded()) {
						setResult(Activity.RESULT_OK);
						finish();
					} else 
						Toast.makeText(LoginActivity.this, res.note, Toast.LENGTH_SHORT).show();
					break;
				case MSG_LOGIN:
					// A Registed object means the login task succeeded; on failure the Response
					// itself is posted and its note is shown.
					if(msg.obj instanceof Registed){
						// 在 weibo data 中记录下当前微博用户的基本信息
						mData.save();
						
						registed = (Registed) msg.obj;
						// do not need check bind weibo
			        	HomeActivity.sIsLoginWhenInit = false;
			        	// Clears the home screen's init-login flag before moving on; MyApp.onLogin
			        	// then runs on a new thread, off the UI thread.
			        	loginSucceed(registed.isRegisted());
			        	new Thread() {
			        		public void run() {
			        			MyApp.onLogin();
			        		};
			        	}.start();
			        	
					}else{
						Toast.makeText(LoginActivity.this, R.string.login_succeed, Toast.LENGTH_SHORT).show();
						// After a failed login the stored weibo data is reset, the progress dialog
						// is closed and the screen finishes.
						WeiboCenter.getInstance().reset();
						res = (Response) msg.obj;
						Toast.makeText(LoginActivity.this, res.note, Toast.LENGTH_LONG).show();
						NetBlockProgress.dismiss();
						finish();
					}
					break;
				default:
					break;
			}
		}
	};
	
    private void login(String uid, String accessToken, long expiresIn) {
    	// The progress dialog stays up until loginSucceed or the failure branch in mHandler
    	// dismisses it.
    	NetBlockProgress.show(this, null, getString(R.string.login_succeed));
    	
   		// Final so the callback can capture it; this same object is posted to mHandler when the
   		// task succeeds.
   		final Registed registed = new Registed();
    	TaskFactory tf = TaskFactory.getInstance();
		try {
			// Type 1 matches the first weibo; the city from MyApp.s_city is passed along with the
			// token and expiry.
			tf.create3rdLoginTask(1, uid, registed, 
					accessToken, "", expiresIn, MyApp.s_city, new ITaskCallback(){
				@Override
				public void onStart(Task task) {
				}
				@Override
				public boolean onFinish(Task task, Response res) {
					// Posts the registered data on success or the Response on failure, so
					// handleMessage can tell them apart by type.
					mHandler.sendMessage(mHandler.obtainMessage(MSG_LOGIN, res.isSucceeded()?registed: res));
					return true;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		// run is called even if creating the task threw, since the exception is only printed.
		tf.run();
    }
    
    private void loginSucceed( boolean isRegisted) {
    	// An existing account goes home or back to the caller. A new account is sent to complete
    	// its profile from step one through SearchFriendsResultActivity with result type 5.
    	if(isRegisted){
    		if(toPage != null && toPage.equals("home")){
            	Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
            	Bundle bundle = new Bundle();
            	bundle.putBoolean("isHot", false);
            	intent.putExtras(bundle);
            	startActivity(intent);
            	finish();
            }
            else{
            	setResult(Activity.RESULT_OK);
            	finish();
            }
    	}
    	else{
    		UserProfile.setConfig(UserProfile.PROP_COMPLETE_INFO_STEP, UserProfile.CompleteInfoStep.STEP_ONE);
    		Intent intent = new Intent(LoginActivity.this, SearchFriendsResultActivity.class);
    		intent.putExtra("result_type", 5);
    		startActivity(intent);
    		setResult(Activity.RESULT_OK);
			finish();
    	}
    	// Reached on both branches, so the dialog shown by login is closed after navigation has
    	// started.
    	NetBlockProgress.dismiss();
    }
    
    /**
     * 友盟统计
     */
    @Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
    // 登陆sina的SSO登陆
    public static Oauth2AccessToken accessToken;
    /**
     * Set only by the first weibo's click and cleared by the second's; onActivityResult uses it to
     * route results.
     */
    SsoHandler mSsoHandler;
    private static final String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";
}
