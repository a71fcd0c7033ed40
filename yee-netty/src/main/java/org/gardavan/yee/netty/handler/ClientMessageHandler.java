/*
 * Hands each decoded inbound message, together with the channel it arrived on, to the client
 * decoupler; the message is not forwarded further down the pipeline.
 */
package org.gardavan.yee.netty.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.gardavan.yee.message.YeeMessage;
import org.gardavan.yee.netty.channel.ClientChannelDecoupler;

public class ClientMessageHandler extends ChannelInboundHandlerAdapter {

	protected ClientChannelDecoupler channelDecoupler;

	public ClientMessageHandler(ClientChannelDecoupler channelDecoupler) {
		this.channelDecoupler = channelDecoupler;
	}

	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// Assumes a decoder earlier in the pipeline produced a YeeMessage; any other object makes
		// this cast throw ClassCastException.
		YeeMessage yeeMessage = (YeeMessage) msg;
		channelDecoupler.onMessage(ctx.channel(), yeeMessage);
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		super.channelReadComplete(ctx);
	}
}
