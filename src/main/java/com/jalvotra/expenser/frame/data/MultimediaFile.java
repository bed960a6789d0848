/*
 * MultimediaFile is the base for image, audio and video attachments, keeping a URL, a file name
 * and a local path, plus a shared cache folder on external storage. Only the URL travels through
 * JSON and through a Parcel; the file name and local path start empty and are set later through
 * setters. cleanupAllAttach removes that whole cache folder.
 */
package com.jalvotra.expenser.frame.data;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalvotra.expenser.frame.multimedia.ImageUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * 处理多媒体附件(图片、音频、视频、等)
 */
public abstract class MultimediaFile implements Parcelable {

	/**
	 * Evaluated once when the class loads, from the external storage directory at that moment.
	 */
	public static final String FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/expenser/.multimedias";

	public static final String JSON_K_URL = "url";

	// ////////////////////////////////////////////////////////////////
	public static final String TABLE_NAME = "cache";
	
	public static final String FIELD_URL = "url";
	public static final String FIELD_LAST_TIME = "lastModTime";
	public static final String FIELD_FILE_PATH = "filepath";
	// ////////////////////////////////////////////////////////////////

	// 文件名
	private String mFileName;

	// url
	private String mUrl;

	// file path on phone
	private String mLocalFilePath;

	/**
	 * All three strings start empty and the setters ignore null, so the getters never return null.
	 */
	protected MultimediaFile() {
		mUrl = "";
		mLocalFilePath = "";
		mFileName = "";
	}

	/**
	 * Only the URL is read back, matching writeToParcel, so the file name and local path come out
	 * empty.
	 */
	protected MultimediaFile(Parcel in) {
		this();
		setUrl(in.readString());
	}

	public MultimediaFile(JSONObject jsonObject) {
		this();
		initFromJSON(jsonObject);
	}

	public void initFromJSON(JSONObject jsonObject) {
		if (null != jsonObject) {
			setUrl(jsonObject.optString(JSON_K_URL));
		}
	}

	public String getFilePath() {
		return mLocalFilePath;
	}

	public void setFilePath(String filePath) {
		if (null != filePath) {
			mLocalFilePath = filePath;
		}
	}
	
	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String fileName) {
		if (null != fileName) {
			mFileName = fileName;
		}
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		if (null != url) {
			mUrl = url;
		}
	}

	/**
	 * delete all cache of files
	 */
	public static boolean cleanupAllAttach() {
		File img = new File(MultimediaFile.FILE_PATH);
		// Returns true when the folder does not exist; otherwise returns the result of
		// ImageUtil.deleteFileDir.
		return !img.exists() || ImageUtil.deleteFileDir(img);
	}

	/******************************
	 * 实现Parcelable
	 *********************************/

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUrl);
	}
}
