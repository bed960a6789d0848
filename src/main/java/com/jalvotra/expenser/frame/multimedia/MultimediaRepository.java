/*
 * Keeps one shared instance that fetches image files by URL and decodes them into bitmaps on two
 * background workers. The download and getBitmapAsync methods wrap the quality-adjusted URL in a
 * FileStorage. If a job for that URL is already in flight, they add the listener to it; otherwise
 * they append the FileStorage to a queue and notify the matching pipe. The pipes hand out queue
 * heads and, when told a job has finished, drop its URL from the in-flight map; a finished
 * download also trims the cache table and records the URL's path. Both queues and the in-flight
 * map are guarded by mDownloadHash's monitor.
 */
package com.jalvotra.expenser.frame.multimedia;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import com.jalvotra.expenser.frame.Frame;
import com.jalvotra.expenser.frame.data.ImageFile;
import com.jalvotra.expenser.frame.utils.ErrorHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MultimediaRepository {

	private static final String TAG = "MultimediaRepository";
	
	/*	超过1000条顺序删除1/4的记录	*/
	private static final long CACHE_MAXSIZE = 1000;
	
	/**
	 * FileStorage.callback invokes this; one job can carry several listeners because isProcessing
	 * attaches late callers to the in-flight entry.
	 */
	public interface GetMultimediaListener
	{
		void onFinish(FileStorage fs);
	}
	
	/**
	 * Created lazily; release sets it back to null, so the next getInstance builds a new instance
	 * with fresh workers.
	 */
	private static MultimediaRepository self;
	
	/**
	 * Field initializers have already run here, so mFileLoader exists and mDecodePipe is non-null
	 * when handed to the Decoder.
	 */
	private MultimediaRepository() {
		mFileLoader.start();
		mDecoder = new Decoder(mDecodePipe);
		mDecoder.start();
		prepareUrlPathMap();
	}
	
	/**
	 * Synchronized so two racing callers cannot each build an instance.
	 */
	public synchronized static MultimediaRepository getInstance()
	{
		if(self==null)
			self = new MultimediaRepository();
		return self;
	}
	
	/**
	 * The bitmap cache is cleared even when no instance exists.
	 */
	public synchronized static void release() {
		BitmapCache.getInstance().clearCache();
		if( self != null ) {
			self.mFileLoader.abort();
			self.mDecoder.abort();
			self = null;
		}
	}
	
	/**
	 * Only jobs still waiting in a queue are dropped; ones already taken by a worker are not in
	 * the lists, and discarded jobs get no callback here.
	 */
	public void abort()
	{
		synchronized (mDownloadHash) {
			mDownloadArray.clear();
			mDecodeArray.clear();
			mDownloadHash.clear();
		}
	}
	
	/**
	 * Only checks the disk for the quality-adjusted URL, with no listener; an empty or null URL
	 * logs and gives false.
	 */
	public boolean hasFile(String url, int qulityType) {
		boolean result = false;
		if( url==null || url.length() <= 0 ) {
			Log.e(TAG, "hasFile but url is illegal!");
		} else {
			FileStorage fs = new FileStorage(ImageFile.urlWithQulity(url, qulityType), null);
			result = fs.isFileExist();
		}
		return result;
	}
	
	//this method runs on caller's thread, it will decode at caller's thread if decodeIfExist is true
	//it supply callers of foreground threads decoding images to show on UI
	public Bitmap getBitmap(String url, int qulityType, boolean decodeIfExist) {
		Bitmap bmp = null;
		if( url==null || url.length() <= 0 ) {
			Log.e(TAG, "getBitmap but url is illegal!");
		} else {
			FileStorage fs = new FileStorage(ImageFile.urlWithQulity(url, qulityType), null);
			// A missing file yields null; this method never queues a download.
			if( fs.isFileExist() ) {
				// The false flag returns only an already cached bitmap, without decoding.
				bmp = BitmapCache.getInstance().getBitmap(fs.getPathFromDB(), false);
				if( bmp == null && decodeIfExist ) {
					fs.refreshLastAccessTime(true);	
					
					//因为刚下载下来的文件没有入缓存，需要通过解码进入缓存，所以需要将文件的持续时间变长
					//避免正在下载，文件就已经被清理。
					bmp = BitmapCache.getInstance().getBitmap(fs.getPathFromDB(), decodeIfExist);
				}
			}
		}
		
		// Null for a bad URL, a missing file, or a cache miss with decodeIfExist false.
		return bmp;
	}
	
	/**
	 * 如果存在缓存则通过回调返回bitmap，否则若文件已存在则加入解码队列，解码完毕生成bitmap后回调。
	 * 在onFinish函数中获取bitmap，并与UI组件发生关系，不要在对方线程中发起
	 * 任何UI操作，因为此时bitmap可能未生成。
	 */
	public void getBitmapAsync(String url, int qulityType, GetMultimediaListener listener)
	{
		if( url==null || url.length() <= 0 ) {
			Log.e(TAG, "getBitmapAsync but url is illegal!");
		} else {
			// Reassigned so the FileStorage and the in-flight key use the same string that
			// download() uses for this URL.
			url = ImageFile.urlWithQulity(url, qulityType);
			FileStorage fs = new FileStorage(url, listener);
			//取缓存
			Bitmap b = BitmapCache.getInstance().getBitmap(fs.getPathFromDB(), false);
			// On a cache hit the listener runs synchronously on the caller's thread.
			if( b != null ) {
				//将bitmap设给fs, 防止文件过大，被动态回收，导致callback未完成，getBitmap为null，同时为了让解码时间后退，防止缓存生命周期过短
				fs.setBitmap(b);
				fs.callback();
			} else if( fs.isFileExist() && !isProcessing(url, listener)) {
				queueDecode(fs);
			}
		}
	}

	/**
	 * For two calls with one URL before the worker starts, the first queues a job and the second
	 * only adds its listener; an existing file gets no callback here.
	 */
	public void download(String url, int qulityType, GetMultimediaListener listener)
	{
		if( url==null || url.length() <= 0 ) {
			Log.e(TAG, "getImageByUrl but url is illegal!");
		} else {
			url = ImageFile.urlWithQulity(url, qulityType);
			FileStorage fs = new FileStorage(url, listener);
			if( !fs.isFileExist() && !isProcessing(url, listener) ) {
				queueDownload(fs);
			}
		}
	}
	
	/**
	 * FIFO: getNextDownload always takes index 0.
	 */
	private ArrayList<FileStorage> mDownloadArray = new ArrayList<FileStorage>();
	private ArrayList<FileStorage> mDecodeArray = new ArrayList<FileStorage>();
	/**
	 * Keyed by quality-adjusted URL; an entry lives from queueing until the pipe reports finish,
	 * and its monitor also guards both lists.
	 */
	private HashMap<String, FileStorage> mDownloadHash = new HashMap<String, FileStorage>();
	
	private Decoder.DecodePipe mDecodePipe = new Decoder.DecodePipe() {
		
		@Override
		public FileStorage getNextDecode() {
			MultimediaRepository rep = MultimediaRepository.getInstance();
			synchronized(rep.mDownloadHash)
			{
				FileStorage file = null;
				// Returns null when the queue is empty.
				if( rep.mDecodeArray.size() > 0 ) {
					file = rep.mDecodeArray.get(0);
					rep.mDecodeArray.remove(0);
				}
				
				return file;
			}
		}
		
		@Override
		public void onDecodeFinish(FileStorage file) {
			// Removing the URL lets a later request for it queue a new job.
			if( file != null )
			{
				MultimediaRepository rep = MultimediaRepository.getInstance();
				synchronized (rep.mDownloadHash) {
					rep.mDownloadHash.remove(file.getUrl());
				}
			}
		}
	};
	
	private final Decoder mDecoder;
	
	private DownLoader.DownloadPipe mDownloadPipe = new DownLoader.DownloadPipe() {
		
		@Override
		public FileStorage getNextDownload() {
			synchronized(mDownloadHash)
			{
				FileStorage file = null;
				if( mDownloadArray.size() > 0 ) {
					file = mDownloadArray.get(0);
					mDownloadArray.remove(0);
				}
				
				return file;
			}
		}
		
		@Override
		public void onDownloadFinish(FileStorage file) {
			if( file != null )
			{
				// Trimming runs before the URL leaves the in-flight map and before its path is
				// recorded.
				checkCache();
				
				synchronized (mDownloadHash) {
					mDownloadHash.remove(file.getUrl());
				}
				
				//将文件存进缓存-文件名(带目录)
				bufferPath(file.getUrl(), file.getPathFromDB());
			}
		}
	};
	
	/**
	 * Initializers run in textual order, so mDownloadPipe is already set here; declaring this
	 * above it would pass null.
	 */
	private final DownLoader mFileLoader = new DownLoader(mDownloadPipe);
	/**
	 * Locked on itself because, in access order, even get reorders the map.
	 */
	PathMap mUrlPathMap = new PathMap();
	
	/**
	 * Once the cache table holds CACHE_MAXSIZE rows or more, the oldest quarter of files is
	 * deleted (1000 rows gives 250). Each row is removed right after its file is deleted.
	 */
	private synchronized void checkCache()
	{
		//清理不使用的文件，图片+网络数据
		//调用一次，则检查数据库
		Cursor cCount=null;
		Cursor cItems=null;

		SQLiteDatabase db = Frame.getInstance().getDB();
        try {

	        int nCount=0;
	        String sql = "select count(*) from cache";
	        cCount = db.rawQuery(sql, null);
            // The count stays 0 if the cursor is null or empty.
            if( cCount!=null && cCount.moveToFirst() ) {
            	nCount = cCount.getInt(0);
            }

            // The limit is nCount>>2; for example, 1203 rows selects 300.
            if( nCount >= CACHE_MAXSIZE ) {
                //内容缓存中，找到最旧的1/4记录，删除对应文件
            	String sql_ = "select filepath, lastModTime from cache order by lastModTime limit " + (nCount>>2);
        		cItems = db.rawQuery(sql_, null);
            	// Rows come back oldest first. Moving to the last row checks that the batch is not
            	// empty.
            	if( cItems!=null && cItems.moveToLast() ) {
            		cItems.moveToFirst();
            		do {
            			String filepath = cItems.getString(0);
            			File f = new File(filepath);
            			// The result of delete is ignored, so the row is removed even if the file
            			// stays.
            			f.delete();
            			db.delete("cache", "filepath = ?", new String[]{ filepath });
            		} while(cItems.moveToNext());
            	}
            }
        } catch(Exception e) {
        	ErrorHandler.printCallStackInfo(e);
        } finally {
            // Rows were removed one by one in the loop, so only rows whose files were deleted
            // are gone even if the loop throws partway through.
		
			if( cCount != null )
				cCount.close();
			
			if( cItems != null )
				cItems.close();
		}
	}
	
	/**
	 * The listener is attached while the lock is held, so the entry cannot leave the map in
	 * between; an empty URL gives false.
	 */
	private boolean isProcessing(String url, GetMultimediaListener listener)
	{
		boolean bRet = false;
		if( url!=null && url.length() > 0 ) {
			synchronized(mDownloadHash)
			{
				FileStorage file = mDownloadHash.get(url);
				if( file != null ) {
					file.addListener(listener);
					bRet = true;
				}
			}
		} else {
			Log.e(TAG, "isProcessing: url can't be empty!");
		}
		return bRet;
	}
	
	/**
	 * Rechecks the disk; the list and map change together under the lock, and notify needs the
	 * pipe's monitor held or it throws.
	 */
	private void queueDownload(FileStorage file)
	{
		if( file != null && file.getUrl()!=null ) {
			boolean bExisted = file.isFileExist();
			if( !bExisted ) {
				synchronized(mDownloadHash)
				{
					mDownloadArray.add(file);
					mDownloadHash.put(file.getUrl(), file);
				}
			
				synchronized (mDownloadPipe) {
					mDownloadPipe.notify();
				}
			} else {
				// The file appeared meanwhile, so the listener is called at once on this thread.
				file.callback();
			}
		} else {
			Log.e(TAG, "queueDownload: illeague file!");
		}
	}
	
	private void queueDecode(FileStorage file)
	{
		if( file != null && file.getUrl()!=null ) {
			// A FileStorage that already holds a bitmap is answered directly, without decoding.
			if( file.getBitmap() == null ) {
				synchronized(mDownloadHash)
				{
					mDecodeArray.add(file);
					mDownloadHash.put(file.getUrl(), file);
				}
			
				synchronized (mDecodePipe) {
					mDecodePipe.notify();
				}
			} else {
				file.callback();
			}
		} else {
			Log.e(TAG, "queueDownload: illeague file!");
		}
	}
	
	/**
	 * The true flag makes it access-ordered, so removeEldestEntry drops the least recently used
	 * entry; the 501st distinct put evicts one.
	 */
	private final class PathMap extends LinkedHashMap<String, String>
	{
		private static final int MAX_SIZE = 500;
		private static final long serialVersionUID = 1492434986359986557L;
		
		PathMap() {
			super(10, 0.75f, true);
		}
		
		@Override
	    protected final boolean removeEldestEntry(Map.Entry<String, String> paramEntry)
		{
			return size() > MAX_SIZE;
		}
	}
	
	void prepareUrlPathMap() {
		Cursor cItems=null;

		SQLiteDatabase db = Frame.getInstance().getDB();
        try {
	        // The limit matches PathMap.MAX_SIZE. The newest rows are selected and inserted oldest
	        // first, so the newest paths end up as the most recently used.
	        StringBuilder sql = new StringBuilder("select url, filepath from (select url, filepath, lastModTime from cache order by lastModTime desc limit ")
	        		.append(500).append(") order by lastModTime");
    		cItems = db.rawQuery(sql.toString(), null);
        	// An empty or null result skips the loop.
        	if( cItems!=null && cItems.moveToLast() ) {
        		cItems.moveToFirst();
        		do {
        			String url = cItems.getString(0);
        			String filepath = cItems.getString(1);
        			synchronized(mUrlPathMap) {
        				mUrlPathMap.put(url, filepath);
        			}
        		} while(cItems.moveToNext());
        	}
        } catch(Exception e) {
        	ErrorHandler.printCallStackInfo(e);
        } finally {
			if( cItems != null )
				cItems.close();
		}
	}
	
	/**
	 * Gives null for a null or unknown URL; a hit also makes that entry the most recent.
	 */
	String findPathByUrl(String url) {
		String path=null;
		if( url!=null ) {
			synchronized(mUrlPathMap) {
				path = mUrlPathMap.get(url);
			}
		}
		return path;
	}
	
	/**
	 * Null on either side is ignored; putting an existing URL refreshes its recency.
	 */
	void bufferPath(String url, String path) {
		if( url!=null && path!=null ) {
			synchronized(mUrlPathMap) {
				mUrlPathMap.put(url, path);
			}
		}
	}
}
