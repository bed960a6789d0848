/*
 * Process-wide Application holding static state that other screens read: the init flag, the app
 * context, the last known location and fixed settings. onCreate installs the crash handler, hands
 * the context to Frame and calls Init. Init sets up Frame once, then starts a background thread
 * that runs onLogin when an account id exists and updateLocation otherwise. exit clears the init
 * flag, shuts Frame down and ends the process.
 */
package com.jalvotra.expenser;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.task.TaskFactory;
import com.jalvotra.expenser.frame.utils.ErrorHandler;

import java.util.ArrayList;
import java.util.List;

public class MyApp extends Application {
	private static final String LOG_TAG = "MyApp";
	
	public static final boolean s_bSupportNews = true;

	public static final boolean s_bSupportFriendlyLink = true;
	
	public static final int i_list_recently_comment = 2 ;
	public static final int i_detail_recently_comment = 20 ;
	
	public static boolean s_bLoginSuccessfully = false;
	
	public static Context s_appContext = null;
	
	public static boolean s_bIsInit = false; //is init finished

	/**
	 * Location fields; hasLocation treats zero coordinates or an empty city as no location.
	 */
	static public double s_lat = 0.0;
	static public double s_lon = 0.0;
	static public double d_accuracy = 0.0;
	static public String s_city = "";
	static public String s_addr = "";

	static LocationManager lm = null;

	/**
	 * Builds a new list on every call, so callers may modify it freely.
	 */
	public static List<String> getOpenCitys() {
		List<String> citys = new ArrayList<String>();
		
		citys.add("全国");
		citys.add("杭州市");
		citys.add("北京市");
		citys.add("上海市");
		citys.add("广州市");
		citys.add("深圳市");
		citys.add("成都市");
		citys.add("三亚市");
		citys.add("武汉市");
		citys.add("长沙市");
		citys.add("南京市");
		citys.add("天津市");
		citys.add("兰州市");
		citys.add("西安市");
		citys.add("桂林市");
		citys.add("丽江市");
		citys.add("哈尔滨市");
		citys.add("宁波市");
		citys.add("香港");
		citys.add("台湾");
		
		return citys;
	}
	

	/**
	 * A point lying exactly on latitude 0 or longitude 0 counts as no location.
	 */
	public static boolean hasLocation() {
		return (s_lat != 0.0 && s_lon != 0.0) &&
				(s_city != null && s_city.length() > 0);
	}


	@Override
	public void onCreate() {

		ErrorHandler crashHandler = ErrorHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(getApplicationContext());

		s_appContext = getApplicationContext();
		Frame.getInstance().setAppContext(s_appContext);
		Log.i(LOG_TAG, "Application onCreate!");

		Init(s_appContext);
		super.onCreate();
	}
	
	@Override
	public void onTerminate() {
		Log.i(LOG_TAG, "Application terminated!");
		super.onTerminate();
	}


	public static void updateLocation() {
	}


	public static void onLogin() {
		
		TaskFactory tf = TaskFactory.getInstance();
		tf.createSynchCommonDataTask(null);
		tf.run();
	
		updateLocation();

		// Coordinates are sent as whole microdegrees, truncated toward zero, so 30.2741 becomes
		// 30274100.
		tf.createSetLocationTask((long)(s_lat * 1E6), (long)(s_lon * 1E6), null);
		tf.run();
	}
	
	/**
	 * must call this function first in your main entrance module
	 */
	public static void Init(Context ctx) {
		// Once init succeeds, later calls do nothing until exit resets the flag. After a failed
		// Frame init the flag stays false, so the next call retries, though the background thread
		// is started anyway.
		if (!s_bIsInit) {
			s_appContext = ctx;
			Frame frame = Frame.getInstance();
			if (frame.init(s_appContext)) {
				Log.i(LOG_TAG, "Application inited!");
				s_bIsInit = true;
			} else {
				Log.e(LOG_TAG, "Application init failed!");
			}
			// onLogin runs its two tasks on a new thread, not on the caller's thread.
			if (frame.getAccountId() > 0) {
				new Thread() {
					@Override
					public void run() {
						onLogin();
					}
				}.start();
			} else {
				new Thread() {
					@Override
					public void run() {
						updateLocation();
					}
				}.start();
			}
		}
	}
	
	/**
	 * The flag is cleared before System.exit(0), which ends the whole process.
	 */
	public static void exit() {
		
		Log.i(LOG_TAG, "Application exited!");
		s_bIsInit = false;
		Frame.exit();
		System.exit(0);
	}
	
	public static boolean isInit() {
		return s_bIsInit;
	}

}
