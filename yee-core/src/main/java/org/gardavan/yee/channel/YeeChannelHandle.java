/*
 * Link to one connected peer that gives its ID and IP and sends prebuilt messages to it.
 */
package org.gardavan.yee.channel;

import org.gardavan.base.biztypes.IpAddress;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.message.YeeMessage;

public interface YeeChannelHandle {

	public String getPeerId();

	public IpAddress getPeerIp();

	public void send(YeeMessage yeeMessage) throws CommunicationException;
}
