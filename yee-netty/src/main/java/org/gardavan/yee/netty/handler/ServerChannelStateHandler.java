/*
 * Netty inbound handler on server connections that tells a ServerChannelDecoupler when a
 * connection becomes active or inactive, and closes connections that go idle or raise an
 * exception. Closing leads Netty to fire channelInactive, so idle and failed connections also
 * reach the decoupler through the same path.
 */
package org.gardavan.yee.netty.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;

import org.gardavan.lang.util.ExceptionUtils;
import org.gardavan.yee.netty.channel.ServerChannelDecoupler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerChannelStateHandler extends ChannelInboundHandlerAdapter {

	// Logger
	private static final Logger logger = LoggerFactory.getLogger(ServerChannelStateHandler.class);

	/**
	 * Receives each connection's activation and deactivation from this handler.
	 */
	protected ServerChannelDecoupler channelDecoupler;

	public ServerChannelStateHandler(ServerChannelDecoupler channelDecoupler) {
		this.channelDecoupler = channelDecoupler;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		super.channelActive(ctx);
		// The superclass forwards the event down the pipeline first; the decoupler is told
		// afterwards.
		channelDecoupler.activeChannel(ctx.channel());
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		channelDecoupler.inactiveChannel(ctx.channel());
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof IdleStateEvent) {
			// nothing heard from the client within the idle time
			logger.info("Connection from client {} is idle, closed!", ctx.channel().remoteAddress());
			// Closing here makes channelInactive run, which removes the connection through the
			// decoupler.
			ctx.close();
		} else {
			// Other user events are passed on unchanged to later handlers.
			super.userEventTriggered(ctx, evt);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		logger.warn(ExceptionUtils.stackTrace2String(cause));
		// The exception is logged and the connection closed instead of passing the exception
		// further along the pipeline.
		ctx.close();
	}
}
