/*
 * Packs text for transfer as gzip followed by a repeating-key XOR, and unpacks it by XOR followed
 * by gunzip. XOR is its own inverse, so one private routine serves both directions. Both ends must
 * use the same spice and segSize.
 */
package com.jalvotra.expenser.frame.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 传输编码：发送时先压缩再按段用spice加密，接收时先解密再解压
 */
public class TranEncoder {

	public static ByteArrayOutputStream zipEncodeIntoStream(String content, String spice, int segSize) throws IOException {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		GZIPOutputStream zos = new GZIPOutputStream(zipped);
		zos.write(content.getBytes("utf-8"));
		zos.close();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] data = zipped.toByteArray();
		// Masks the compressed bytes in place, then copies them into the returned stream.
		encode(data, spice, segSize);
		bos.write(data);
		return bos;
	}

	public static ByteArrayOutputStream decodeUnzipIntoStream(InputStream in, String spice, int segSize) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		// segSize also sets the read buffer size, so it must be positive.
		byte[] buf = new byte[segSize];
		int n;
		while ((n = in.read(buf)) > 0) {
			raw.write(buf, 0, n);
		}
		// The whole reply is buffered in memory before unmasking, because each byte's key position
		// depends on its absolute offset.
		byte[] data = raw.toByteArray();
		encode(data, spice, segSize);
		GZIPInputStream zis = new GZIPInputStream(new java.io.ByteArrayInputStream(data));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		while ((n = zis.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		zis.close();
		return bos;
	}

	/** 每段从spice的第一个字节开始异或，编码与解码相同 */
	private static void encode(byte[] data, String spice, int segSize) throws IOException {
		byte[] key = spice.getBytes("utf-8");
		for (int i = 0; i < data.length; i++) {
			// The key index restarts at each segment boundary; e.g. segSize 4 with a 3-byte key
			// uses key bytes 0,1,2,0 and then 0,1,2,0 again. spice must be non-empty, or the
			// modulo throws ArithmeticException.
			data[i] ^= key[(i % segSize) % key.length];
		}
	}
}
