/*
 * Stand-in for the maker's unpublished helper library: only the members that Yee calls.
 */
package org.gardavan.lang.util;

public abstract class ClassLoaderUtils {
	/**
	 * The current thread's context class loader, else the one that loaded this class.
	 */
	public static ClassLoader getDefaultClassLoader() {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if (classLoader == null) {
			classLoader = ClassLoaderUtils.class.getClassLoader();
		}
		return classLoader;
	}
}
