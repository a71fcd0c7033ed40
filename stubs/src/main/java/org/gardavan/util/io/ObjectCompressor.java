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
import java.util.zip.Inflater;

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
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!inflater.finished()) {
			int count = inflater.inflate(buffer);
			if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
				throw new DataFormatException("Truncated compressed data!");
			}
			bytes.write(buffer, 0, count);
		}
		inflater.end();
		try (ObjectInputStream in = new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray()))) {
			return in.readObject();
		}
	}
}
