/*
 * Stand-in for the maker's unpublished helper library: only the members that Yee calls.
 */
package org.gardavan.base.exceptions;

public class DydkException extends Exception {
	public DydkException(String message) {
		super(message);
	}

	public DydkException(String message, Throwable cause) {
		super(message, cause);
	}

	public DydkException(Throwable cause) {
		super(cause);
	}
}
