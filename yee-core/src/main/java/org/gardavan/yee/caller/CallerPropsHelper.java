/*
 * Reads the caller's concurrency limit and call expiration from Properties, using the defaults
 * when a key is absent and clamping any present value into a fixed inclusive range.
 */
package org.gardavan.yee.caller;

import java.util.Properties;

import org.gardavan.base.types.DataTypeUtils;

public abstract class CallerPropsHelper {
	public final static String PROP_YC_CONCURRENT_MAX = "yc.concurrent.max";

	public final static String PROP_YC_CALL_EXPIRATION = "yc.calling.expiration";

	public final static int DEFAULT_YC_CONCURRENT_MAX = 100;

	public final static int MIN_YC_CONCURRENT_MAX = 20;

	public final static int MAX_YC_CONCURRENT_MAX = 1000;

	public final static int DEFAULT_YC_CALL_EXPIRATION = 2000;

	public final static int MIN_YC_CALL_EXPIRATION = 1000;

	public final static int MAX_YC_CALL_EXPIRATION = 300000;

	public static int getMaxConcurrent(Properties props) {
		String prop = props.getProperty(PROP_YC_CONCURRENT_MAX);
		if (prop == null) {
			return DEFAULT_YC_CONCURRENT_MAX;
		}
		// Example: "5" is raised to 20 and "5000" is lowered to 1000.
		int maxConcurrent = DataTypeUtils.intValue(prop);
		return correctMacConcurrent(maxConcurrent);
	}

	public static long getCallingExpiration(Properties props) {
		String prop = props.getProperty(PROP_YC_CALL_EXPIRATION);
		if (prop == null) {
			return DEFAULT_YC_CALL_EXPIRATION;
		}
		// The value is parsed as an int and then widened. For example, "500" becomes 1000 and
		// "600000" becomes 300000.
		long expiration = DataTypeUtils.intValue(prop);
		return correctCallingExpiration(expiration);
	}

	/**
	 * The bounds are inclusive, so 20 and 1000 pass through unchanged.
	 */
	public static int correctMacConcurrent(int maxConcurrent) {
		if (maxConcurrent < MIN_YC_CONCURRENT_MAX) {
			return MIN_YC_CONCURRENT_MAX;
		}
		if (maxConcurrent > MAX_YC_CONCURRENT_MAX) {
			return MAX_YC_CONCURRENT_MAX;
		}
		return maxConcurrent;
	}

	public static long correctCallingExpiration(long expiration) {
		if (expiration < MIN_YC_CALL_EXPIRATION) {
			return MIN_YC_CALL_EXPIRATION;
		}
		if (expiration > MAX_YC_CALL_EXPIRATION) {
			return MAX_YC_CALL_EXPIRATION;
		}
		return expiration;
	}
}
