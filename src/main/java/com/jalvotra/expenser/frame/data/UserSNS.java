/*
 * Holds one social-network binding: source system and id, token, token secret, nickname and expiry
 * time. It is built either from JSON by initFromJSON or from a row of the user_sns table by
 * initById. generateJSON sends the source fields and, only when a token is present, the token
 * fields. saveAllFromJSONArray builds one object per array entry, calls save on each, then resets
 * WeiboCenter once.
 */
package com.jalvotra.expenser.frame.data;

import android.database.Cursor;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.utils.ErrorHandler;
import com.jalvotra.expenser.frame.weibo.WeiboCenter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSNS extends ExpenserData {
    /**
     * Table and column names read by initById; the token secret column name is also the JSON key.
     */
    public static final String TABLE_NAME = "user_sns";

    public static final String FIELD_SOURCE_SYSTEM = "sourceSystem";
    public static final String FIELD_TOKEN = "token";
    public static final String FIELD_TOKEN_SECRECT = "tokenSecrect";
    public static final String FIELD_SNSNICK = "snsNick";
    public static final String FIELD_LAST_MOD_TIME = "lastModTime";
    public static final String FIELD_EXPIRE_TIME = "expireTime";

    public UserSNS(){
        super();
    }

    @Override
    public void save() {
    }

    public UserSNS(JSONObject jsonObject){
        initFromJSON(jsonObject);
    }

    /**
     * Missing keys give 0 for the numbers and empty strings for the text fields, since the setters
     * ignore null.
     */
    public void initFromJSON(JSONObject jsonObject) {
        if(jsonObject != null){
            mId = jsonObject.optLong("id");
            mSourceSystem = jsonObject.optInt("sourceSystem");
            mExpireTime = jsonObject.optLong("expireTime");
            setSourceId(jsonObject.optString("sourceId"));
            setToken(jsonObject.optString("token"));
            setTokenSecret(jsonObject.optString("tokenSecrect"));
            setSnsNick(jsonObject.optString("snsNick"));
        }
    }

    /**
     * Returns null when the query gives no cursor, no row, or throws anything; the cursor is
     * closed in the finally block on every path. Only the first row is read, and mSourceId is not
     * loaded, so it stays empty.
     */
    public static UserSNS initById(long id) {
        final String sql = "select * from " + TABLE_NAME +" where id = " + id;
        UserSNS item;

        Cursor c = null;
        try {
            c = Frame.getInstance().getDB().rawQuery(sql, null);
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            item = new UserSNS();
            // The id comes from the argument, not from a column.
            item.setId(id);
            item.mSourceSystem = c.getInt(c.getColumnIndex(FIELD_SOURCE_SYSTEM));
            item.mToken = c.getString(c.getColumnIndex(FIELD_TOKEN));
            item.mTokenSecret = c.getString(c.getColumnIndex(FIELD_TOKEN_SECRECT));
            item.mSnsNick = c.getString(c.getColumnIndex(FIELD_SNSNICK));
            // mLastModTime is set only here; no JSON key or setter fills it.
            item.mLastModTime = c.getLong(c.getColumnIndex(FIELD_LAST_MOD_TIME));
            item.mExpireTime = c.getLong(c.getColumnIndex(FIELD_EXPIRE_TIME));

            return item;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null)
                c.close();
        }
    }

    public void setSourceSystem(int sourceSystem) {
        mSourceSystem = sourceSystem;
    }

    public int getSourceSystem() {
        return mSourceSystem;
    }

    /**
     * The string fields start empty and their setters ignore null.
     */
    private String mSourceId = "";
    public void setSourceId(String sourceId) {
        if (sourceId != null)
            mSourceId = sourceId;
    }
    public String getSourceId(){
        return mSourceId;
    }

    private String mTokenSecret = "";
    public void setTokenSecret(String tokenSecret) {
        if (tokenSecret != null)
            mTokenSecret = tokenSecret;
    }

    public String getTokenSecret(){
        return mTokenSecret;
    }

    private String mToken = "";
    public void setToken(String token){
        if (token != null)
            mToken = token;
    }

    public String getToken(){
        return mToken;
    }

    private String mSnsNick = "";
    public void setSnsNick(String nick) {
        if (nick != null)
            mSnsNick = nick;
    }

    public String getSnsNick(){
        return mSnsNick;
    }

    private long mExpireTime;
    public long getExpireTime() {
        return mExpireTime;
    }

    public void setExpireTime(long time) {
        mExpireTime = time;
    }

    private long mLastModTime;

    public long getLastModTime() {
        return mLastModTime;
    }

    private int mSourceSystem;

    public JSONObject generateJSON() {
        JSONObject ret = new JSONObject();
        try {
            ret.put ("sourceId", mSourceId);
            ret.put ("sourceSystem", mSourceSystem);
            // The token, secret and expiry are sent only when the token is non-empty; sourceId and
            // sourceSystem are always sent.
            if (mToken != null && mToken.length() > 0) {
                ret.put ("token", mToken);
                ret.put ("tokenSecrect", mTokenSecret);
                ret.put ("expireTime", mExpireTime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static void saveAllFromJSONArray(JSONArray array) {
        // A null or empty array does nothing, and WeiboCenter is then not reset.
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); ++i) {
                try {
                    UserSNS s = new UserSNS(array.getJSONObject(i));
                    s.save();
                } catch (Exception e) {
                    ErrorHandler.printLog("UserSNS", "Save from JSON array failed!", e);
                }
            }
            WeiboCenter.getInstance().reset();
        }
    }
}
