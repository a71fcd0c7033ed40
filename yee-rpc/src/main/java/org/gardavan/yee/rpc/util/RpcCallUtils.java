/*
 * Turns Class arrays into name strings and back, so that parameter types can travel as text and be
 * rebuilt by the receiver. getClasses resolves each name in order, checking primitive names first
 * and then the given loader.
 */
package org.gardavan.yee.rpc.util;

public abstract class RpcCallUtils {

    public static String[] toClassNames(Class[] classes) {
	// The result keeps the input's order and length, so index i in the names matches index i in
	// the classes.
	String[] clazzNames = new String[classes.length];
	for (int i = 0; i < classes.length; i++) {
	    clazzNames[i] = classes[i].getName();
	}
	return clazzNames;
    }

    public static Class[] getClasses(String[] clazzNames,
	    ClassLoader classLoader) throws ClassNotFoundException {
	Class[] clazzes = new Class[clazzNames.length];
	for (int i = 0; i < clazzNames.length; i++) {
	    try {
		// Primitive names such as "int" go through this lookup first, because
		// ClassLoader.loadClass does not resolve them.
		Class clazz = getPrimitiveClass(clazzNames[i]);
		if (clazz != null) {
		    clazzes[i] = clazz;
		} else {
		    clazzes[i] = classLoader.loadClass(clazzNames[i]);
		}
	    } catch (ClassNotFoundException e) {
		// fall back to the caller's class loader
		clazzes[i] = Class.forName(clazzNames[i]);
	    }
	}
	return clazzes;
    }

    public static Class getPrimitiveClass(String clazzName) {
	if (clazzName.equals(int.class.getName())) {
	    return int.class;
	} else if (clazzName.equals(long.class.getName())) {
	    return long.class;
	} else if (clazzName.equals(float.class.getName())) {
	    return float.class;
	} else if (clazzName.equals(double.class.getName())) {
	    return double.class;
	} else if (clazzName.equals(short.class.getName())) {
	    return short.class;
	} else if (clazzName.equals(byte.class.getName())) {
	    return byte.class;
	} else if (clazzName.equals(char.class.getName())) {
	    return char.class;
	} else if (clazzName.equals(boolean.class.getName())) {
	    return boolean.class;
	}

	// A null result means the name is not one of the eight primitives, so getClasses goes on to
	// the class loader.
	return null;
    }
}
