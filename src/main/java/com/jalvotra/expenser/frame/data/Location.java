/*
 * Represents a row of the location table, filled from JSON and written to the local database by
 * save. saveAllFromJSONArray parses and saves each element in turn. save asks isItemExist whether
 * the id is already stored, to choose between UPDATE and INSERT. Values are formatted straight
 * into the SQL text, with the name passed through safeSQLString.
 */
package com.jalvotra.expenser.frame.data;

import android.database.Cursor;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.utils.ErrorHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class Location extends ExpenserData {
    private String mName = "";
    private int mCode;
    private int mGrade;
    private long mParentId;
    private long mLastModify;

    private static final String JSON_K_GRADE = "grade";
    private static final String JSON_K_CODE = "code";
    private static final String JSON_K_LASTMODIFY = "lastModTime";
    private static final String JSON_K_PARENT_ID = "parentId";
    private static final String JSON_K_NAME = "name";

    public Location() {
        super();
    }

    public Location(JSONObject jsonObject) {
        initFromJSON(jsonObject);
    }

    public void initFromJSON(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        mId = jsonObject.optLong(JSON_K_ID);
        setName(jsonObject.optString(JSON_K_NAME));
        mGrade = jsonObject.optInt(JSON_K_GRADE);
        mCode = jsonObject.optInt(JSON_K_CODE);
        mParentId = jsonObject.optLong(JSON_K_PARENT_ID);
        mLastModify = jsonObject.optLong(JSON_K_LASTMODIFY);
    }

    /**
     * A null name is ignored, so mName keeps its previous value and never becomes null.
     */
    public void setName(String name) {
        if (name != null) {
            mName = name;
        }
    }

    public String getName() {
        return mName;
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public int getGrade() {
        return mGrade;
    }

    public void setGrade(int grade) {
        mGrade = grade;
    }

    public long getParentId() {
        return mParentId;
    }

    public void setParentId(long parentId) {
        this.mParentId = parentId;
    }

    /**
     * Each element is saved on its own: a failure is logged and the loop moves on, so a bad
     * element at index 2 does not stop index 3 onward. A null array does nothing.
     */
    public static void saveAllFromJSONArray(JSONArray array) {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    Location location = new Location(array.getJSONObject(i));
                    location.save();
                } catch (Exception e) {
                    ErrorHandler.printLog("Location", "Save from JSON array failed!", e);
                }
            }
        }
    }

    /**
     * Counts rows with this id, and any count above zero means the row exists; the finally block
     * closes the cursor before the result reaches the caller.
     */
    private boolean isItemExist() {
        Cursor c = null;

        try {
            String strSQL = String.format("select count(*) from location where id = %d", getId());
            c = Frame.getInstance().getDB().rawQuery(strSQL, null);

            if (c.moveToFirst() && c.getInt(0) > 0) {
                return true;
            }

            return false;

        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public void save() {
        String sql;
        // Exceptions from the existence check or execSQL are not caught here; saveAllFromJSONArray
        // catches them per element.
        if(this.isItemExist()){
            // %d prints the long and int fields as decimal numbers; the name is the only quoted
            // value.
            sql = String.format("UPDATE location SET name = '%s', code = %d, grade = %d, parentId = %d, lastModTime = %d WHERE id = %d", 
                    safeSQLString(mName), mCode, mGrade, mParentId, mLastModify, getId());
        }else{
        	sql = String.format("INSERT INTO location (id, name, code, grade, parentId, lastModTime) VALUES (%d, '%s', %d, %d, %d, %d)", 
                    getId(), safeSQLString(mName), mCode, mGrade, mParentId, mLastModify);
        }
        Frame.getInstance().getDB().execSQL(sql);
    }

}
