/*
 * Binds a Weibo account, or logs in with it, through an OAuth page shown in a WebView. onCreate
 * picks the WeiboData for the type given in the intent and builds a Weibo helper from a clone with
 * the token and secret cleared. A background thread then fetches the authorize URL and loads it.
 * When a later page finishes loading, the helper reads the access token from its URL, and the
 * token, secret and expiry are copied into mData. Depending on EXTRA_IS_LOGIN, either a
 * third-party login task or a bind task then runs. Both tasks post to mHandler, which dismisses
 * the blocking progress and then either sets RESULT_OK and finishes or shows the error note.
 */
package com.jalvotra.expenser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.frame.UserProfile;
import com.jalvotra.expenser.frame.data.Registed;
import com.jalvotra.expenser.frame.data.UserSNS;
import com.jalvotra.expenser.frame.task.ITaskCallback;
import com.jalvotra.expenser.frame.task.Response;
import com.jalvotra.expenser.frame.task.Task;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.frame.utils.NetWrapper;
import com.jalvotra.expenser.frame.weibo.Weibo;
import com.jalvotra.expenser.frame.weibo.WeiboCenter;
import com.jalvotra.expenser.util.NetBlockProgress;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WeiboLogin extends BaseActivity {
    /**
     * Read with getIntExtra, defaulting to -1 when absent.
     */
    public static final String EXTRA_WEIBO_TYPE = "extra_webo_type";
    /**
     * When true, a received token leads to login(); otherwise it leads to sendBindWeibo.
     */
    public static final String EXTRA_IS_LOGIN = "extra_is_login";
    private static final int MSG_BIND_WEIBO = 1;
    private static final int MSG_LOGIN = 2;
    // 微博公共数据
    WeiboCenter.WeiboData mData;
    // 微博操作辅助类
    Weibo mWeiboHelper;
    private WebView mWebView;
    private TextView mHintView;
    /**
     * Set by the background thread; onPageFinished skips the page whose URL equals it, so the
     * authorize page itself is not searched for a token.
     */
    private String mOauthUrl = null; // OAuth授权页面的路劲
    private boolean mIsLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weibo_connect);

        // With no network the screen closes, and the return keeps the rest of onCreate from
        // running.
        if (!NetWrapper.isNetworkAvailable()) {
            Toast.makeText(this, R.string.no_net, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        MyApp.Init(this);

        // The int extra is widened to long for getItemByType.
        long type = getIntent().getIntExtra(EXTRA_WEIBO_TYPE, -1);
        mIsLogin = getIntent().getBooleanExtra(EXTRA_IS_LOGIN, false);

        // mData is the entry that later receives the new token and is saved; the helper is built
        // from a clone whose token and secret are set to null.
        mData = WeiboCenter.getInstance().getItemByType(type);
        WeiboCenter.WeiboData dataTmp = (WeiboCenter.WeiboData) mData.clone();
        // 因为要重新绑定，清空原来的token和secret
        dataTmp.mToken = null;
        dataTmp.mTokenSecret = null;
        mWeiboHelper = Weibo.createWeibo(dataTmp);
        if (mWeiboHelper == null) {
            finish();
        }
        // webiew提示信息
        mHintView = (TextView) findViewById(R.id.hint);
        mHintView.setText("正在载入网页");
        // webview载入OAuth页面
        loadPinUrlAsync();
    }

    /**
     * 以异步方式载入PIN码获取页面
     */
    private void loadPinUrlAsync() {
        mWebView = (WebView) findViewById(R.id.webView);
        WebSettings settings = mWebView.getSettings();
        // JavaScript is enabled for the authorize page, and password saving is turned off.
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setLightTouchEnabled(true);
        // getAuthorizeURL runs off the main thread, and the WebView setup is posted back with
        // runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                try {
                    mOauthUrl = mWeiboHelper.getAuthorizeURL();

                    runOnUiThread(new Runnable() {
                        public void run() {

                            MyWebViewClient webclient = new MyWebViewClient();
                            mWebView.setWebViewClient(webclient);
                            WebView.enablePlatformNotifications();
                            mWebView.loadUrl(mOauthUrl);
                        }
                    });
                } catch (final Exception e) {
                    // Any failure hides the hint and shows the exception text as a page inside the
                    // WebView.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mHintView.setVisibility(View.GONE);
                            promptInWebView(e.toString());
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * 在Webview显示提示信息
     */
    private void promptInWebView(String strPrompt) {
        if (strPrompt != null) {
            try {
                // The text is URL-encoded with '+' changed to %20 so spaces appear as spaces.
                // loadData shows it as a data: page, which isPrompt recognises, so onPageFinished
                // skips it.
                mWebView.loadData(URLEncoder.encode(strPrompt, "utf-8").replace("+", "%20"), "text/html", "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 是否webview中显示提示信息, 包括获取OAuth页面出错，授权后获取access_token、secret/用户拒绝/验证码错误等等
     */
    private boolean isPrompt(String url) {
        // True for data: URLs, which are the pages shown by promptInWebView.
        if (URLUtil.isDataUrl(url)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * 子线程中控制提示信息，进度条的显示
     */
    private void showProgressInUI(final int visibility) {
        // Callable from any thread; the visibility change is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHintView.setVisibility(visibility);
            }
        });
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView follow every link itself, so the redirect after
            // authorization reaches onPageFinished.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The hint is shown while each page loads and hidden in onPageFinished's finally
            // block.
            showProgressInUI(View.VISIBLE);
        }

        /**
         * 这个函数在网页加载完毕时调用, 从授权后的页面地址中获取access_token
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v("test", "onPageFinished");
            try {
                // Only pages other than null, data: prompts and the authorize URL (compared
                // ignoring case) are checked for a token; if mOauthUrl is still null, any URL is
                // checked.
                if (url != null && !isPrompt(url)
                        && (mOauthUrl == null || !mOauthUrl.equalsIgnoreCase(url))) {
                    // getAccessToken works from the finished page's URL; when it returns false,
                    // nothing happens and the user stays on the page.
                    if (mWeiboHelper.getAccessToken(url)) {
                        mWebView.removeAllViews();
                        NetBlockProgress.show(WeiboLogin.this, null, getString(R.string.login_processing));

                        // login() and sendBindWeibo both read the token, secret and expiry from
                        // mData.
                        mData.mToken = mWeiboHelper.getToken();
                        mData.mTokenSecret = mWeiboHelper.getTokenSecret();
                        mData.mExpireTime = mWeiboHelper.getExpireTime();

                        if (mIsLogin) {
                            login();
                        }
                        else {
                            // When binding, the data is saved before the server call; when logging
                            // in, it is saved only after success in mHandler.
                            mData.save();
                            sendBindWeibo(true, mData);
                        }
                    }
                }
            } catch (Exception e) {
                // Errors during token handling are shown in the WebView as a prompt page.
                promptInWebView(e.getMessage());
            } finally {
                // The finally block hides the hint on every path.
                showProgressInUI(View.GONE);
            }
        }
    }

    private void loginSucceed(boolean isRegisted) {
        // A registered user simply returns RESULT_OK. Otherwise, the profile step is set to
        // STEP_ONE and SearchFriendsResultActivity is opened with result_type 5 before returning
        // RESULT_OK.
        if (isRegisted) {
            setResult(RESULT_OK);
            finish();
        }
        else {
            UserProfile.setConfig(UserProfile.PROP_COMPLETE_INFO_STEP, UserProfile.CompleteInfoStep.STEP_ONE);
            Intent searchFriItent = new Intent(this, SearchFriendsResultActivity.class);
            searchFriItent.putExtra("result_type", 5);
            startActivity(searchFriItent);
            setResult(RESULT_OK);
            finish();
        }
    }

    private void login() {

        // Filled by the login task and passed back in the message on success.
        final Registed registed = new Registed();
        TaskFactory tf = TaskFactory.getInstance();
        try {
            tf.create3rdLoginTask(mData.mSourceSystem, mWeiboHelper.getUserId(), registed,
                    mData.mToken, mData.mTokenSecret, mData.mExpireTime, MyApp.s_city,
                    new ITaskCallback() {

                        @Override
                        public boolean onFinish(Task task, Response response) {
                            // On success the message carries the Registed object, and on failure
                            // the Response; mHandler tells them apart with instanceof.
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_LOGIN,
                                    response.isSucceeded() ? registed : response));

                            return true;
                        }

                        @Override
                        public void onStart(Task task) {

                        }

                    });
        } catch (Exception e1) {
            // If the task cannot be created, for example because getUserId throws, the blocking
            // progress is closed and no task runs.
            e1.printStackTrace();
            NetBlockProgress.dismiss();
            return;
        }
        tf.run();

    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_BIND_WEIBO:
                // Dismissed first, so the progress opened in onPageFinished closes on both success
                // and failure.
                NetBlockProgress.dismiss();
                Response res = (Response) msg.obj;
                // A successful bind returns RESULT_OK; a failure shows the note and leaves the
                // screen open.
                if (res.isSucceeded()) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                else {
                    Toast.makeText(WeiboLogin.this, res.note, Toast.LENGTH_SHORT).show();
                }

                break;
            case MSG_LOGIN:
                NetBlockProgress.dismiss();
                if (msg.obj instanceof Registed) {
                    // The token is saved only after the server accepts the login.
                    mData.save();

                    Registed reg = (Registed) msg.obj;
                    loginSucceed(reg.isRegisted());
                    // MyApp.onLogin runs on its own thread after loginSucceed has already called
                    // finish().
                    new Thread() {

                        @Override
                        public void run() {
                            MyApp.onLogin();
                        }

                    }.start();
                    Toast.makeText(WeiboLogin.this, R.string.login_succeed, Toast.LENGTH_SHORT)
                            .show();
                }
                else {
                    // 登录失败时消息携带的是错误信息
                    WeiboCenter.getInstance().reset();
                    // On a failed login, WeiboCenter is reset, the note is shown and the screen
                    // closes.
                    Response res1 = (Response) msg.obj;
                    Toast.makeText(WeiboLogin.this, res1.note, Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            default:
                break;
            }
        }
    };

    private void sendBindWeibo(boolean bind, WeiboCenter.WeiboData data) {
        // The request copies the token, secret, source system and expiry from data.
        UserSNS userSNS = new UserSNS();
        userSNS.setToken(data.mToken);
        userSNS.setTokenSecret(data.mTokenSecret);
        userSNS.setSourceSystem(data.mSourceSystem);
        userSNS.setExpireTime(data.mExpireTime);
        String sourceId = null;
        try {
            // If getUserId throws, the exception is printed and the request goes out with a null
            // source id.
            sourceId = mWeiboHelper.getUserId();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        userSNS.setSourceId(sourceId);

        TaskFactory taskFactory = TaskFactory.getInstance();
        taskFactory.createBindWeiboTask(userSNS, new ITaskCallback() {
            @Override
            public boolean onFinish(Task task, Response res) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_BIND_WEIBO, res));
                return true;
            }

            @Override
            public void onStart(Task task) {

            }
        });
        taskFactory.run();
    }

}
