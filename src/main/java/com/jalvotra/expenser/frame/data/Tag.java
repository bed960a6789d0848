/*
 * Maps a tag record between server JSON, a local database table and Android parcels. initFromJSON
 * fills the fields from JSON, and saveAllFromJSONArray turns each array element into a Tag and
 * stores it with save, which calls isItemExist first to choose between UPDATE and INSERT on the
 * same id. generateJSON sends back the numeric id when one is set, otherwise the name.
 * writeToParcel and the private Parcel constructor must keep the same field order so CREATOR can
 * rebuild the object.
 */
package com.jalvotra.expenser.frame.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.utils.ErrorHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tag extends ExpenserData implements Parcelable {

    private static final String JSON_K_NAME = "tag";
    private static final String JSON_K_STORES = "stores";

    private static final String JSON_K_ISDEFAULT = "isDefault";
    private static final String JSON_K_ISBLACK = "isBlack";
    private static final String JSON_K_ISDELETED = "isDeleted";
    private static final String JSON_K_ISRECOMMENDED = "isRecommended";
    private static final String JSON_K_LASTMODIFY = "lastModTime";
    private static final String JSON_K_ORDERNO = "orderNo";

    /**
     * Starts as "" and setName ignores null, so the length check in generateJSON never meets a
     * null name.
     */
    private String mName = "";
    /**
     * Holds the same "id" value as the numeric id, but as text; it stays null for a Tag built with
     * the no-argument constructor.
     */
    private String mTagID;
    private String mStores = "";
    private boolean mIsDefault;
    private boolean mIsBlack;
    private boolean mIsDelete;

    private boolean mIsRecommended;
    private long mLastModify;
    private int mOrderNo;

    public Tag() {
    }

    public Tag(JSONObject jsonObject) {
        initFromJSON(jsonObject);
    }

    /**
     * Missing keys fall back to the opt defaults: "" for text, false for flags and 0 for numbers,
     * while a null object leaves every field untouched. The id is read twice, so {"id": 12} gives
     * getId() 12 and getTagID() "12".
     */
    public void initFromJSON(JSONObject jsonObject) {
        if (jsonObject != null) {
            setId(jsonObject.optLong("id"));
            setName(jsonObject.optString(JSON_K_NAME));
            mStores = jsonObject.optString(JSON_K_STORES);
            mTagID = jsonObject.optString("id");
            mIsDefault = jsonObject.optBoolean(JSON_K_ISDEFAULT);
            mIsBlack = jsonObject.optBoolean(JSON_K_ISBLACK);
            mIsDelete = jsonObject.optBoolean(JSON_K_ISDELETED);
            mIsRecommended = jsonObject.optBoolean(JSON_K_ISRECOMMENDED);
            mLastModify = jsonObject.optLong(JSON_K_LASTMODIFY);
            mOrderNo = jsonObject.optInt(JSON_K_ORDERNO);
        }
    }

    /**
     * A positive id alone is sent; otherwise the name is sent. With id 0 and name "" the thrown
     * JSONException is caught and printed, so the caller gets an empty object rather than an
     * error.
     */
    public JSONObject generateJSON() {
        JSONObject ret = new JSONObject();
        try {
            if (getId() > 0) {
                ret.put("id", getId());
            } else {
                if (mName.length() > 0) {
                    ret.put(JSON_K_NAME, mName);
                } else {
                    throw new JSONException("Illegal tag without id and name!");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public void setName(String name) {
        if (name != null) {
            this.mName = name;
        }
    }

    public String getName() {
        return mName;
    }

    public String getTagID() {
        return mTagID;
    }

    public boolean isDefault() {
        return mIsDefault;
    }

    public void setDefault(boolean aDefault) {
        mIsDefault = aDefault;
    }

    public String getmStores() {
        return mStores;
    }

    public void setmStores(String mStores) {
        this.mStores = mStores;
    }

    public boolean isBlack() {
        return mIsBlack;
    }

    public void setBlack(boolean black) {
        mIsBlack = black;
    }

    @Override
    public boolean isDelete() {
        return mIsDelete;
    }

    @Override
    public void setDelete(boolean isDelete) {
        mIsDelete = isDelete;
    }

    /**
     * Each element is parsed and saved on its own; a failure is logged and the loop goes on to the
     * next element, leaving earlier saves in place. A null array does nothing.
     */
    public static void saveAllFromJSONArray(JSONArray array) {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    Tag item = new Tag(array.getJSONObject(i));
                    item.save();
                } catch (Exception e) {
                    ErrorHandler.printLog("Tag", "Save from JSON array failed!", e);
                }
            }
        }
    }

    private static final String DB_TABLE_NAME = "tag";

    private static final String DB_K_ID = "id";
    /**
     * The name column is called "tag", the same as the table.
     */
    private static final String DB_K_NAME = "tag";
    private static final String DB_K_ISDEFAULT = "isDefault";
    private static final String DB_K_ISBLACK = "isBlack";
    private static final String DB_K_ISDELETED = "isDeleted";
    private static final String DB_K_ISRECOMMENDED = "isRecommended";
    private static final String DB_K_LASTMODIFY = "lastModTime";
    private static final String DB_K_ORDERNO = "orderNo";

    /**
     * Counts rows with this tag's id and returns true only for a count above zero; an empty cursor
     * gives false. The cursor is closed in finally even when the query throws.
     */
    private boolean isItemExist() {
        Cursor cursor = null;
        try {
            String strSQL = String.format("select count(*) from " + DB_TABLE_NAME
                            + " where " + DB_K_ID + " = %d",
                    this.getId());

            cursor = Frame.getInstance().getDB().rawQuery(strSQL, null);
            return cursor.moveToFirst() && (cursor.getInt(0) > 0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Upserts by id: an existing row is overwritten, otherwise a row is inserted with the explicit
     * id. Flags are written as 1 or 0. For id 7 already present this yields UPDATE tag SET ...
     * WHERE id = 7; with id 0 both the check and the insert use 0.
     */
    @Override
    public void save() {
        String strSQL;
        if (isItemExist()) {
            // The name goes through safeSQLString before it is placed between single quotes.
            strSQL = String.format("UPDATE " + DB_TABLE_NAME + " SET "
                            + DB_K_NAME + " = '%s', "
                            + DB_K_ISDEFAULT + " = %d, "
                            + DB_K_ISBLACK + " = %d, "
                            + DB_K_ISDELETED + " = %d, "
                            + DB_K_ISRECOMMENDED + " = %d, "
                            + DB_K_LASTMODIFY + " = %d, "
                            + DB_K_ORDERNO + " = %d "
                            + "WHERE " + DB_K_ID + " = %d",
                    safeSQLString(mName),
                    mIsDefault ? 1 : 0,
                    mIsBlack ? 1 : 0,
                    mIsDelete ? 1 : 0,
                    mIsRecommended ? 1 : 0,
                    mLastModify,
                    mOrderNo,

                    this.getId());
        } else {
            strSQL = String.format("INSERT INTO " + DB_TABLE_NAME +
                            " (" + DB_K_ID
                            + ", " + DB_K_NAME
                            + ", " + DB_K_ISDEFAULT
                            + ", " + DB_K_ISBLACK
                            + ", " + DB_K_ISDELETED
                            + ", " + DB_K_ISRECOMMENDED
                            + ", " + DB_K_LASTMODIFY
                            + ", " + DB_K_ORDERNO
                            + ") VALUES (%d, '%s', %d, %d, %d, %d, %d, %d)",
                    this.getId(),
                    safeSQLString(mName),
                    mIsDefault ? 1 : 0,
                    mIsBlack ? 1 : 0,
                    mIsDelete ? 1 : 0,
                    mIsRecommended ? 1 : 0,
                    mLastModify,
                    mOrderNo);
        }
        Frame.getInstance().getDB().execSQL(strSQL);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order: superclass data, name, tag id, a three-slot flag array (default, black, deleted),
     * then stores; Tag(Parcel) reads in this exact order.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(mName);
        out.writeString(mTagID);
        out.writeBooleanArray(new boolean[]{mIsDefault, mIsBlack, mIsDelete});
        out.writeString(mStores);
    }

    private Tag(Parcel in) {
        super(in);
        mName = in.readString();
        mTagID = in.readString();
        // Sized to 3 because Parcel.readBooleanArray fills a caller-supplied array and throws when
        // its length differs from the written one.
        boolean[] b = new boolean[3];
        in.readBooleanArray(b);
        mIsDefault = b[0];
        mIsBlack = b[1];
        mIsDelete = b[2];
        mStores = in.readString();
    }

    public static final Parcelable.Creator<Tag> CREATOR
            = new Parcelable.Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
}
