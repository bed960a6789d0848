/*
 * Holds shared multipart/form-data helpers for request entities: the boundary constants, a way to
 * set the Content-Type header on a POST, and static builders that each emit one form part. One
 * builder appends a text field to a StringBuilder, one copies a binary "content" part from a
 * stream, and one copies a "userfile" part from a file. Every part opens with "--" plus BOUNDARY
 * and closes with CRLF; the stream builders log failures instead of throwing.
 */
package com.jalvotra.expenser.frame.task;

import android.util.Log;

import com.jalvotra.expenser.frame.data.MultimediaFile;
import com.jalvotra.expenser.frame.utils.ErrorHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.message.BasicHeader;

abstract class BaseMultiformEntity extends AbstractHttpEntity {

	/**
	 * Serves as both the copy-chunk size and the header StringBuilder capacity.
	 */
	static final int BUFFER_SIZE = 1024;
	static final String MULTIPART_FORM_DATA = "multipart/form-data";
	static final String BOUNDARY = "-----------BOUNDARY-----------";
	/**
	 * This is 13 dashes on each side, equal to "--" + BOUNDARY + "--" (2 + 11), followed by CRLF.
	 */
	static final String END_DATA = "-------------BOUNDARY-------------" + "\r\n";
	
	/**
	 * Sets the same header value AttachmentsEntity.getContentType returns; a null request only
	 * logs.
	 */
	public void buildHeaders(HttpPost request)
	{
		if( request == null ) {
			Log.e(getClass().getName(), "buildHeaders but null pointer!");
		} else {
			BasicHeader header = new BasicHeader("Content-Type", MULTIPART_FORM_DATA + "; boundary=" + BOUNDARY);
			request.setHeader(header);
		}
	}
	
	/**
	 * Nothing is sent here; the caller must later write buf to the stream.
	 */
	static void buildTextParamSegment(String key, String value, StringBuilder buf)
	{
		buf.append("--");
		buf.append(BOUNDARY);
		buf.append("\r\n");
		buf.append("Content-Disposition: form-data; name=\"");
		buf.append(key);
		buf.append("\"\r\n");
		buf.append("Content-Type: text/plain; charset=UTF-8\r\n");
		buf.append("Content-Transfer-Encoding: 8bit\r\n\r\n");
		buf.append(value);
		buf.append("\r\n");
	}
	
	/**
	 * Returns silently if either stream is null.
	 */
	static void buildBinaryContentSegment(InputStream is, OutputStream os)
	{
		if( is == null || os==null ) return;
		
		StringBuilder buf = new StringBuilder(BUFFER_SIZE);
		buf.append("--");
		buf.append(BOUNDARY);
		buf.append("\r\n");
		buf.append("Content-Disposition: form-data; name=\"content\"\r\n");
		buf.append("Content-Type: application/octet-stream\r\n");
		buf.append("Content-Transfer-Encoding: binary\r\n\r\n");
		
		try {
			os.write(buf.toString().getBytes());
			byte[] b = new byte[BUFFER_SIZE];
			// n starts at 0 to enter the loop; read returns -1 at end of stream, and zero-length
			// reads write nothing.
			for (int n=0; n != -1; ) {
				n = is.read(b, 0, b.length);
				if( n > 0)
					os.write(b, 0, n);
			}
			// This CRLF ends the part body before the next boundary line.
			os.write("\r\n".getBytes("utf-8"));
		} catch (Exception e) {
			// Bytes already written stay in the output, so a failure can leave a partial part.
			ErrorHandler.printLog("AttachmentsEntity", "buildBinaryContentSegment failed", e);
		}
	}
	
	/**
	 * item must be non-null, since its path is read before any check; a missing file logs, writes
	 * nothing and returns false.
	 */
	static boolean writeAttachmentSegment(MultimediaFile item, OutputStream os)
	{
		boolean res = false;
		File f = new File(item.getFilePath());
		if (!f.exists()) {
			ErrorHandler.printLog("AttachmentsEntity", "attachfile not exist!", null);
		} else {
			StringBuilder buf = new StringBuilder(BUFFER_SIZE);
			
			buf.append("--");
    		buf.append(BOUNDARY);
    		buf.append("\r\n");
    		buf.append("Content-Disposition: form-data; name=\"userfile\"; filename=\"");
    		buf.append(item.getFileName());
    		buf.append("\"\r\n");
    		// Every attachment is labelled image/jpeg whatever its contents.
    		buf.append("Content-Type: image/jpeg\r\n");
    		buf.append("Content-Transfer-Encoding: binary\r\n\r\n");
    		
    		FileInputStream fis = null;
			try {
				// The file is opened before the part header is written, so an open failure emits
				// nothing for this part.
				fis = new FileInputStream(f);
	    		os.write(buf.toString().getBytes());
	    		byte[] b = new byte[BUFFER_SIZE];
	    		for (int n=0; n != -1; ) {
	    			n = fis.read(b, 0, b.length);
	    			if( n > 0)
	    				os.write(b, 0, n);
	    		}
	    		os.write("\r\n".getBytes("utf-8"));
	    		// Set only after the whole file and the trailing CRLF were written.
	    		res = true;
			} catch (Exception e) {
				ErrorHandler.printLog("AttachmentsEntity", "writeAttachmentSegment failed", e);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return res;
	}
}
