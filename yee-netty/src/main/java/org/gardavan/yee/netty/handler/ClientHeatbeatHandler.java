/*
 * Turns Netty idle-state events into heartbeats: each IdleStateEvent reaching this handler makes
 * the decoupler send one heartbeat, while every other user event is passed on unchanged so later
 * handlers still receive it.
 */
package org.gardavan.yee.netty.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;

import org.apache.commons.lang3.Validate;
import org.gardavan.yee.netty.channel.ClientChannelDecoupler;

public class ClientHeatbeatHandler extends ChannelInboundHandlerAdapter {

	protected ClientChannelDecoupler channelDecoupler;

	public ClientHeatbeatHandler(ClientChannelDecoupler channelDecoupler) {
		// A null decoupler fails here with a NullPointerException instead of at the first idle
		// event.
		Validate.notNull(channelDecoupler, "channelDecoupler is null!");
		this.channelDecoupler = channelDecoupler;
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof IdleStateEvent) {
			// send heartbeat to the channel!
			channelDecoupler.sendHeartbeat();
		} else {
			super.userEventTriggered(ctx, evt);
		}
	}
}
