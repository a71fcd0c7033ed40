/*
 * Stand-in for the maker's unpublished helper library: only the members that Yee calls.
 */
package org.gardavan.base.types;

public abstract class DataTypeUtils {
	public static int intValue(String value) {
		return Integer.parseInt(value.trim());
	}

	public static long longValue(String value) {
		return Long.parseLong(value.trim());
	}

	public static boolean booleanValue(String value) {
		return Boolean.parseBoolean(value.trim());
	}
}
