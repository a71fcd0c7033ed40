/*
 * Connection and message callbacks NettyServerChannel implements for code holding only Netty
 * channels: activation, deactivation and decoded messages.
 */
package org.gardavan.yee.netty.channel;

import io.netty.channel.Channel;

import org.gardavan.yee.message.YeeMessage;

public interface ServerChannelDecoupler {
	String getSourceId();

	void activeChannel(Channel channel);

	void inactiveChannel(Channel channel);

	void onMessage(Channel channel, YeeMessage yeeMessage);
}
