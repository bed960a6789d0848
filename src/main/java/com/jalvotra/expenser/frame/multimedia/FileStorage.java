/*
 * Holds one cached download: its URL, the local file path, a lazily loaded bitmap and the
 * listeners to notify. The path is looked up first in the field, then in MultimediaRepository's
 * in-memory buffer, then in the url column of the `cache` table. downFileFromUrl writes the URL's
 * content to a UUID-named file under MultimediaFile.FILE_PATH, then inserts or updates that table
 * row and buffers the url and path in the repository. DownLoader and Decoder drive these calls
 * from worker threads, and listener notification is synchronized on the instance.
 */
package com.jalvotra.expenser.frame.multimedia;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.MultimediaFile;
import com.jalvotra.expenser.frame.multimedia.MultimediaRepository.GetMultimediaListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.UUID;

public class FileStorage {

    private String mUrl;

    private String mPath;

    private Bitmap mBitmap;

    /**
     * The constructor adds its listener without a duplicate check, while addListener skips a
     * listener already present by identity.
     */
    private ArrayList<GetMultimediaListener> mListeners = new ArrayList<GetMultimediaListener>();

    public FileStorage(String url, GetMultimediaListener listener) {
        mUrl = url;
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public ArrayList<GetMultimediaListener> getListeners() {
        // Returns a copy, so callers can iterate it while addListener changes the original.
        return new ArrayList<GetMultimediaListener>(mListeners);
    }

    public synchronized void addListener(GetMultimediaListener listener) {
        if (listener == null) {
            return;
        }

        for (GetMultimediaListener l : mListeners) {
            if (l == listener) {
                return;
            }
        }

        mListeners.add(listener);
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public Bitmap getBitmap() {
        return getBitmap(false);
    }

    /**
     * The bitmap is kept once loaded. If BitmapCache returns null, the next call asks again.
     * getBitmap() passes false for isDecode.
     */
    public Bitmap getBitmap(boolean isDecode) {
        if (mBitmap == null) {
            mBitmap = BitmapCache.getInstance().getBitmap(getPathFromDB(), isDecode);
        }

        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * Synchronized with addListener so the list is not changed during iteration. Listeners run on
     * the calling thread, which is a worker thread when called from DownLoader or Decoder.
     */
    public synchronized void callback() {
        for (GetMultimediaListener listener : mListeners) {
            listener.onFinish(this);
        }
    }

    /**
     * 刷新最后访问时间
     * 
     * @param isAsyc 是否在子线程中执行
     */
    void refreshLastAccessTime(boolean isAsyc) {
        // true starts a minimum-priority thread for the database write. Decoder passes false, so
        // the write runs on its own thread.
        if (isAsyc) {
            // 子线程更新DB
            Thread t = new Thread() {
                @Override
                public void run() {
                    refreshLastAccessTime();
                }
            };
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        } else {
            refreshLastAccessTime();
        }
    }

    private void refreshLastAccessTime() {
        // Stored in whole seconds, so 12345 ms becomes 12.
        final long now = System.currentTimeMillis() / 1000;
        final String url = mUrl;

        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append("cache")
                .append(" SET ").append("lastModTime").append(" = ").append(now)
                .append(" WHERE ").append("url").append(" = '").append(escapeSql(url)).append("'");

        Frame.getInstance().getDB().execSQL(sql.toString());
    }

    /**
     * 获取文件路径，先查缓存，再查DB
     * 
     * @return 文件路径，找不到时为null
     */
    public String getPathFromDB() {

        // A path found in the database is buffered in the repository in the finally block, so
        // later lookups for the same URL skip the query. When nothing is found, mPath stays null
        // and each call queries again.
        if (mPath != null) {
            return mPath;
        }

        mPath = MultimediaRepository.getInstance().findPathByUrl(mUrl);
        if (mPath != null) {
            return mPath;
        }

        StringBuilder sql = new StringBuilder();
        sql.append("select ")
                .append("filepath")
                .append(" from ")
                .append("cache")
                .append(" where ")
                .append("url").append(" = '").append(escapeSql(mUrl)).append("'");

        Cursor cursor = null;
        try {
            cursor = Frame.getInstance().getDB().rawQuery(sql.toString(), null);
            // Returning here still runs the finally block, where mPath is still null.
            if (cursor == null) {
                return null;
            }

            if (cursor.moveToFirst()) {
                mPath = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (mPath != null) {
                MultimediaRepository.getInstance().bufferPath(mUrl, mPath);
            }
        }

        return mPath;
    }

    /**
     * 下载文件并保存到DB
     * 
     * @return 是否成功
     */
    public boolean downFileFromUrl() {
        // Connect and read timeouts are 1000 ms each. If getContent returns something other than
        // an InputStream, the cast throws and the catch returns false.
        boolean isSuccess = false;
        InputStream inStream = null;

        try {
            URL urlNet = new URL(mUrl);
            URLConnection urlConnection = urlNet.openConnection();
            urlConnection.setConnectTimeout(1000);
            urlConnection.setReadTimeout(1000);
            Object obj = urlConnection.getContent();
            inStream = (InputStream) obj;

            // A path that was already resolved is kept, so a new download overwrites the same
            // file. Otherwise a fresh UUID name is used.
            initFilePath();

            // 保存文件
            isSuccess = saveFileByStream(inStream);
            if (isSuccess == false) {
                // No database row is written when the file could not be saved, and the finally
                // block still closes the input stream.
                return false;
            }

            // 保存到DB
            saveToDB();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only after saveToDB has run.
        return true;
    }

    private boolean isItemExist() {
        boolean isExist = false;

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT count(*)").append(" from ").append("cache")
                .append(" WHERE ").append("url").append("='").append(escapeSql(mUrl)).append("'");

        Cursor c = null;
        try {
            c = Frame.getInstance().getDB().rawQuery(sql.toString(), null);

            if (c != null && c.moveToFirst()) {
                int count = c.getInt(0);
                if (count > 0) {
                    isExist = true;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return isExist;
    }

    private void saveToDB() {
        // Without a path there is nothing to record, so the table is left untouched.
        if (mPath == null || mPath.length() <= 0) {
            return;
        }

        // 写入 DB
        StringBuilder sql = new StringBuilder(50);
        // Updating an existing row instead of inserting keeps this URL from getting a second row.
        if (isItemExist() == true) {
            // update 数据库
            sql.append("UPDATE ").append("cache")
                    .append(" SET ").append("filepath")
                    .append(" = '").append(escapeSql(mPath)).append("' WHERE ")
                    .append("url").append(" = '").append(escapeSql(mUrl)).append("'");
        } else {
            // insert 到数据库
            sql.append("INSERT INTO ")
                    .append("cache")
                    .append(" ( ")
                    .append("url").append(", ").append("filepath")
                    .append(" ) VALUES ('").append(escapeSql(mUrl))
                    .append("', '").append(escapeSql(mPath)).append("' )");
        }

        Frame.getInstance().getDB().execSQL(sql.toString());

        MultimediaRepository.getInstance().bufferPath(mUrl, mPath);
    }

    // 转义SQL字符串中的单引号
    private static String escapeSql(String value) {
        // String.valueOf turns null into the text "null". Each single quote is doubled, so a'b
        // becomes a''b inside the quoted SQL literal.
        return String.valueOf(value).replace("'", "''");
    }

    private void initFilePath() {
        // Only a missing path is created. Each new download gets a random UUID, so two URLs never
        // share a file name.
        if (mPath == null) {
            String strUUID = UUID.randomUUID().toString();
            if (strUUID != null) {
                mPath = MultimediaFile.FILE_PATH + "/" + strUUID;
            }
        }
    }

    private boolean saveFileByStream(InputStream inStream) {
        if (inStream == null) {
            return false;
        }

        // Writing stops with false if ImageUtil.createFolder reports failure.
        if (ImageUtil.createFolder() == false) {
            return false;
        }

        int count;
        byte[] buffer = new byte[40960];
        FileOutputStream fileOutputStream = null;

        try {
            File imageFile = new File(mPath);
            fileOutputStream = new FileOutputStream(imageFile);
            // Copies in chunks of up to 40960 bytes until read returns -1 at the end of the
            // stream.
            while ((count = inStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, count);
            }

            fileOutputStream.flush();

            // true only after a full copy and flush. An IOException falls through to return false,
            // and the output stream is closed in finally.
            return true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public boolean isFileExist() {
        boolean isExist = false;
        // Called for its side effect of filling mPath. The result is true only for an existing
        // file longer than zero bytes, so an empty file makes DownLoader download again.
        getPathFromDB();

        if (mPath != null && mPath.length() > 0) {
            File file = new File(mPath);
            if (file != null && file.exists() && file.length() > 0) {
                isExist = true;
            }
        }

        return isExist;
    }
}
