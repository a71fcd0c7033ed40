/*
 * Builds Netty-backed client and server channels, and wraps fresh channels in callers or service
 * gates. Each method checks sourceId, constructs a new channel from the given Properties and, for
 * the wrapper methods, passes that same Properties object to the wrapper too. Only the two channel
 * methods dispatch on YeeChannelType; the four wrapper methods always use Netty. No state is kept
 * between calls.
 */
package org.gardavan.yee.factory;

import java.util.Properties;

import org.apache.commons.lang3.Validate;
import org.gardavan.yee.caller.client.YeeClientChannelCaller;
import org.gardavan.yee.caller.server.YeeServerChannelCaller;
import org.gardavan.yee.channel.YeeClientChannel;
import org.gardavan.yee.channel.YeeServerChannel;
import org.gardavan.yee.netty.channel.NettyClientChannel;
import org.gardavan.yee.netty.channel.NettyServerChannel;
import org.gardavan.yee.rpc.client.YeeClientServiceGate;
import org.gardavan.yee.rpc.server.YeeServerServiceGate;

/**
 * Abstract and holding only static methods, so it is used without creating an instance.
 */
public abstract class YeeFactory {

	public static YeeClientChannel createYeeClientChannel(
			YeeChannelType yeeChannelType, String sourceId,
			Properties properties) {
		// Validate.notNull throws NullPointerException on a null type; Validate.notEmpty throws
		// NullPointerException on a null sourceId and IllegalArgumentException on "".
		Validate.notNull(yeeChannelType, "yeeChannelType is null!");
		Validate.notEmpty(sourceId, "sourceId is empty!");
		// Netty is the enum's only constant, so the else branch is reached only if more constants
		// are added to YeeChannelType.
		if (yeeChannelType == YeeChannelType.Netty) {
			return new NettyClientChannel(sourceId, properties);
		} else {
			throw new UnsupportedOperationException("Unsupported yee channel type!");
		}
	}

	public static YeeServerChannel createYeeServerChannel(
			YeeChannelType yeeChannelType, String sourceId,
			Properties properties) {
		Validate.notNull(yeeChannelType, "yeeChannelType is null!");
		Validate.notEmpty(sourceId, "sourceId is empty!");
		// Same dispatch as the client method, returning the server-side Netty channel.
		if (yeeChannelType == YeeChannelType.Netty) {
			return new NettyServerChannel(sourceId, properties);
		} else {
			throw new UnsupportedOperationException("Unsupported yee channel type!");
		}
	}

	/**
	 * 创建Yee客户端调用器
	 */
	public static YeeClientChannelCaller createYeeClientCaller(String sourceId, Properties properties) {
		Validate.notEmpty(sourceId, "sourceId is empty!");
		// No type argument is taken here; the client channel is always Netty.
		NettyClientChannel clientChannel = new NettyClientChannel(sourceId, properties);
		return new YeeClientChannelCaller(clientChannel, properties);
	}

	/**
	 * 创建Yee服务端调用器
	 */
	public static YeeServerChannelCaller createYeeServerCaller(String sourceId, Properties properties) {
		Validate.notEmpty(sourceId, "sourceId is empty!");
		NettyServerChannel serverChannel = new NettyServerChannel(sourceId, properties);
		return new YeeServerChannelCaller(serverChannel, properties);
	}

	/**
	 * 创建Yee客户端服务门
	 */
	public static YeeClientServiceGate createYeeServiceGate(String sourceId, Properties properties) {
		Validate.notEmpty(sourceId, "sourceId is empty!");
		NettyClientChannel clientChannel = new NettyClientChannel(sourceId, properties);
		return new YeeClientServiceGate(clientChannel, properties);
	}

	/**
	 * 创建Yee服务端服务门
	 */
	public static YeeServerServiceGate createYeeServerServiceGate(String sourceId, Properties properties) {
		Validate.notEmpty(sourceId, "sourceId is empty!");
		// Each call opens its own server channel, so two gates never share one.
		NettyServerChannel serverChannel = new NettyServerChannel(sourceId, properties);
		return new YeeServerServiceGate(serverChannel, properties);
	}
}
