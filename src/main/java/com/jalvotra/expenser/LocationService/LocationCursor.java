/*
 * Presents an in-memory list of WacaiLocation objects as a read-only Android cursor with thirteen
 * fixed columns. The row index in mPosition drives every getter: getObject maps a column index to
 * a field of the current location, and the typed getters convert that value. fillWindow copies
 * rows into a CursorWindow for cross-process use by moving that same position, so afterwards the
 * cursor rests on the last row it visited. Observers, notifications, extras, deactivate and close
 * do nothing.
 */
package com.jalvotra.expenser.LocationService;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class LocationCursor implements Cursor, CrossProcessCursor {
    /**
     * The order must match the switch in getObject; index 12, _id, yields the row position rather
     * than a field.
     */
    private final String[] COLUMN_NAMES = { "source", "uuid", "name", "lat", "lon", "address", "distance", "city",
            "cate", "cost", "phone", "rate", "_id" };

    /**
     * -1 means before the first row, and mDatas.size() means after the last.
     */
    private int mPosition = -1;
    private ArrayList<WacaiLocation> mDatas;

    /**
     * A null list becomes an empty one; otherwise the list is kept by reference, so later changes
     * to it show through the cursor.
     */
    public LocationCursor(ArrayList<WacaiLocation> datas) {
        if (datas == null) {
            mDatas = new ArrayList<WacaiLocation>(0);
        } else {
            mDatas = datas;
        }

    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean move(int offset) {
        // Relative move: from row 2, move(-5) targets -3, fails, and leaves the cursor before the
        // first row.
        return moveToPosition(offset + mPosition);
    }

    /**
     * An out-of-range target returns false and moves before the first or after the last row. So
     * stepping past the last row makes isAfterLast() true.
     */
    @Override
    public boolean moveToPosition(int position) {
        boolean result = true;
        if (position >= 0 && position < mDatas.size()) {
            mPosition = position;
        } else {
            result = false;
            mPosition = (position < 0) ? -1 : mDatas.size();
        }
        return result;
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        // On an empty list this targets -1, returns false and leaves the cursor before the first
        // row.
        return moveToPosition(mDatas.size() - 1);
    }

    @Override
    public boolean moveToNext() {
        return move(1);
    }

    @Override
    public boolean moveToPrevious() {
        return move(-1);
    }

    @Override
    public boolean isFirst() {
        return mPosition == 0;
    }

    @Override
    public boolean isLast() {
        // For an empty list this is true while the cursor is before the first row, since -1 equals
        // size - 1.
        return mPosition == mDatas.size() - 1;
    }

    @Override
    public boolean isBeforeFirst() {
        return mPosition < 0;
    }

    @Override
    public boolean isAfterLast() {
        return mPosition >= mDatas.size();
    }

    @Override
    public int getColumnIndex(String columnName) {
        // Delegates, so an unknown name throws IllegalArgumentException instead of returning -1.
        return getColumnIndexOrThrow(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        if (columnName == null || columnName.equals("")) {
            throw new IllegalArgumentException("illegal argument");
        }
        int nSize = COLUMN_NAMES.length;
        for (int i = 0; i < nSize; i++) {
            if (COLUMN_NAMES[i].equals(columnName)) {
                return i;
            }
        }

        throw new IllegalArgumentException("illegal argument");
    }

    @Override
    public String getColumnName(int columnIndex) {
        // An out-of-range index returns null rather than throwing.
        if (columnIndex < 0 || columnIndex >= COLUMN_NAMES.length) {
            return null;
        }
        return COLUMN_NAMES[columnIndex];
    }

    @Override
    public String[] getColumnNames() {
        // Returns the internal array itself, not a copy.
        return COLUMN_NAMES;
    }

    @Override
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    /**
     * Returns null when the cursor is outside the rows, when the list entry is null, or for an
     * unknown index; otherwise it returns the field for the column, boxed.
     */
    private Object getObject(int columnIndex) {
        Object result = null;

        if (isBeforeFirst() || isAfterLast()) {
            return result;
        }

        WacaiLocation data = mDatas.get(mPosition);
        if (data == null) {
            return result;
        }

        switch (columnIndex) {
            case 0:
                result = data.mSourceType;
                break;
            case 1:
                result = data.mSourceId;
                break;
            case 2:
                result = data.mName;
                break;
            case 3:
                result = data.mLat;
                break;
            case 4:
                result = data.mLon;
                break;
            case 5:
                result = data.mAddress;
                break;
            case 6:
                result = data.mDistance;
                break;
            case 7:
                result = data.mCity;
                break;
            case 8:
                result = data.mCate;
                break;
            case 9:
                result = data.mCost;
                break;
            case 10:
                result = data.mPhone;
                break;
            case 11:
                result = data.mRate;
                break;
            case 12:
                result = mPosition;
                break;
        }

        return result;
    }

    @Override
    public byte[] getBlob(int columnIndex) {
        return null;
    }

    @Override
    public String getString(int columnIndex) {
        Object o = getObject(columnIndex);
        // A null value becomes an empty string rather than null.
        return (o != null) ? o.toString() : "";
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        buffer.data = getString(columnIndex).toCharArray();
        buffer.sizeCopied = buffer.data.length;
    }

    /**
     * The numeric getters parse the value's text. A null value throws NullPointerException, and
     * non-numeric text such as a name throws NumberFormatException; getInt(12) gives the row
     * index.
     */
    @Override
    public short getShort(int columnIndex) {
        return Short.valueOf(getObject(columnIndex).toString());
    }

    @Override
    public int getInt(int columnIndex) {
        return Integer.valueOf(getObject(columnIndex).toString());
    }

    @Override
    public long getLong(int columnIndex) {
        return Long.valueOf(getObject(columnIndex).toString());
    }

    @Override
    public float getFloat(int columnIndex) {
        return Float.valueOf(getObject(columnIndex).toString());
    }

    @Override
    public double getDouble(int columnIndex) {
        double result = 0;
        Object o = getObject(columnIndex);
        // Only a value held as a Double is returned; every other column, including the distance
        // text, reads as 0.
        if (o != null && o instanceof Double) {
            result = (Double) o;
        }
        return result;
    }

    @Override
    public boolean isNull(int columnIndex) {
        return getObject(columnIndex) == null;
    }

    @Override
    public void deactivate() {

    }

    @Override
    public boolean requery() {
        // Moves back to before the first row and returns false; the data is not reloaded.
        mPosition = -1;
        return false;
    }

    @Override
    public void close() {

    }

    @Override
    public boolean isClosed() {
        // close keeps no state, so the cursor always reports itself open.
        return false;
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {

    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {

    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {

    }

    @Override
    public Uri getNotificationUri() {
        return null;
    }

    @Override
    public void setExtras(Bundle extras) {

    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    @Override
    public Bundle getExtras() {
        return null;
    }

    @Override
    public Bundle respond(Bundle extras) {
        return null;
    }

    @Override
    public int getType(int columnIndex) {
        // Returns 0, Cursor.FIELD_TYPE_NULL, for every column whatever its content.
        return 0;
    }

    @Override
    public CursorWindow getWindow() {
        return null;
    }

    /**
     * Copies the rows from position to the end as strings, using absolute positions as row numbers
     * after setStartPosition. A position below 0 or past the count returns without touching the
     * window. Copying stops when allocRow fails; when a put fails, that row is freed and copying
     * continues with the next row. IllegalStateException is swallowed, and the reference from
     * acquireReference is released in finally.
     */
    @Override
    public void fillWindow(int position, CursorWindow window) {

        int nCount = getCount();
        if (position < 0 || position > nCount) {
            return;
        }

        try {
            window.clear();
            window.acquireReference();
            window.setStartPosition(position);

            int columnNum = getColumnCount();
            window.setNumColumns(columnNum);

            for (int i = position; i < nCount; i++) {
                if (!moveToPosition(i)) {
                    break;
                }
                if (!window.allocRow()) {
                    break;
                }
                for (int j = 0; j < columnNum; j++) {
                    final String field = getString(j);
                    if (field != null) {
                        if (!window.putString(field, getPosition(), j)) {
                            window.freeLastRow();
                            Log.e("wacai", "Cursor window putString failed");
                            break;
                        }
                    } else {
                        if (!window.putNull(getPosition(), j)) {
                            window.freeLastRow();
                            Log.e("wacai", "Cursor window null field putString failed");
                            break;
                        }
                    }
                }
            }

        } catch (IllegalStateException ex) {

        } finally {
            window.releaseReference();
        }

    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // Moves to newPosition; an out-of-range target returns false and leaves the cursor before
        // the first row or after the last.
        return moveToPosition(newPosition);
    }

}
