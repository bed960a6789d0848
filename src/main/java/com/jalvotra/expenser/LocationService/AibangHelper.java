/*
 * Queries a remote place-search API around a city and an optional position, and turns the JSON
 * reply into a list of locations. getLocationAround URL-encodes the city and query, builds the
 * query string with getSearchUrl, sends it through Helper.httpGet, and parses each entry of
 * bizs.biz with AibangLocation.fromJson. getSearchUrl writes key=value pairs through addUrlParam,
 * which appends values as they are, so any encoding has to happen before the string is built.
 */
package com.jalvotra.expenser.LocationService;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AibangHelper {
    /**
     * Sent as the app_key parameter; getSearchUrl returns null when this is empty.
     */
    public static final String APP_ID = "YOUR_AIBANG_APP_KEY";
    public final static String URL_AIBANG_API_SEARCH = "http://openapi.aibang.com/search";
    /**
     * Page size: it sets the initial list capacity and the from/to window computed in
     * getSearchUrl.
     */
    public final static int SIZE = 10;

    public static ArrayList<WacaiLocation> getLocationAround(String city, double lat, double lon, int page, String query)
            throws Exception {
        ArrayList<WacaiLocation> list = new ArrayList<WacaiLocation>(SIZE);

        // Encoded here because addUrlParam appends values unencoded; a null city or query stays
        // null, and getSearchUrl then rejects a missing city.
        if (city != null) {
            city = URLEncoder.encode(city, "UTF-8");
        }
        if (query != null) {
            query = URLEncoder.encode(query, "UTF-8");
        }

        String param = AibangHelper.getSearchUrl(city, lat, lon, page, query, APP_ID);

        HttpResult hr = Helper.httpGet(URL_AIBANG_API_SEARCH, param, false);

        // A null result or any status other than 200 leaves the list empty, but a body that is not
        // valid JSON throws a JSONException to the caller.
        if (hr != null && hr.mResultCode == 200) {
            JSONObject rs = new JSONObject(hr.mContent);

            if (!rs.isNull("bizs")) {
                JSONArray nItems = rs.getJSONObject("bizs").getJSONArray("biz");
                if (nItems != null && nItems.length() > 0) {
                    for (int i = 0; i < nItems.length(); i++) {
                        Object one = nItems.get(i);
                        if (one != null) {
                            // Each entry is re-parsed from its text; fromJson returns null for
                            // entries without id or name, and those entries are skipped.
                            AibangLocation location = AibangLocation.fromJson(new JSONObject(one.toString()));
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
     * Returns null when the key or the city is empty, otherwise a query string with unencoded
     * values. Example for city c, lat 0, lon 0, page 1 and no query:
     * app_key=…&city=c&cate=…&as=2000&from=11&to=20&rc=2&alt=json.
     */
    private static String getSearchUrl(String city, double lat, double lon, int page, String query,
                                       String apiKey) {
        String result = null;

        if (apiKey == null || apiKey.equals("") || city == null || city.equals("")) {
            return result;
        }

        StringBuilder sb = new StringBuilder();
        // add app key
        if (apiKey != null) {
            addUrlParam(sb, "app_key", apiKey);
        }

        // add city or lat&lng
        if (city != null && !city.equals("")) {
            addUrlParam(sb, "city", city);
        }

        // A position of exactly 0,0 counts as absent, so only the city scopes the search.
        if (lat != 0 || lon != 0) {
            addUrlParam(sb, "lat", lat);
            addUrlParam(sb, "lng", lon);
        }

        // add query or cate
        if (query != null && !query.equals("")) {
            addUrlParam(sb, "q", query);
        } else {
            addUrlParam(sb, "cate", "美食;休闲娱乐;购物;旅游景点;宾馆酒店;丽人;运动健身");
            // 设置在2000米内吧
            addUrlParam(sb, "as", "2000");
        }

        // add pages
        if (page > 0) {
            // Page is zero-based: with SIZE 10, page 1 asks for from=11 and to=20, while page 0
            // adds no window at all.
            addUrlParam(sb, "from", (page * SIZE + 1));
            addUrlParam(sb, "to", (page + 1) * SIZE);
        }

        addUrlParam(sb, "rc", 2);

        // response format
        addUrlParam(sb, "alt", "json");

        result = sb.toString();

        return result;

    }

    /**
     * Drops the pair when any argument is null, and puts '&' before every pair except the first.
     */
    private static void addUrlParam(StringBuilder sb, String key, Object value) {
        if (sb == null || key == null || value == null) {
            return;
        }

        if (sb.length() > 0) {
            sb.append("&");
        }

        sb.append(key).append("=").append(value);
    }
}
