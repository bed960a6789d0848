/*
 * Streams a multipart request body: first a binary "content" part made by passing the provider's
 * text through TranEncoder.zipEncodeIntoStream with the stored spice and segment size, then one
 * part per attachment file, then the closing marker. The length is reported as unknown, and
 * getContent returns null, so the body exists only while writeTo runs.
 */
package com.jalvotra.expenser.frame.task;

import android.util.Log;

import com.jalvotra.expenser.frame.data.MultimediaFile;
import com.jalvotra.expenser.frame.utils.TranEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class AttachmentsEntity extends BaseMultiformEntity {

	/**
	 * writeTo calls getContent and getUserFiles once each per write.
	 */
	public static interface AttachmentsProvider {
		String getContent();
		
		ArrayList<MultimediaFile> getUserFiles();
	}
	
	private String mSpice;
	/**
	 * Passed unchanged to TranEncoder with mSpice.
	 */
	private int mSegSize;
	private AttachmentsProvider mProvider;
	
	public AttachmentsEntity(String spice, int segSize, AttachmentsProvider provider) {
		mSpice = spice;
		mSegSize = segSize;
		mProvider = provider;
	}
	
	@Override
	public Header getContentType() {
        BasicHeader header = new BasicHeader("Content-Type", MULTIPART_FORM_DATA + "; boundary=" + BOUNDARY);
		return header;
	}

	@Override
	public long getContentLength() {
		// Per the HttpEntity contract, -1 means the length is unknown ahead of time.
		return -1;
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException {
		//content is only written through writeTo
		return null;
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// With a null stream or provider, nothing is written and the call only logs.
		if( outstream != null && mProvider != null ) {
			ByteArrayOutputStream bos = null;
			ByteArrayInputStream bis = null;
			try {
				StringBuilder buf = new StringBuilder(BUFFER_SIZE);
				
				bos = TranEncoder.zipEncodeIntoStream(mProvider.getContent(), mSpice, mSegSize);
				// The encoded bytes are wrapped in a stream because the segment builder copies
				// from an InputStream.
				bis = new ByteArrayInputStream(bos.toByteArray());
				// Copy errors are logged inside the builder rather than thrown, so attachments are
				// still written afterwards.
				BaseMultiformEntity.buildBinaryContentSegment(bis, outstream);
				
				outstream.write(buf.toString().getBytes());
			} finally {
				if( bos != null ) {
					try {
						bos.close();
					} catch (Exception e) { }
				}
				
				if( bis != null ) {
					try {
						bis.close();
					} catch (Exception e) { }
				}
			}
			
			// A missing file makes writeAttachmentSegment return false, which is ignored, so that
			// part is skipped.
			ArrayList<MultimediaFile> attachments = mProvider.getUserFiles();
			if( attachments != null ) {
				for(MultimediaFile item : attachments) {
	        		BaseMultiformEntity.writeAttachmentSegment(item, outstream);
				}
			}
			
			// Sent whether or not any attachments were written.
			outstream.write(END_DATA.getBytes("utf-8"));
			outstream.flush();
		} else {
			Log.e(getClass().getName(), "illeagle outstream or provider!");
		}
	}

	public void setProvider(AttachmentsProvider provider) {
		mProvider = provider;
	}
}
