/*
 * Stand-in for the maker's unpublished helper library: only the members that Yee calls.
 */
package org.gardavan.lang.util;

import java.lang.reflect.Method;

public abstract class ReflectionUtils {
	/**
	 * The method declared on the class or its nearest superclass, made accessible. Null types
	 * mean no parameters.
	 */
	public static Method getMethod(Class<?> clazz, String name,
			Class<?>[] types) throws NoSuchMethodException {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Method method = c.getDeclaredMethod(name, types);
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new NoSuchMethodException(clazz.getName() + "." + name);
	}
}
