package org.gardavan.yee.example;

/**
 * The example's service interface. It is top-level because the gates send its canonical name.
 */
public interface Greeter {
	String greet(String name);
}
