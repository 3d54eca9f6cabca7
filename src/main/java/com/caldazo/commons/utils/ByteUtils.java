/*
 * Static byte helpers: gzip compression and expansion of whole in-memory arrays, plus hex
 * rendering for logs.
 */
package com.caldazo.commons.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class ByteUtils {

	private ByteUtils() {
	}

	public static byte[] gzipCompress(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the gzip stream at the end of the try block writes the gzip trailer. Only then
		// is out read, so the result is a complete stream.
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(data);
		}
		return out.toByteArray();
	}

	public static byte[] gzipDecompress(byte[] data) throws IOException {
		try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return gzip.readAllBytes();
		}
	}

	/**
	 * The bytes in hex, two digits each, with a space between bytes when spaced is true.
	 */
	public static String binaryToHexString(byte[] data, boolean spaced) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (spaced && i > 0) {
				sb.append(' ');
			}
			// Masking with 0xff maps negative bytes to 0-255, so -1 prints as ff. For example,
			// {0x0a, -1} with spaced true gives "0a ff".
			sb.append(String.format("%02x", data[i] & 0xff));
		}
		return sb.toString();
	}
}
