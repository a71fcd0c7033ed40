/*
 * Runs a TCP server that accepts clients, drops those outside ipRangeList and routes messages by
 * the id each client announces. activeChannel registers an accepted connection in channelHandleMap
 * under its Netty channel id. An exchange-id message in onMessage binds that handle to the
 * client's id in idChannelHandleMap and echoes the message back. inactiveChannel removes both
 * entries and reports the break. Peer lookups use only idChannelHandleMap, a HashMap touched only
 * under its own lock; a reused id goes to the newer connection from the same host name, while one
 * from another host is refused with an id-conflict message.
 */
package org.gardavan.yee.netty.channel;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.gardavan.base.biztypes.IpAddress;
import org.gardavan.yee.channel.AbstractYeeServerChannel;
import org.gardavan.yee.channel.ChannelPropsHelper;
import org.gardavan.yee.channel.YeeChannelHandle;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.exception.ConnectionException;
import org.gardavan.yee.message.BodyDataType;
import org.gardavan.yee.message.YeeMessage;
import org.gardavan.yee.message.YeeMessageUtils;
import org.gardavan.yee.netty.handler.ServerChannelStateHandler;
import org.gardavan.yee.netty.handler.ServerMessageHandler;
import org.gardavan.yee.netty.handler.YeeMessageDecoder;
import org.gardavan.yee.netty.handler.YeeMessageEncoder;

public class NettyServerChannel extends AbstractYeeServerChannel
		implements ServerChannelDecoupler {
	/**
	 * Reported by getLocalIp: the resolved server host, or IpAddress(0L) when no host is
	 * configured or it does not resolve.
	 */
	protected IpAddress serverAddress;
	protected String serverHost;
	protected int port;
	protected ServerBootstrap bootstrap;
	protected NioEventLoopGroup bossGroup;
	protected NioEventLoopGroup workGroup;
	protected Channel channel;
	/**
	 * Used only by the deprecated reconnect, which gives up once retries reaches this count.
	 */
	protected int failureRetries;
	protected int retries;
	/**
	 * Peer id to handle, holding only connections that have sent an exchange-id message; every
	 * access synchronizes on the map.
	 */
	protected Map<String, ChannelHandle> idChannelHandleMap = new HashMap<String, ChannelHandle>();
	// connections come and go on several worker threads
	protected Map<String, ChannelHandle> channelHandleMap = new ConcurrentHashMap<String, ChannelHandle>();
	protected boolean opened = false;

	public NettyServerChannel(String sourceId, Properties properties) {
		super(sourceId, properties);
		initialize();
	}

	/**
	 * serverHost may be null or empty here, and only a non-empty host is resolved. An
	 * UnknownHostException keeps the 0L address, while serverHost is still used for binding.
	 */
	protected void initialize() {
		serverHost = ChannelPropsHelper.getServerAddress(props);
		this.serverAddress = new IpAddress(0L);
		if (!ObjectUtils.isEmpty(serverHost)) {
			try {
				InetAddress inetAddress = InetAddress.getByName(serverHost);
				this.serverAddress = new IpAddress(inetAddress.getAddress());
			} catch (UnknownHostException ignore) {
			}
		}

		port = ChannelPropsHelper.getServerPort(props);
	}

	protected boolean isConnected() {
		if (channel == null) {
			return false;
		}
		return channel.isActive();
	}

	/**
	 * Looks the handle up under the lock but sends outside it. A destination with no bound id,
	 * including a client that connected but never sent its id, gets a CommunicationException.
	 */
	protected void innerSend(YeeMessage yeeMessage)
			throws CommunicationException {
		ChannelHandle channelHandle;
		synchronized (idChannelHandleMap) {
			channelHandle = idChannelHandleMap.get(yeeMessage.getDestination());
		}
		if (channelHandle != null) {
			channelHandle.send(yeeMessage);
			return;
		}
		throw new CommunicationException(String
				.format("Channel of destination '%s' doesn't exist!",
						yeeMessage.getDestination()));
	}

	@Override
	public IpAddress getPeerIp(String peerId) {
		ChannelHandle channelHandle;
		synchronized (idChannelHandleMap) {
			channelHandle = idChannelHandleMap.get(peerId);
		}
		if (channelHandle != null) {
			return channelHandle.getPeerIp();
		}
		return null;
	}

	@Override
	public IpAddress getLocalIp() {
		return serverAddress;
	}

	@Override
	public Set<String> getAllPeerIds() {
		// Returns a copy taken under the lock, so callers can iterate it while connections change.
		synchronized (idChannelHandleMap) {
			return new HashSet<String>(idChannelHandleMap.keySet());
		}
	}

	/**
	 * One per accepted connection: peerIp and channel are set in activeChannel, and peerId stays
	 * null until bindChannel.
	 */
	protected class ChannelHandle implements YeeChannelHandle {
		protected String peerId;
		protected IpAddress peerIp;
		protected Channel channel;

		public ChannelHandle() {
			super();
		}

		public void setPeerId(String peerId) {
			Validate.notEmpty(peerId, "peerId is empty!");
			this.peerId = peerId;
		}

		public void setPeerIp(IpAddress peerIp) {
			Validate.notNull(peerIp, "peerIp is null!");
			this.peerIp = peerIp;
		}

		public String getPeerId() {
			return peerId;
		}

		public IpAddress getPeerIp() {
			return peerIp;
		}

		public Channel getChannel() {
			return channel;
		}

		public void setChannel(Channel channel) {
			this.channel = channel;
		}

		public void send(YeeMessage yeeMessage) throws CommunicationException {
			channel.writeAndFlush(yeeMessage);
		}

	}

	public void activeChannel(Channel channel) {
		// Skips the server's own listening channel. A client rejected by ipRangeList is closed
		// without a handle, so its later inactiveChannel call returns at once.
		if (channel == this.channel) {
			return;
		}
		IpAddress ip = new IpAddress(
				((InetSocketAddress) channel.remoteAddress()).getAddress());
		if (ipRangeList.inRange(ip)) {
			ChannelHandle channelHandle = new ChannelHandle();
			channelHandle.setPeerIp(ip);
			channelHandle.setChannel(channel);
			// Keyed by the short text of the Netty channel id, which inactiveChannel and
			// bindChannel use to find the handle again.
			channelHandleMap.put(channel.id().asShortText(), channelHandle);
		} else {
			channel.close();
			logger.info(String.format("Client ip '%s' is unacceptable!", ip));
		}
	}

	/**
	 * A second call for the same channel finds no entry and returns; this happens when
	 * checkChannel has already dropped a channel and that channel's own inactive event follows.
	 */
	public void inactiveChannel(Channel channel) {
		ChannelHandle channelHandle = channelHandleMap
				.remove(channel.id().asShortText());
		if (channelHandle == null) {
			return;
		}
		synchronized (idChannelHandleMap) {
			// In the replacement path, checkChannel calls this before bindChannel stores the new
			// handle under the same id.
			idChannelHandleMap.remove(channelHandle.getPeerId());
		}
		// a channel that never sent its id was never reported as connected
		if (connectionListener != null && channelHandle.getPeerId() != null) {
			connectionListener.onBreaked(channelHandle.getPeerId());
		}
		channelHandle.getChannel().close();
	}

	/**
	 * Does nothing for a channel without a handle, such as one rejected in activeChannel.
	 */
	protected void bindChannel(Channel channel, String id) {
		ChannelHandle channelHandle = channelHandleMap
				.get(channel.id().asShortText());
		if (channelHandle == null) {
			return;
		}
		channelHandle.setPeerId(id);
		// bound first, so the listener can send to the new peer
		synchronized (idChannelHandleMap) {
			idChannelHandleMap.put(id, channelHandle);
		}
		if (connectionListener != null) {
			connectionListener.onConnected(id);
		}
	}

	@Deprecated
	protected void reconnect() {
		if (!opened) {
			return;
		}
		if (channel != null && channel.isActive()) {
			return;
		}
		if (retries++ == failureRetries) {
			unlock();
			try {
				close();
			} catch (Throwable e1) {
			}
			logger.info("Failed to bind!");
			return;
		}
		ChannelFuture future = null;
		if (serverHost != null) {
			future = bootstrap.bind(serverHost, port);
		} else {
			future = bootstrap.bind(port);
		}
		future.addListener(new ChannelFutureListener() {

			public void operationComplete(ChannelFuture bindFuture)
					throws Exception {
				if (bindFuture.isSuccess()) {
					channel = bindFuture.channel();
					retries = 0;
					logger.info("Start server successfully!");
				} else {
					long retryInterval = ChannelPropsHelper
							.getRetryInterval(props);
					logger.info(
							"Start server failed! try connect after {} millionseconds!",
							retryInterval);
					bindFuture.channel().eventLoop().schedule(
							new Runnable() {

								public void run() {
									reconnect();
								}
							}, retryInterval, TimeUnit.MILLISECONDS);
				}
			}
		});
	}

	protected void innerOpen() throws ConnectionException {
		if (opened) {
			return;
		}
		opened = true;
		try {
			this.bootstrap = new ServerBootstrap();
			bossGroup = new NioEventLoopGroup(
					ChannelPropsHelper.getServerBossThreads(props));
			workGroup = new NioEventLoopGroup(
					ChannelPropsHelper.getServerWorkThreads(props));
			// bossGroup accepts connections and workGroup runs the client channels. The backlog
			// and logging handler apply to the listening socket, while keep-alive and
			// ChildChannelHandler apply to each accepted connection.
			this.bootstrap.group(bossGroup, workGroup)
					.channel(NioServerSocketChannel.class)
					.option(ChannelOption.SO_BACKLOG,
							ChannelPropsHelper.getServerBacklog(props))
					.childOption(ChannelOption.SO_KEEPALIVE, true)
					.handler(new LoggingHandler(LogLevel.INFO))
					.childHandler(new ChildChannelHandler());

			// sync() blocks until the bind finishes and rethrows its failure, which the catch
			// turns into a ConnectionException after shutting down both groups.
			if (serverHost != null) {
				channel = bootstrap.bind(serverHost, port).sync().channel();
			} else {
				channel = bootstrap.bind(port).sync().channel();
			}
			logger.info("Server started!");
		} catch (Throwable t) {
			// Reset so that a later innerOpen can retry.
			opened = false;
			// a group is null when its own constructor threw
			if (bossGroup != null) {
				bossGroup.shutdownGracefully();
			}
			if (workGroup != null) {
				workGroup.shutdownGracefully();
			}
			throw new ConnectionException(t);
		}
	}

	public void onMessage(Channel channel, YeeMessage yeeMessage) {
		// An exchange-id message is checked against bound ids, bound, and sent back with source
		// and destination swapped, so the client learns this server's sourceId as its peer id.
		if (yeeMessage.getMessageType().equals(YeeMessageUtils.YM_EXCHANGE_ID)) {
			if (!checkChannel(channel, yeeMessage)) {
				return;
			}
			bindChannel(channel, yeeMessage.getSourceId());
			yeeMessage.setDestination(yeeMessage.getSourceId());
			yeeMessage.setSourceId(sourceId);
			channel.writeAndFlush(yeeMessage);
			return;
		}
		super.onMessage(yeeMessage);
	}

	/**
	 * Compares the host names of the two remote addresses, which can trigger a reverse DNS lookup.
	 * Example: id A is bound from host h1; a new A from h1 replaces the old connection and returns
	 * true, while a new A from h2 is sent an id-conflict message, closed, and false is returned.
	 */
	protected boolean checkChannel(Channel channel, YeeMessage yeeMessage) {
		ChannelHandle channelHandle = null;
		synchronized (idChannelHandleMap) {
			channelHandle = idChannelHandleMap.get(yeeMessage.getSourceId());
		}
		if(channelHandle != null) {
			if(!((InetSocketAddress) channel.remoteAddress()).getHostName().equalsIgnoreCase(((InetSocketAddress) channelHandle.getChannel()
					.remoteAddress()).getHostName())) {
				logger.warn(
						"The same id channel '{}:{}' has been existed,close new channel '{}'",
						new Object[] {yeeMessage.getSourceId(),
								channelHandle.getChannel().remoteAddress()
										.toString(),
								channel.remoteAddress().toString() });
				closeConflictedIdChannel(yeeMessage.getSourceId(), channel);
				return false;
			}
			logger.warn(
					"Close existed  channel '{}' : {}",
					yeeMessage.getSourceId(),
					channelHandle.getChannel().remoteAddress()
							.toString());
			inactiveChannel(channelHandle.getChannel());
		}
		return true;
	}

	protected void closeConflictedIdChannel(String sourceId, Channel channel) {
		// The conflict message is addressed to the refused client's id, and its write is queued
		// before inactiveChannel closes the channel.
		YeeMessage yeeMessage = createYeeMessage(null, sourceId,
				BodyDataType.ByteArray, YeeMessageUtils.YM_ID_CONFLICT, null);
		channel.writeAndFlush(yeeMessage);
		inactiveChannel(channel);
	}

	@Override
	protected YeeChannelHandle getChannelHandle(String peerId) {
		// Returns null for an id that is not bound.
		synchronized (idChannelHandleMap) {
			return idChannelHandleMap.get(peerId);
		}
	}

	protected class ChildChannelHandler extends ChannelInitializer<SocketChannel> {

		@Override
		protected void initChannel(SocketChannel socketChannel) throws Exception {
			ChannelPipeline p = socketChannel.pipeline();
			// The all-idle timeout is 1.5 times the idle interval; for example, 10000 ms gives
			// 15000 ms. With the same interval on both sides, a client that writes at least once
			// per interval keeps it from firing.
			p.addLast(new IdleStateHandler(0, 0, (int) (1.5 * ChannelPropsHelper
					.getIdleInterval(props)), TimeUnit.MILLISECONDS));
			p.addLast(new YeeMessageEncoder());
			// The decoder comes before the state and message handlers, so inbound data passes it
			// before reaching them.
			p.addLast(new YeeMessageDecoder());
			p.addLast(new ServerChannelStateHandler(NettyServerChannel.this));
			p.addLast(new ServerMessageHandler(NettyServerChannel.this));
		}
	}

	/**
	 * opened is cleared first, and both groups are shut down in finally even if closing the
	 * listening channel throws; accepted connections run on workGroup.
	 */
	protected void innerClose() {
		if (!opened) {
			return;
		}
		opened = false;
		try {
			if (channel != null) {
				channel.close();
				channel = null;
			}
		} finally {
			bossGroup.shutdownGracefully();
			workGroup.shutdownGracefully();
		}
	}

	@Override
	public void close(String peerId) {
		ChannelHandle channelHandle;
		synchronized (idChannelHandleMap) {
			channelHandle = idChannelHandleMap.get(peerId);
		}
		if (channelHandle == null) {
			return;
		}
		channelHandle.channel.close();
	}
}
