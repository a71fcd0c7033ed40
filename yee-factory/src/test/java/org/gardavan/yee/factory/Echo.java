package org.gardavan.yee.factory;

/**
 * A service interface for the tests; the gates send its canonical name, so it is top-level.
 */
public interface Echo {
	String echo(String text);

	int add(int a, int b);

	void fail(String message);

	Object property(String name);

	String tell(Listener listener, String text);
}
