/*
 * Queries a remote location-search API by position and parses its items array into JiepangLocation
 * objects. getLocationAround builds the query string with getSearchUrl, sends it with
 * Helper.httpGet, and converts each item through JiepangLocation.fromJson. Here addUrlParam
 * URL-encodes every value, so callers pass raw text.
 */
package com.jalvotra.expenser.LocationService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JiepangHelper {
    public final static String URL_JIE_API_SEARCH = "http://api.jiepang.com/v1/locations/search";
    /**
     * Sent as the source parameter; getSearchUrl returns null when this is empty.
     */
    public static final String APP_ID = "YOUR_JIEPANG_APP_ID";

    public static ArrayList<WacaiLocation> getLocationAround(double lat, double lon, int size, int page, String query)
            throws Exception {
        ArrayList<WacaiLocation> list = new ArrayList<WacaiLocation>(20);

        // No city is passed, so the search is scoped only by position, page, count and query.
        String param = JiepangHelper.getSearchUrl(lat, lon, page, size, query, null, APP_ID);

        HttpResult hr = Helper.httpGet(URL_JIE_API_SEARCH, param, false);

        // The status code is not checked: any body is parsed, and text that is not JSON throws a
        // JSONException to the caller.
        if (hr != null) {
            JSONObject rs = new JSONObject(hr.mContent);

            if (!rs.isNull("items")) {
                JSONArray nItems = rs.getJSONArray("items");
                if (nItems != null && nItems.length() > 0) {
                    for (int i = 0; i < nItems.length(); i++) {
                        Object one = nItems.get(i);
                        if (one != null) {
                            // Items missing guid, name or dist come back null and are skipped.
                            JiepangLocation location = JiepangLocation.fromJson(new JSONObject(one.toString()));
                            if (location != null) {
                                list.add(location);
                            }
                        }
                    }
                }
            }

        }

        return list;
    }

    /**
     * Builds the string in the fixed order lat, lon, page, count, q, city, source, leaving out a
     * 0,0 position, non-positive page or count, and empty text. Example: lat 30.2, lon 120.1, page
     * 0, count 20 and no query give lat=30.2&lon=120.1&count=20&source=….
     */
    private static String getSearchUrl(double lat, double lon, int page, int count, String query, String city,
                                       String source) {
        String result = null;

        if (source == null || source.equals("")) {
            return result;
        }

        StringBuilder sb = new StringBuilder();
        // add latlon
        if (lat != 0 || lon != 0) {
            addUrlParam(sb, "lat", lat);
            addUrlParam(sb, "lon", lon);
        }

        // add page
        if (page > 0) {
            addUrlParam(sb, "page", page);
        }

        // add count
        if (count > 0) {
            addUrlParam(sb, "count", count);
        }

        // add query
        if (query != null && !query.equals("")) {
            addUrlParam(sb, "q", query);
        }

        // add city
        if (city != null && !city.equals("")) {
            addUrlParam(sb, "city", city);
        }

        // add source
        if (source != null) {
            addUrlParam(sb, "source", source);
        }

        result = sb.toString();
        return result;

    }

    /**
     * The value is appended via toString(), URL encoded as UTF-8. A null key or value is dropped.
     */
    private static void addUrlParam(StringBuilder sb, String key, Object value) {
        if (sb == null || key == null || value == null) {
            return;
        }

        if (sb.length() > 0) {
            sb.append("&");
        }

        try {
            sb.append(key).append("=").append(URLEncoder.encode(value.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            sb.append(key).append("=").append(value);
        }
    }
}
