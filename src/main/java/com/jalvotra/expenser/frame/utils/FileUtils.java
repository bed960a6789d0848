/*
 * Reads and writes files under the external storage root, which is captured once when the object
 * is built; dir and fileName are joined to it by plain string concatenation.
 */
package com.jalvotra.expenser.frame.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SD卡文件读写，路径都相对于SD卡根目录
 */
public class FileUtils {

	private String mSDPath;

	public FileUtils() {
		mSDPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}

	/**
	 * 删除SD卡上的文件
	 */
	public boolean removeFIle(String fileName) {
		// Returns false when the file does not exist or cannot be deleted.
		return new File(mSDPath + fileName).delete();
	}

	/**
	 * 把流写到SD卡的dir+fileName，dir不存在时先创建；失败返回null
	 */
	public File write2SDFromInput(String dir, String fileName, InputStream in) {
		File file = null;
		OutputStream out = null;
		try {
			// The mkdirs result is ignored; if the directory cannot be made, opening the file
			// throws and null is returned.
			new File(mSDPath + dir).mkdirs();
			// dir must end with "/" or be empty, since it is joined to fileName directly; e.g.
			// "img/" and "a.jpg" give <root>/img/a.jpg.
			file = new File(mSDPath + dir + fileName);
			out = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			int n;
			// Copies until read reports the end of the stream; the caller's input stream is left
			// open.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.flush();
		} catch (Exception e) {
			ErrorHandler.printLog("FileUtils", "write file failed", e);
			file = null;
		} finally {
			if (out != null) {
				try { out.close(); } catch (Exception ex) {}
			}
		}
		return file;
	}
}
