/*
 * Shows a web page of recommended software in a WebView, loaded from the site URL with the
 * configured market code appended. Without a network the screen shows a toast and closes at once.
 * A progress hint shows while each page loads, and downloads are handed to another app. Both the
 * title back button and the device back key step back through the page history before leaving.
 */
package com.jalvotra.expenser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvotra.expenser.frame.Config;
import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.utils.NetWrapper;

public class SoftIntroduceActivity extends BaseActivity {

    private WebView mWebView;
    private View mBtnCancel;
    private TextView mHintView;
    /**
     * The query ends with mc=, and initViews appends the market code from Config.
     */
    private String URL = Frame.SITE_URL+"/wap/softRecommend.jsp?"+ 
    		"platform=2&mc=";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.soft_introduce);

        // Checked before any views are set up, so initViews never runs without a network.
        if (!NetWrapper.isNetworkAvailable()) {
            Toast.makeText(this, R.string.no_net, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            initViews();
        }
    }

    private void initViews() {
        setContentView(R.layout.soft_introduce);
        mBtnCancel = findViewById(R.id.btnBack);
        mBtnCancel.setOnClickListener(mClickListener);
        findViewById(R.id.btnOK).setVisibility(View.INVISIBLE);
        
       ((TextView)findViewById(R.id.title)).setText(R.string.home_menu_Soft_introduce);
       mWebView = (WebView)findViewById(R.id.webView);
       mWebView.setWebViewClient(new MyWebViewClient() );
       
       mWebView.getSettings().setJavaScriptEnabled(true);
       mWebView.loadUrl(URL+Config.getInstance().getMarketCode());
       
       // Downloads are handed over to whatever app can view the URL
       mWebView.setDownloadListener(new DownloadListener() {

           public void onDownloadStart(String url, String userAgent,
                        String contentDisposition, String mimetype,
                        long contentLength) {
            	// If no app can handle the link, the ActivityNotFoundException is caught and only
            	// a warning naming the MIME type is logged.
            	Uri uri = Uri.parse(url);
            	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            	try {
            	    startActivity(intent);
            	} catch (ActivityNotFoundException ex) {
            	    Log.w("YourLogTag", "Couldn't find activity to view mimetype: "+mimetype);
            	}                  
           }
       });
        mHintView = (TextView)findViewById(R.id.hint);
    }
    
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // The title back button moves back in the page history first; only when there is no
            // history does it close the screen, clear the cache and history, and drop the WebView
            // reference.
            if (v.equals(mBtnCancel) && mWebView.canGoBack()) {
            	mWebView.goBack();
            }else if (v.equals(mBtnCancel)) {
                finish();
                mWebView.clearCache(true);
                mWebView.clearHistory();
                mWebView = null;
            }
        }
    };
    
    @Override
    public boolean onKeyDown(int nKeyCode, KeyEvent event) {
    	// The device back key follows the same history rule, and once mWebView has been set to
    	// null the key falls through to the default behaviour.
    	if ((nKeyCode == KeyEvent.KEYCODE_BACK) && mWebView != null && mWebView.canGoBack()) {
    		mWebView.goBack(); 
    		return true;
    	} 
        return super.onKeyDown(nKeyCode, event);
    }
    
    class MyWebViewClient extends WebViewClient { 

        @Override 
        public boolean shouldOverrideUrlLoading(WebView view, String url) { 
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override 
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// onPageStarted and onPageFinished show and hide the hint around every page load,
        	// including pages reached through links.
        	showProgressInUI(View.VISIBLE);
            super.onPageStarted(view, url, favicon); 
        } 

        @Override 
        public void onPageFinished(WebView view, String url) { 
        	showProgressInUI(View.GONE);
        } 
    };
    
    /**
     * Posts the visibility change through runOnUiThread, so it is applied on the UI thread
     * whichever thread calls it.
     */
    private void showProgressInUI(final int nShowFlag) {
        runOnUiThread(new Runnable() {
            public void run() {
                mHintView.setVisibility(nShowFlag);
            }
        });
    }

}
