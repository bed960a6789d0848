/*
 * Serves location data through a content provider: query reads optional parameters from a JSON
 * object passed as the selection string, then matches the URI. The "locations" path asks
 * AibangHelper for places around the given city and coordinates. The "location" path blocks the
 * calling thread until the device reports a position or a timeout ends. Waiting works through a
 * WaitThread that counts down seconds; the LocationListener fills a shared WacaiLocation and calls
 * finish on that thread, and the caller joins it before removing the listener. Insert, update,
 * delete and getType do nothing.
 */
package com.jalvotra.expenser;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.jalvotra.expenser.LocationService.AibangHelper;
import com.jalvotra.expenser.LocationService.Helper;
import com.jalvotra.expenser.LocationService.HttpResult;
import com.jalvotra.expenser.LocationService.LocationCursor;
import com.jalvotra.expenser.LocationService.WacaiLocation;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationProvider extends ContentProvider {
	public static final String LOG_TAG = "LocationProvider";

	@Override
	public boolean onCreate() {
		Log.i(LOG_TAG, "onCreate()");
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Defaults used when selection is absent or not a braced JSON object: page 1, a 60-second
		// timeout, coordinates 0.0 and no query or city.
		int nPage = 1;
		int nResponseTimeOut = 60;
		double nLat = 0.0;
		double nLon = 0.0;
		String nQuery = null;
		String nCity = null;
		if(selection != null && selection.startsWith("{") && selection.endsWith("}")){
			// A parse failure is only printed; keys read before the failing one keep their parsed
			// values and the rest stay at their defaults.
			try{
				JSONObject obj = new JSONObject(selection);
				if(!obj.isNull("page")){
					nPage = obj.getInt("page");
				}
				if(!obj.isNull("query")){
					nQuery = obj.getString("query");
				}
				if(!obj.isNull("responsetimeout")){
					nResponseTimeOut = obj.getInt("responsetimeout");
					// A timeout below one second makes the query return no cursor at all.
					if(nResponseTimeOut < 1)
						return null;
				}
				// Coordinates are taken only as a pair; if just one of lat and lon is given, both
				// stay 0.0.
				if(!obj.isNull("lat") && !obj.isNull("lon")){
					nLat = obj.getDouble("lat");
					nLon = obj.getDouble("lon");
				}
				if(!obj.isNull("city")){
					nCity = obj.getString("city");
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		// Code 1 matches authority com.jalvotra.locationProvider with path "locations", code 2
		// matches path "location"; any other URI gives -1 and reaches the default branch.
		UriMatcher sMatcher = new UriMatcher(-1);
		sMatcher.addURI("com.jalvotra.locationProvider", "locations", 1);
		sMatcher.addURI("com.jalvotra.locationProvider", "location", 2);
		switch (sMatcher.match(uri)) {
			case 1:
				try {
					// On an exception the case breaks out and the method returns null rather than
					// an empty cursor.
					ArrayList<WacaiLocation> mDatas = AibangHelper.getLocationAround(nCity, nLat, nLon, nPage, nQuery);
					return new LocationCursor(mDatas);
				} catch (Exception e) {
					e.printStackTrace();
				}
			break;
			case 2: {
				ArrayList<WacaiLocation> mDatas = new ArrayList<WacaiLocation>();
				WacaiLocation location = getWacaiLocation(nResponseTimeOut);
				// A returned location with mIsUseful false means no fix came before the timeout,
				// so the cursor is empty but not null.
				if (location != null && location.mIsUseful) {
					mDatas.add(location);
				}
				return new LocationCursor(mDatas);
			}
			default:
			return null;
		}
		return null;
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	//wait thread
	class WaitThread extends Thread {
		public WaitThread(int second){
			mWaitSecond = second;
		}
		
		/**
		 * Counts down once per outer pass; each pass sleeps up to ten times 100 ms and checks
		 * mFinished between sleeps, so finish ends the wait within about 100 ms. Example: a value
		 * of 3 gives at most three passes, about three seconds.
		 */
		private int mWaitSecond = 0;
		/**
		 * Volatile because finish is called from the listener's thread while run reads the flag on
		 * this thread.
		 */
		private volatile boolean mFinished = false;
		public void finish() {
			mFinished = true;
		}

		@Override
		public void run() {
			Log.i(LOG_TAG, "reponse time out second:"+mWaitSecond);
			while (!mFinished) {
				if (mWaitSecond-- <= 0)
					break;
				int count = 10;
				while (!mFinished && (count-- > 0)) {
					try {
						// An interrupted sleep is ignored and the countdown simply continues.
						sleep(100);
					} catch (Exception e) {
					}
				}
			}
		}
	}

	private WacaiLocation getWacaiLocation(int responseTimeOut){
		if (Looper.myLooper() == null)
			Looper.prepare();
		// The wait starts before any provider is requested, so the timeout counts from here, and
		// the first fix cuts it short through finish.
		final WaitThread thread = new WaitThread(responseTimeOut);
		thread.start();
		// Final so the anonymous listener can write into it; it is returned even when no fix
		// arrived, with mIsUseful still false.
		final WacaiLocation fixedLocation = new WacaiLocation();
		LocationListener listener = new LocationListener() {
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				Log.i(LOG_TAG, "onStatusChanged():" + provider);
			}
			@Override
			public void onProviderEnabled(String provider) {
				Log.i(LOG_TAG, "onProviderEnabled()");
			}
			@Override
			public void onProviderDisabled(String provider) {
				Log.i(LOG_TAG, "onProviderDisabled()");
			}
			@Override
			public void onLocationChanged(Location location) {
				Log.i(LOG_TAG, "onLocationChanged()");
				// Any non-null fix from either provider is accepted; a later fix arriving before
				// removeUpdates overwrites the earlier one.
				if (location != null) {
					fixedLocation.mLat = location.getLatitude();
					fixedLocation.mLon = location.getLongitude();
					fixedLocation.mIsUseful = true;
					thread.finish();
				}
			}
		};
		LocationManager lm = (LocationManager) getContext().getSystemService(
				Context.LOCATION_SERVICE);
		// Without a location service the method returns null, which query treats the same as no
		// fix.
		if (lm == null)
			return null;
		// GPS and network are both requested with the same listener, so whichever reports first
		// ends the wait.
		getLocationByGivenProvider(thread, lm, "gps", listener);
		getLocationByGivenProvider(thread, lm, "network", listener);

		try {
			Log.i(LOG_TAG, "WaitThread waiting...");
			// Blocks until the timeout or a fix; an interrupt ends the wait early and the listener
			// is still removed.
			thread.join();
		} catch (InterruptedException e) {
		}
		// Removing updates after the join stops further callbacks from writing into fixedLocation
		// once it has been returned.
		lm.removeUpdates(listener);
		Log.i(LOG_TAG, "WaitThread finish");
		
		return fixedLocation;
	}
	
	private Location getLocationByGivenProvider(Thread waitThread, LocationManager lm, String provider, LocationListener listener) {
		try {
			// Disabled providers are skipped, and any exception is swallowed, with null returned.
			if (lm.isProviderEnabled(provider)){
				Log.i(LOG_TAG, "try " + provider);
				// Requests updates at a 10 ms minimum interval and 0.01 m minimum distance,
				// delivered on the application's main looper; the value returned is the provider's
				// cached last fix, possibly null.
				lm.requestLocationUpdates(provider, 10, 0.01f, listener,
						getContext().getMainLooper());
				return lm.getLastKnownLocation(provider);
			}
		}
		catch (Exception e) {}
		return null;
	}
	
	/**
	 * Looks up a position from the current GSM cell: it builds a JSON request with cell id, area
	 * code, country and network codes, posts it, and fills location from the reply. Returns true
	 * only when this call set the coordinates. It returns false for no cell, an earlier fix, a
	 * non-OK status or any exception.
	 */
	private boolean getLocationByBaseStation(WacaiLocation location) {
		try{
			TelephonyManager mTManager = (TelephonyManager)getContext().getSystemService(Context. TELEPHONY_SERVICE);
			GsmCellLocation gcl = (GsmCellLocation) mTManager.getCellLocation();
			if(gcl == null)
				return false;
			//基站id号
			int cid             = gcl.getCid();
			int lac             = gcl.getLac();
			//获取网络代号
			int    mcc              =Integer.valueOf(mTManager.getNetworkOperator().substring(0,3));  
			// The operator string starts with a three-digit country code followed by the network
			// code; for example "46000" gives mcc 460 and mnc 0. A shorter string throws, and the
			// method returns false.
			int    mnc              =Integer.valueOf(mTManager.getNetworkOperator().substring(3,5));
			String getNumber = "";
			getNumber = getNumber  + "cid:"  + cid   + "\n";
			getNumber = getNumber  +  "cid:"  + lac   + "\n";    
			getNumber = getNumber  +  "cid:"  + mcc   + "\n"; 
			getNumber = getNumber   + "cid:"  + mnc   + "\n"; 
			JSONObject jObject	= new JSONObject(); 
	        jObject.put("version", "1.1.0");  
	        jObject.put("host", "maps.google.com");  
	        jObject.put("request_address", true);
	        // Country code 460 selects Chinese address text; every other code selects English.
	        if(mcc == 460)
	        	jObject.put("address_language", "zh_CN");  
	        else
	        	jObject.put("address_language", "en_US");  
	        
	        JSONArray jArray = new JSONArray();  
	        JSONObject jData	= new JSONObject();
	        jData.put("cell_id", cid);
	        jData.put("location_area_code", lac);
	        jData.put("mobile_country_code", mcc);
	        jData.put("mobile_network_code", mnc);
	        jArray.put(jData);
	        	        
	        jObject.put("cell_towers", jArray);
	        
	        // If a fix already exists, no request is sent and false is returned; the check repeats
	        // after the reply in case a fix arrived meanwhile.
	        if(location.mIsUseful)
	        	return false;
	        HttpResult hr = Helper.httpPost("http://www.google.com/loc/json", jObject.toString());
	        Log.i("getLocationByBaseStation", hr.mContent);
	        if(hr.mResultCode == HttpStatus.SC_OK){
	        	JSONObject rs = new JSONObject(hr.mContent);
	        	rs = rs.getJSONObject("location");
	        	if(!location.mIsUseful){
	        		location.mLat = Double.parseDouble(rs.getString("latitude"));
	        		location.mLon = Double.parseDouble(rs.getString("longitude"));
	        		location.mIsUseful = true;
	        		
	        		if(!rs.isNull("address")){
	        			try{
			        		rs = rs.getJSONObject("address");
			        		// The address is city, street and street number joined with no
			        		// separators; a missing key leaves the coordinates set but skips
			        		// mAddress or mCity.
			        		location.mAddress = new StringBuffer().append(rs.getString("city"))
			        				.append(rs.getString("street"))
			        				.append(rs.getString("street_number")).toString();
			        		//get city for query
			        		location.mCity = rs.getString("city");
	        			}catch(Exception e){
	        				e.printStackTrace();
	        			}
	        		}
	        		return true;
	        	}
	        	else
	        		return false;
	        }
		}
	    catch(Exception e){
	    	Log.e("getLocationByBaseStation", e.toString());
	    }
		return false;
    } 

	/**
	 * Parses a reply shaped as {"result":{"error":...},"content":{"point":{"x":...,"y":...}}};
	 * only the code "161" yields a location, with x as latitude and y as longitude. Empty,
	 * non-braced or other-coded input returns null. JSON errors are printed, but a non-numeric
	 * coordinate throws NumberFormatException out of the method.
	 */
	private static WacaiLocation getLocationFromJson(String json){
		WacaiLocation location = null;
		if(json != null && !json.equals("") 
				&& json.startsWith("{") && json.endsWith("}")){
			try {
				JSONObject obj = new JSONObject(json);
				String error = obj.getJSONObject("result").getString("error");
				if("161".equals(error)){
					JSONObject rs = obj.getJSONObject("content");
					if(rs != null){
						rs = rs.getJSONObject("point");
						String latStr = rs.getString("x"), lonStr = rs.getString("y");
						if(latStr != null && lonStr != null){
							location = new WacaiLocation();
							location.mLat = Double.parseDouble(latStr);
							location.mLon = Double.parseDouble(lonStr);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return location;
	}
}
