/*
 * Uploads an image or audio file to a cloud storage bucket with one HTTP PUT per file. The flag
 * given at construction picks the bucket, the file extension and the content type. After a
 * successful upload the response headers are kept, keyed in lower case, so getWritedFileInfo can
 * look them up. Each new upload first discards the previous headers.
 */
package com.jalvotra.expenser.frame.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 又拍云存储：图片和录音分别存到各自的空间
 */
public class UpYun {

	private static final String API_URL = "http://v0.api.upyun.com/";
	private static final String IMAGE_BUCKET = "expenser-image";
	private static final String AUDIO_BUCKET = "expenser-audio";

	/** 录音文件的访问地址，storeFile返回的录音路径接在它后面 */
	public static final String upyun_audio_access_url = "http://" + AUDIO_BUCKET + ".b0.upaiyun.com";

	private boolean mIsImage;
	/** 上次上传应答的头，名字为小写 */
	private Map<String, String> mWritedFileInfo = new HashMap<String, String>();

	public UpYun(boolean isImage) {
		mIsImage = isImage;
	}

	/**
	 * 上传文件到/<accountId>/<uuid>.jpg或.amr。图片返回完整的访问地址，录音返回路径；失败返回null
	 */
	public String storeFile(File f, long accountId) {
		String bucket = mIsImage ? IMAGE_BUCKET : AUDIO_BUCKET;
		// e.g. account 42 gives "/42/<random uuid>.jpg"; the random name keeps uploads from the
		// same account apart.
		String path = "/" + accountId + "/" + UUID.randomUUID().toString() + (mIsImage ? ".jpg" : ".amr");
		mWritedFileInfo.clear();
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(API_URL + bucket + path).openConnection();
			conn.setRequestMethod("PUT");
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			// Streams exactly f.length() bytes without buffering the body; if the file changes
			// size during the upload, the write fails with an IOException and null is returned.
			conn.setFixedLengthStreamingMode(f.length());
			conn.setRequestProperty("Content-Type", mIsImage ? "image/jpeg" : "audio/amr");
			// 自动创建目录
			conn.setRequestProperty("mkdir", "true");
			in = new FileInputStream(f);
			OutputStream out = conn.getOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.close();
			// Any reply other than 200 returns null and leaves the header map empty.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
				// The status line is listed under a null key and is skipped; for a repeated header
				// only its first value is kept.
				if (e.getKey() != null && !e.getValue().isEmpty()) {
					mWritedFileInfo.put(e.getKey().toLowerCase(), e.getValue().get(0));
				}
			}
			return mIsImage ? "http://" + bucket + ".b0.upaiyun.com" + path : path;
		} catch (Exception e) {
			ErrorHandler.printLog("UpYun", "store file failed", e);
			return null;
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception ex) {}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 上次上传应答中的头，例如"x-upyun-width"；没有时返回null
	 */
	public String getWritedFileInfo(String header) {
		return mWritedFileInfo.get(header.toLowerCase());
	}
}
