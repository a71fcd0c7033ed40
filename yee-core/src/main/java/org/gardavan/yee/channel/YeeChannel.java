/*
 * Contract for a messaging endpoint: open and close it and register listeners. It sends a String,
 * Serializable or byte[] body with a message type to a destination and returns the new message's
 * ID. setInactiveBlocking chooses whether sends wait while disconnected.
 */
package org.gardavan.yee.channel;

import java.io.Serializable;

import org.gardavan.base.biztypes.IpAddress;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.exception.ConnectionException;

public interface YeeChannel {

	public String getSourceId();

	public IpAddress getLocalIp();

	public void open() throws ConnectionException;

	public void close() throws ConnectionException;

	public String send(String destination, String dataType, String data)
			throws CommunicationException;

	public String send(String destination, String dataType,
			Serializable data) throws CommunicationException;

	public String send(String destination, String dataType, byte[] data)
			throws CommunicationException;

	public void setInactiveBlocking(boolean inactiveBlocking);

	public void setMessageListener(YeeChannelListener messageListener);

	public void setConnectionListener(YeeConnectionListener connectionListener);
}
