package org.gardavan.yee.factory;

/**
 * A second interface for the tests: named services and callback objects.
 */
public interface Listener {
	String heard(String text);
}
