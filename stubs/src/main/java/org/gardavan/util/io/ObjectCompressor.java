/*
 * Stand-in for the maker's unpublished helper library: only the members that Yee calls.
 */
package org.gardavan.util.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.DataFormatException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Java serialization, deflated.
 */
public abstract class ObjectCompressor {
	public static byte[] compress(Serializable object) throws IOException {
		if (object == null) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(
				new DeflaterOutputStream(bytes))) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	public static Object decompress(byte[] data) throws IOException,
			ClassNotFoundException, DataFormatException {
		if (data == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(
				new InflaterInputStream(new ByteArrayInputStream(data)))) {
			return in.readObject();
		}
	}
}
