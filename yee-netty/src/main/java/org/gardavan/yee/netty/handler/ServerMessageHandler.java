/*
 * Passes each inbound YeeMessage, with the channel it arrived on, to the server decoupler. Any
 * other object is only reported by printing its class name to standard output.
 */
package org.gardavan.yee.netty.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.gardavan.yee.message.YeeMessage;
import org.gardavan.yee.netty.channel.ServerChannelDecoupler;

public class ServerMessageHandler extends ChannelInboundHandlerAdapter {

	protected ServerChannelDecoupler channelDecoupler;

	public ServerMessageHandler(ServerChannelDecoupler channelDecoupler) {
		this.channelDecoupler = channelDecoupler;
	}

	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (msg instanceof YeeMessage) {
			YeeMessage yeeMessage = (YeeMessage) msg;
			channelDecoupler.onMessage(ctx.channel(), yeeMessage);
		} else {
			// Such objects are neither passed down the pipeline nor handed to the decoupler.
			System.out.println(msg.getClass().getName());
		}
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		super.channelReadComplete(ctx);
	}
}
