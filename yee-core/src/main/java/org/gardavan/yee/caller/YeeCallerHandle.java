/*
 * Lets a call handler send a reply back to the message's sender.
 */
package org.gardavan.yee.caller;

import java.io.Serializable;

import org.gardavan.yee.exception.CommunicationException;

public interface YeeCallerHandle {
	void callback(Serializable object) throws CommunicationException;
}
