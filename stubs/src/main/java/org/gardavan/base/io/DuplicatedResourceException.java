/*
 * Stand-in for the maker's unpublished helper library: only the members that Yee calls.
 */
package org.gardavan.base.io;

public class DuplicatedResourceException extends RuntimeException {
	public DuplicatedResourceException(String message) {
		super(message);
	}
}
