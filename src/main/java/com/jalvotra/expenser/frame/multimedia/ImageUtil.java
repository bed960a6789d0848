/*
 * Static helpers that load, shrink, crop, rotate and recompress photos, and that size or clear
 * folders on storage. Before most new bitmaps are made, the size in bytes they are expected to
 * need is estimated and BitmapCache.prepareCacheSpace is called with it. Most results are then
 * stored with cacheBitmap, under the file path or under a random UUID key. decodeBitmap is the
 * common entry: it reads the image bounds, picks a sample size, decodes as RGB_565, then caps the
 * longer side with resizeBitmap. compressImageFile and rotateImageFileByExif reach the pixels
 * through decodeBitmap or the cache.
 */
package com.jalvotra.expenser.frame.multimedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Environment;

import com.jalvotra.expenser.frame.data.MultimediaFile;
import com.jalvotra.expenser.frame.utils.ErrorHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

public class ImageUtil {

	public static long getBitmapSize(Bitmap bmp) {
		return (bmp == null) ? 0 : getBitmapSize(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
	}

	/**
	 * Estimates bytes from pixel count times bytes per pixel. A null config counts as 2 bytes,
	 * ARGB_8888 as 4 and RGB_565 as 2; any other config leaves the pixel count as the result, so
	 * 100x50 ARGB_8888 gives 20,000.
	 */
	public static long getBitmapSize(int nWidth, int nHeight, Bitmap.Config config) {
		long nSize = nWidth * nHeight;

		if (config == null) {
			nSize *= 2L;
		} else {
			switch (config) {
			case ARGB_8888:
				nSize *= 4L;
				break;
			case RGB_565:
				nSize *= 2L;
				break;
			default:
				break;
			}
		}

		return nSize;
	}

	public static Bitmap resizeBitmap(Bitmap bitmap, float resizeSize) {
		if (bitmap == null) {
			return null;
		}

		Bitmap ret = bitmap;
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		// Only scales down when a side exceeds resizeSize; smaller bitmaps are returned as the
		// same object. Scale maps the longer side onto resizeSize. For 1920x1080 and 960, scale is
		// 0.5 and the estimate is 960*0.5*1080*2 = 1,036,800 bytes at 2 bytes per pixel.
		if (resizeSize < bitmapWidth || resizeSize < bitmapHeight) {
			long nBitmapSize = 0;
			float scale = 0.0f;

			if (bitmapWidth > bitmapHeight) {
				scale = resizeSize / (float) bitmapWidth;
				nBitmapSize = (long)(resizeSize * scale * bitmapHeight * 2.0f);
			} else {
				scale = resizeSize / (float) bitmapHeight;
				nBitmapSize = (long)(resizeSize * scale * bitmapWidth * 2.0f);
			}

			final Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);

			BitmapCache.getInstance().prepareCacheSpace(nBitmapSize);
			ret = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
		}

		return ret;
	}

	public static Bitmap decodeBitmap(String filePath) {
		return decodeBitmap(filePath, 960.0f);
	}

	public static Bitmap decodeBitmap(String filePath, float maxSize) {
		return decodeBitmap(filePath, maxSize, maxSize);
	}

	public static Bitmap decodeBitmap(String filePath, float maxWidth, float maxHeight) {
		if (filePath == null) {
			return null;
		}

		File file = new File(filePath);
		if (file == null || !file.exists()) {
			return null;
		}

		Bitmap bmp = null;
		int sourceSize = 0;
		float maxSize = 0;
		BitmapFactory.Options opts = new BitmapFactory.Options();

		opts.inSampleSize = 1;
		opts.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(filePath, opts);

		// The bounds pass fills outWidth and outHeight without pixels; both sizes are counted at 2
		// bytes per pixel to match the RGB_565 decode below.
		sourceSize = (opts.outWidth * opts.outHeight) * 2;
		maxSize = (maxWidth * maxHeight) * 2.0f;

		if (maxSize >= 0 && sourceSize > maxSize) {
			// The square root turns the area ratio into a per-side factor. For 4000x3000 with a
			// 960x960 limit, 24,000,000/1,843,200 is about 13.02, its root about 3.61, which
			// rounds to 4; a root near 3 would round to 3 and then become 2.
			opts.inSampleSize = (int) Math.round(Math.sqrt(sourceSize / maxSize));

			if (opts.inSampleSize > 1) {
				// round the sample size down to an even number
				opts.inSampleSize >>= 1;
				opts.inSampleSize <<= 1;

				// A second bounds pass gives the sampled dimensions, so the cache space asked for
				// matches the real decode: 4000x3000 at sample 4 is 1000x750, 1,500,000 bytes.
				BitmapFactory.decodeFile(filePath, opts);
				sourceSize = (opts.outWidth * opts.outHeight) * 2;
			}
		}

		BitmapCache.getInstance().prepareCacheSpace(sourceSize);

		try {
			opts.inJustDecodeBounds = false;
			opts.inPreferredConfig = Bitmap.Config.RGB_565;

			bmp = BitmapFactory.decodeFile(filePath, opts);
			// The longer side is capped at 960 no matter which maxWidth and maxHeight were passed,
			// so 1000x750 becomes 960x720.
			bmp = resizeBitmap(bmp, 960.0f);

			BitmapCache.getInstance().cacheBitmap(filePath, bmp);
		} catch (OutOfMemoryError e) {
			// Empties the whole cache and then retries once with the same limits.
			BitmapCache.getInstance().clearCache();
			try {
				bmp = BitmapFactory.decodeFile(filePath, opts);
				bmp = resizeBitmap(bmp, 960.0f);

				BitmapCache.getInstance().cacheBitmap(filePath, bmp);
			} catch (OutOfMemoryError retryError) {
				// If the retry also runs out of memory, null is returned and nothing is cached.
				bmp = null;
			}
		}
		return bmp;
	}

	public static void compressImageFile(final String path) {
		final File file = new File(path);
		// Files of 200 KB or less, and missing paths, are left untouched.
		if (file == null || !file.exists() || file.length() <= 200 * 1024) {
			return;
		}

		Bitmap bmp = null;
		ByteArrayOutputStream bos = null;
		FileOutputStream outputStream = null;

		try {
			bos = new ByteArrayOutputStream();
			bmp = decodeBitmap(path, 960.0f);

			if (bmp == null) {
				ErrorHandler.printLog("CreateSharing", "adjustImageLength bmp is null", null);
				return;
			}

			// lower the JPEG quality until the data fits the size limit
			int quality = 100;
			// Quality is lowered before each compress, so the tries are 80, 60, 40, 20 and 0; the
			// last attempt is kept even if it still exceeds 200 KB.
			do {
				bos.reset();
				bmp.compress(Bitmap.CompressFormat.JPEG, quality -= 20, bos);
			} while (bos.size() > 200 * 1024 && quality > 0);

			// The original file is overwritten with the JPEG bytes.
			outputStream = new FileOutputStream(file);
			bos.writeTo(outputStream);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			// The bitmap is recycled here, so it must not be used after this method even though
			// decodeBitmap may have put it in the cache.
			if (bmp != null) {
				bmp.recycle();
			}

			if (bos != null) {
				try {
					bos.close();
				} catch (IOException ignored) {

				}
			}

			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static Bitmap getFoursquareThumbnail(Bitmap bitmap, float sideLength) {
		if (bitmap == null) {
			return null;
		}

		final int bitmapWidth = bitmap.getWidth();
		final int bitmapHeight = bitmap.getHeight();
		int startWidth = 0;
		int endWidth = bitmapWidth;
		int startHeight = 0;
		int endHeight = bitmapHeight;
		float scale = 0.0f;

		// Takes the centred square of the shorter side and scales it to sideLength. For 400x300
		// and 150, scale is 0.5, the crop starts at x=50 and is 300x300, giving 150x150.
		if (bitmapWidth > bitmapHeight) {
			scale = sideLength / (float) bitmapHeight;

			startWidth = (bitmapWidth - bitmapHeight) / 2;
			endWidth = bitmapHeight;
		} else {
			scale = sideLength / (float) bitmapWidth;

			startHeight = (bitmapHeight - bitmapWidth) / 2;
			endHeight = bitmapWidth;
		}

		final Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		Bitmap ret = Bitmap.createBitmap(bitmap, startWidth, startHeight, endWidth, endHeight, matrix, false);

		BitmapCache.getInstance().cacheBitmap(UUID.randomUUID().toString(), ret);

		return ret;
	}

	public static Bitmap cuttingBitmap(Bitmap bitmap, float needWidth, float needHeight) {
		if (bitmap == null) {
			return null;
		}

		if (needWidth == 0 || needHeight == 0) {
			return bitmap;
		}

		Bitmap ret = bitmap;
		final int bitmapWidth = bitmap.getWidth();
		final int bitmapHeight = bitmap.getHeight();
		// The ratio of source aspect to target aspect. For 400x300 and 100x100 it is about 1.333,
		// so the width is cut to 300 and centred at x=50; for 300x400 it is 0.75 and the height is
		// cut to 300. The crop is not rescaled.
		float scale = (bitmapWidth * needHeight) / (bitmapHeight * needWidth);

		if (scale == 1.0f || scale == 0.0f) {
			return bitmap;
		}

		int nCutWidth = bitmapWidth;
		int nCutHeight = bitmapHeight;

		if (scale < 1.0f) {
			nCutHeight = (int) (nCutHeight * scale);
		} else {
			nCutWidth = (int) (nCutWidth / scale);
		}

		ret = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - nCutWidth) / 2, (bitmap.getHeight() - nCutHeight) / 2,
				nCutWidth, nCutHeight, null, false);

		BitmapCache.getInstance().cacheBitmap(UUID.randomUUID().toString(), ret);

		return ret;
	}

	public static long getFileSize(File file) {
		if (file == null) {
			return 0;
		}

		// Sums file lengths recursively; null or a path that lists nothing gives 0, and folder
		// entries add only their contents.
		long size = 0;
		File flist[] = file.listFiles();
		if (flist == null) {
			return 0;
		}
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				size = size + getFileSize(flist[i]);
			} else {
				size = size + flist[i].length();
			}
		}

		return size;
	}

	public static boolean createFolder() {
		// Fails unless external storage is mounted; an already existing folder counts as success.
		if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			return false;
		}

		File filepath = new File(MultimediaFile.FILE_PATH);
		if (!filepath.exists() && !filepath.mkdirs()) {
			return false;
		}

		return true;
	}

	public static boolean deleteFileDir(File dir) {
		if (dir == null) {
			return false;
		}

		// Deletes files inside the tree but leaves this folder and its subfolders in place. It
		// stops at the first file that cannot be deleted, so later entries remain.
		File[] files = dir.listFiles();
		if (files == null) {
			return false;
		}

		for (File file : files) {
			if (file.isDirectory()) {
				boolean isDeleted = deleteFileDir(file);
				if (!isDeleted) {
					return false;
				}
			} else {
				boolean isDeleted = file.delete();
				if (!isDeleted) {
					return false;
				}
			}
		}
		return true;
	}

	public static Bitmap rotateImageFileByExif(final String path) {
		// Returns null below API level 5, on any reflection or EXIF failure, and whenever the
		// orientation is not a 90, 180 or 270 rotation.
		if (path == null || Integer.parseInt(Build.VERSION.SDK) < 5) {
			return null;
		}

		Bitmap ret = null;
		int rotate = 0;

		try {
			// ExifInterface is looked up by reflection so older platforms still load this class
			Class<?> classExifInterface = Class.forName("android.media.ExifInterface");
			if (classExifInterface == null) {
				return null;
			}

			Method methodGetAttributeInt = classExifInterface.getMethod("getAttributeInt", String.class, int.class);
			Object objExifInterface = classExifInterface.getConstructor(String.class).newInstance(path);

			int ORIENTATION_ROTATE_90 = classExifInterface.getDeclaredField("ORIENTATION_ROTATE_90").getInt(
					classExifInterface);
			int ORIENTATION_ROTATE_180 = classExifInterface.getDeclaredField("ORIENTATION_ROTATE_180").getInt(
					classExifInterface);
			int ORIENTATION_ROTATE_270 = classExifInterface.getDeclaredField("ORIENTATION_ROTATE_270").getInt(
					classExifInterface);
			Object TAG_ORIENTATION = classExifInterface.getDeclaredField("TAG_ORIENTATION").get(classExifInterface);

			Integer objOrientation = (Integer) methodGetAttributeInt.invoke(objExifInterface, TAG_ORIENTATION, 0);

			if (objOrientation == ORIENTATION_ROTATE_90) {
				rotate = 90;
			} else if (objOrientation == ORIENTATION_ROTATE_180) {
				rotate = 180;
			} else if (objOrientation == ORIENTATION_ROTATE_270) {
				rotate = 270;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// Pixels come from the cache by path and are rotated by the angle read from EXIF.
		Bitmap bitmap = BitmapCache.getInstance().getBitmap(path, true);
		ret = ImageUtil.rotateBitmap(path, bitmap, rotate);

		if (ret == null) {
			return null;
		}
		return ret;
	}

	public static Bitmap rotateBitmap(final String path, Bitmap bitmap, int rotate) {
		Bitmap ret = bitmap;

		// A null path or bitmap, or a zero angle, returns the input unchanged and caches nothing.
		if (path == null || bitmap == null || rotate == 0) {
			return ret;
		}

		final Matrix matrix = new Matrix();
		matrix.setRotate(rotate);

		// The estimate uses width times height at 2 bytes per pixel. The rotated copy is filtered
		// and cached under the same path.
		BitmapCache.getInstance().prepareCacheSpace(bitmap.getWidth() * bitmap.getHeight() * 2);
		ret = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		BitmapCache.getInstance().cacheBitmap(path, ret);

		return ret;
	}
}
