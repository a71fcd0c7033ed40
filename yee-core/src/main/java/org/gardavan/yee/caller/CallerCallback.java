/*
 * Receives an asynchronous call's outcome: a response or an exception.
 */
package org.gardavan.yee.caller;

import java.io.Serializable;

public interface CallerCallback {
	void onCallback(String source, String dataType, Serializable object);
}
