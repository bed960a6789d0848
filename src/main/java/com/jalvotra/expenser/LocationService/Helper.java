package com.jalvotra.expenser.LocationService;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.jalvotra.expenser.frame.utils.NetWrapper;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper {
    /**
     * Passed to NetWrapper as the timeout for both GET and POST requests.
     */
    public static final int TIMEOUT_CONNECTION = 60000;
    public static final int TIMEOUT_READ = 5000;

    /**
     * With isSign false, the request target is the URL's path followed by '?' and queryString.
     * With isSign true, the full URL is requested and queryString goes in the Authorization
     * header. The body is decoded as UTF-8, and exceptions from URI parsing or the network reach
     * the caller.
     */
    public static HttpResult httpGet(String url, String queryString, boolean isSign) throws Exception {
        URI tempURI = new URI(url);
        String hostUrl = tempURI.getScheme() + "://" + tempURI.getHost();

        HttpResult ret = new HttpResult();

        HttpGet httpGet = null;

        if (isSign) {
            httpGet = new HttpGet(url);
            httpGet.setHeader("Authorization", queryString);
        } else {
            String path = tempURI.getPath();
            httpGet = new HttpGet(path + "?" + queryString);
        }

        HttpResponse httpResp = NetWrapper.setupHttpConnetion(URI.create(hostUrl), httpGet, Helper.TIMEOUT_CONNECTION,
                80);

        ret.mResultCode = httpResp.getStatusLine().getStatusCode();
        ret.mContent = EntityUtils.toString(httpResp.getEntity(), "utf-8");

        return ret;

    }

    /**
     * Unlike httpGet, the request uses the full URL and sends queryString as a UTF-8 string body;
     * the reply is decoded as UTF-8.
     */
    public static HttpResult httpPost(String url, String queryString) throws Exception {
        URI tempURI = new URI(url);
        String hostUrl = tempURI.getScheme() + "://" + tempURI.getHost();

        HttpResult ret = new HttpResult();

        HttpPost httpPost = new HttpPost(url.toString());

        httpPost.setHeader("Charset", "UTF-8");
        httpPost.setHeader("Connection", "Keep-Alive");
        httpPost.setEntity(new StringEntity(queryString, "UTF-8"));

        HttpResponse httpResp = NetWrapper.setupHttpConnetion(URI.create(hostUrl), httpPost,
                Helper.TIMEOUT_CONNECTION, 80);

        ret.mResultCode = httpResp.getStatusLine().getStatusCode();
        ret.mContent = EntityUtils.toString(httpResp.getEntity(), "UTF-8");

        return ret;

    }

    /**
     * Returns an empty WacaiLocation when the provider gives no cursor or no rows, and one with
     * lat and lon from the first row otherwise. It returns null if reading fails, for example when
     * a column is missing. The finally block closes the cursor whichever way the method exits.
     */
    public static WacaiLocation getWacaiLocation(Context context, int timeoutSecond) {
        Cursor cursor = getLocation(context, timeoutSecond);
        try {
            WacaiLocation location = new WacaiLocation();
            if (cursor == null) {
                return location;
            }

            if (cursor.moveToFirst() == false) {
                return location;
            }

            location.mLat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
            location.mLon = cursor.getDouble(cursor.getColumnIndexOrThrow("lon"));

            return location;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
        return null;
    }

    // Example:
    // content://com.jalvotra.locationProvider/location
    // {"responsetimeout":20}
    public static Cursor getLocation(Context context, int timeoutSecond) {
        Uri uri = Uri.parse("content://com.jalvotra.locationProvider/location");
        JSONObject jsobject = new JSONObject();
        Cursor cursor = null;

        try {
            jsobject.put("responsetimeout", timeoutSecond);
        } catch (JSONException e) {
            e.printStackTrace();
            return cursor;
        }
        try {
            cursor = context.getContentResolver().query(uri, null, jsobject.toString(), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    // Example:
    // content://com.jalvotra.locationProvider/locations
    // {"page":0,
    // "size":20,
    // "responsetimeout":20
    // }
    public static Cursor getLocations(Context context, int size, int page, int timeoutSecond) {
        Uri uri = Uri.parse("content://com.jalvotra.locationProvider/locations");

        JSONObject jsobject = new JSONObject();

        try {
            jsobject.put("page", page);
            jsobject.put("size", size);
            jsobject.put("responsetimeout", timeoutSecond);
        } catch (JSONException e) {

        }

        Cursor cursor = context.getContentResolver().query(uri, null, jsobject.toString(), null, null);

        return cursor;
    }

}
