/*
 * A process-wide singleton LRU cache of decoded bitmaps, keyed by file path and weighed by
 * ImageUtil.getBitmapSize, capped at a quarter of the VM's maximum heap. Callers read with
 * getBitmap, store with cacheBitmap, and can free room before a large insertion with
 * prepareCacheSpace.
 */
package com.jalvotra.expenser.frame.multimedia;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 内存中的图片缓存，按最近使用淘汰，总大小不超过可用内存的四分之一
 */
public class BitmapCache {

	private static BitmapCache self = null;

	private LruCache<String, Bitmap> mCache;

	private BitmapCache() {
		// The cap is counted in maxMemory's bytes, so sizeOf must use the same unit; e.g. a 256 MB
		// heap limit gives a 64 MB cap.
		mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 4)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return (int) ImageUtil.getBitmapSize(value);
			}
		};
	}

	public synchronized static BitmapCache getInstance() {
		if (self == null) {
			self = new BitmapCache();
		}
		return self;
	}

	/**
	 * 取缓存的图片；没有且isDecode为true时解码文件，解码结果由ImageUtil.decodeBitmap放入缓存
	 */
	public Bitmap getBitmap(String path, boolean isDecode) {
		// LruCache rejects null keys with NullPointerException, so a null path returns null first.
		if (path == null) {
			return null;
		}
		Bitmap bmp = mCache.get(path);
		if (bmp == null && isDecode) {
			bmp = ImageUtil.decodeBitmap(path);
		}
		return bmp;
	}

	/**
	 * 淘汰最久未用的图片，直到能再放下nSize字节
	 */
	public void prepareCacheSpace(long nSize) {
		// Shrinks the cache to max minus nSize; e.g. with a 64 MB max and an nSize of 8 MB it
		// trims to 56 MB, while an nSize at or above the max trims to 0 and empties the cache.
		mCache.trimToSize((int) Math.max(0, mCache.maxSize() - nSize));
	}

	/**
	 * 放入或替换key下的图片，bmp为null时只移除
	 */
	public void cacheBitmap(String key, Bitmap bmp) {
		if (bmp == null) {
			mCache.remove(key);
		} else {
			mCache.put(key, bmp);
		}
	}

	public void clearCache() {
		mCache.evictAll();
	}
}
