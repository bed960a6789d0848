/*
 * Splash screen that opens HomeActivity once: either when a location callback delivers a city
 * through setCity, or when a 5000 ms timer fires, whichever comes first. isRedirect stops the
 * second trigger from starting HomeActivity again. With no network, a dialog offers the wireless
 * settings and exits the process on either button. Otherwise storage and network are checked and
 * location is enabled.
 */
package com.jalvotra.expenser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Window;
import android.widget.Toast;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.utils.NetWrapper;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends BaseActivity {
    /**
     * What-code of the timer message.
     */
    private static final int SPLASH = 2;
    /**
     * Set in redirectActivity and checked by both the timer path and setCity.
     */
    private boolean isRedirect = false;
    /** 管理activity **/
    private Activity activity;
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SPLASH:
                if (!isRedirect) {
                    redirectActivity();
                }
                break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frame receives this activity as its context before the layout is set.
        Frame.getInstance().setAppContext(this);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);
        activity = this;
        // The timer below is scheduled in both branches, so without a network the redirect still
        // happens after 5 seconds unless a dialog button has already exited the process.
        if (!isNetworkConnected()) {
            buildNewWorkDialog();
        } else {
            checkSDCardAndNet();
            super.enableMyLocation();
        }
        Timer timer = new Timer();
        // The Timer thread runs RedirectTask, which posts SPLASH so that redirectActivity runs
        // through mHandler.
        timer.schedule(new RedirectTask(), 5000);
    }

    @Override
    public void setCity(String cityname) {
        // A city that is not in the open-city list is replaced by the fixed fallback value.
        if (MyApp.getOpenCitys().contains(cityname)) {
            MyApp.s_city = cityname;
        } else {
            MyApp.s_city = "全国";
        }
        // Location updates stop once the first city has been handled.
        super.disableMyLocation();
        if (!isRedirect) {
            redirectActivity();
        }
    }

    public void redirectActivity() {
        isRedirect = true;
        Intent mainIntent = new Intent(WelcomeActivity.this, HomeActivity.class);
        WelcomeActivity.this.startActivity(mainIntent);
        WelcomeActivity.this.finish();
    }

    private class RedirectTask extends TimerTask {
        @Override
        public void run() {
            Message message = new Message();
            message.what = SPLASH;
            mHandler.sendMessage(message);
        }
    }

    /**
     * 检查当前SD卡和网络状态
     */

    private void checkSDCardAndNet() {
        String sdStatus = Environment.getExternalStorageState();
        // Missing storage and a missing network only produce toasts; startup continues either way.
        if (!sdStatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, R.string.Alert_MEDIA_REMOVED, Toast.LENGTH_SHORT).show();

        }
        if (!NetWrapper.isNetworkAvailable()) {
            Toast.makeText(this, R.string.no_net, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 判断是否有网络连接
     */
    public boolean isNetworkConnected() {
        return NetWrapper.isNetworkAvailable();
    }

    /**
     * 建立没有网络连接的提示对话框
     */
    public void buildNewWorkDialog() {
        AlertDialog.Builder mybuilder = new AlertDialog.Builder(this.activity);
        mybuilder.setMessage("没有找到可用的网络，马上去设置！");
        mybuilder.setTitle("提示信息！");
        mybuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 进入无线网络设置界面（设置网络）
                activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                // The process exits right after the settings screen is started.
                System.exit(0);

            }
        });
        mybuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                System.exit(0);

            }
        });
        mybuilder.create().show();
    }
}
