/*
 * Stand-in for the maker's unpublished helper library: only the members that Yee calls.
 */
package org.gardavan.lang.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public abstract class BytesConvertor {
	/**
	 * A 4-byte big-endian length that counts itself, then the encoded string; null is written as
	 * an empty string.
	 */
	public static byte[] string2Bytes(String data, String charset)
			throws UnsupportedEncodingException {
		byte[] bytes = data == null ? new byte[0] : data.getBytes(charset);
		return ByteBuffer.allocate(4 + bytes.length).putInt(4 + bytes.length)
				.put(bytes).array();
	}
}
