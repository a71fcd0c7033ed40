/*
 * Stand-in for the maker's unpublished helper library: only the members that Yee calls.
 */
package org.gardavan.util.bizo;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

public abstract class UUIDUtils {
	/**
	 * A new random UUID in 22 URL-safe Base64 characters.
	 */
	public static String compressedUUID() {
		UUID uuid = UUID.randomUUID();
		byte[] bytes = ByteBuffer.allocate(16)
				.putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits()).array();
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
