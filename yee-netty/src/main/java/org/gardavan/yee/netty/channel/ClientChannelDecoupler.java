/*
 * Operations a client channel offers to code that holds only a Netty channel: its id,
 * reconnecting, heartbeats and inbound messages.
 */
package org.gardavan.yee.netty.channel;

import io.netty.channel.Channel;

import org.gardavan.yee.message.YeeMessage;

public interface ClientChannelDecoupler {
	String getSourceId();

	void reconnect();

	void sendHeartbeat();

	void onMessage(Channel channel, YeeMessage yeeMessage);
}
