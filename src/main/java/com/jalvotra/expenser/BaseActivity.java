/*
 * Base activity for the app's screens: it applies a custom theme before the activity is created,
 * opens a Flurry session from onStart to onStop, stops audio playback on stop, and offers one-shot
 * location lookup. A subclass calls enableMyLocation or enableGPSMyLocation, and the first
 * callback to onLocationChanged stores the coordinates in MyApp's static fields, resolves an
 * address through LocationUtil, and passes a non-empty MyApp.s_city to the overridable setCity
 * hook. Updates are removed after that first callback, and the location proxy is released in
 * onDestroy.
 */
package com.jalvotra.expenser;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.widget.Toast;

import com.amap.mapapi.location.LocationManagerProxy;
import com.jalvotra.expenser.util.AudioTool;
import com.jalvotra.expenser.util.LocationUtil;
import com.flurry.android.FlurryAgent;

public class BaseActivity extends Activity implements LocationListener {
	/**
	 * Read in onCreate before super.onCreate runs, so the theme is in place before any view is
	 * inflated.
	 */
	protected boolean mIsCustomTheme = true;
	private LocationManagerProxy locationManager = null;
	public static final String FLURRY_APP_KEY = "YOUR_FLURRY_APP_KEY";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (mIsCustomTheme) {
			setTheme(R.style.base_acitivty_theme);
		}
		super.onCreate(savedInstanceState);
		locationManager = LocationManagerProxy.getInstance(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, FLURRY_APP_KEY);
	}

	// 激活定位，这里选择用 lbs 网络定位
	// 500 是触发间隔时间
	// 100 是触发间距距离
	public boolean enableMyLocation() {
		// The method returns true in both branches; when the provider is disabled it only shows a
		// long toast asking the user to turn location on.
		boolean bret = true;
		if (locationManager.isProviderEnabled("lbs")) {
			locationManager.requestLocationUpdates("lbs", 500, 100, this);
		} else {
			Toast.makeText(this, "请在 设置-位置 中开启获得GPS信息，你的位置更准确！", Toast.LENGTH_LONG).show();
		}
		return bret;
	}

	// 激活gps定位
	public boolean enableGPSMyLocation() {
		boolean bret = true;
		if (locationManager.isProviderEnabled("gps")) {
			locationManager.requestLocationUpdates("gps", 500, 100, this);
		} else {
			Toast.makeText(this, "请在 设置-位置 选择 使用GPS卫星，你的位置更准确！", Toast.LENGTH_LONG).show();
		}
		return bret;
	}

	// 不用的时候要停掉定位
	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// A null location is skipped, but updates are still removed below, so only the first
		// callback is handled per enable call.
		if (location != null) {
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			MyApp.s_lat = geoLat;
			MyApp.s_lon = geoLng;
			getAddress(geoLat, geoLng);
		}
		disableMyLocation();
	}

	public void getAddress(double mlat, double mLon) {
		// If initGoogleLocation returns false, intGeoAddr is used instead. Both read MyApp.s_lat
		// and s_lon, which onLocationChanged has just set to the same values as the arguments.
		if(!LocationUtil.initGoogleLocation(MyApp.s_lat,MyApp.s_lon,true)) {
			LocationUtil.intGeoAddr(MyApp.s_lat, MyApp.s_lon,true);
		}
		// setCity runs only when a non-null, non-empty city name is available.
		if (MyApp.s_city != null && !MyApp.s_city.equals("")) {
			setCity(MyApp.s_city);
		}
	}

	// 页面得把此函数重新下就可以了
	public void setCity(String cityname) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/** Called when the activity is in screen */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/** Called when the activity is pause */
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AudioTool.getInstance().stopPlay();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		// removeUpdates comes before destory so no callback arrives after the proxy is gone. The
		// field is then nulled so later calls cannot reach the released proxy.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.destory();
		}
		locationManager = null;
		super.onDestroy();
	}

}
