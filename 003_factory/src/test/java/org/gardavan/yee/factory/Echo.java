package org.gardavan.yee.factory;

/**
 * A service interface for the tests; the gates send its canonical name, so it is top-level.
 */
public interface Echo {
	String echo(String text);
}
