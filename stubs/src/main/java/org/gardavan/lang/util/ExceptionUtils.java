/*
 * Stand-in for the maker's unpublished helper library: only the members that Yee calls.
 */
package org.gardavan.lang.util;

public abstract class ExceptionUtils {
	public static String stackTrace2String(Throwable throwable) {
		return org.apache.commons.lang3.exception.ExceptionUtils
				.getStackTrace(throwable);
	}
}
