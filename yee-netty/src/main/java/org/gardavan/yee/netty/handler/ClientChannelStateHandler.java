/*
 * Handles connection lifecycle on the client side. When the channel goes inactive, it logs the
 * remote address and asks the shared decoupler to reconnect. On an exception, it logs the stack
 * trace and closes the channel, which fires channelInactive and so also leads to a reconnect.
 */
package org.gardavan.yee.netty.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.gardavan.lang.util.ExceptionUtils;
import org.gardavan.yee.netty.channel.ClientChannelDecoupler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientChannelStateHandler extends ChannelInboundHandlerAdapter {

	// Logger
	private static final Logger logger = LoggerFactory.getLogger(ClientChannelStateHandler.class);

	protected ClientChannelDecoupler channelDecoupler;

	/**
	 * construct instance
	 *
	 */
	public ClientChannelStateHandler(ClientChannelDecoupler channelDecoupler) {
		this.channelDecoupler = channelDecoupler;
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		logger.info("Connection to server {} closed!", ctx.channel().remoteAddress().toString());
		// The reconnect is requested only after the inactive event has been passed down the
		// pipeline.
		channelDecoupler.reconnect();
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		super.exceptionCaught(ctx, cause);
		logger.warn(ExceptionUtils.stackTrace2String(cause));
		ctx.close();
	}

}
