/*
 * Keeps one client connection to a server chosen by serverSelector and passes its traffic through
 * a Netty pipeline. innerOpen builds the bootstrap and event loop group, sets opened, then calls
 * reconnect, which connects asynchronously. On success reconnect stores channel, records the
 * server IP and sends the client id; on failure it schedules another reconnect after the
 * selector's retry interval. The server's id comes back in an exchange-id message that onMessage
 * stores in serverHandle, the single handle every send goes through. The opened and idConflicted
 * flags gate reconnect, so closing or an id conflict ends the retry loop.
 */
package org.gardavan.yee.netty.channel;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoop;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.Validate;
import org.gardavan.base.biztypes.IpAddress;
import org.gardavan.yee.channel.AbstractYeeClientChannel;
import org.gardavan.yee.channel.ChannelPropsHelper;
import org.gardavan.yee.channel.DefaultHeartbeatPayload;
import org.gardavan.yee.channel.YeeChannelHandle;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.exception.ConnectionException;
import org.gardavan.yee.message.YeeMessage;
import org.gardavan.yee.message.YeeMessageUtils;
import org.gardavan.yee.netty.handler.ClientChannelStateHandler;
import org.gardavan.yee.netty.handler.ClientHeatbeatHandler;
import org.gardavan.yee.netty.handler.ClientMessageHandler;
import org.gardavan.yee.netty.handler.YeeMessageDecoder;
import org.gardavan.yee.netty.handler.YeeMessageEncoder;
import org.gardavan.yee.selector.CommonServerInfo;
import org.gardavan.yee.selector.CommonServerInfoParser;
import org.gardavan.yee.selector.ServerInfoParser;

public class NettyClientChannel extends AbstractYeeClientChannel
		implements ClientChannelDecoupler {
	/**
	 * Built in innerOpen and reused by every connect attempt in reconnect.
	 */
	protected Bootstrap bootstrap;
	protected NioEventLoopGroup workGroup;
	/**
	 * Current connection: null before the first successful connect and after innerClose; a failed
	 * attempt leaves the previous, inactive channel here.
	 */
	protected Channel channel;
	protected boolean opened = false;
	/**
	 * Set when the server reports an id conflict; from then on reconnect returns without
	 * connecting.
	 */
	protected boolean idConflicted = false;
	/**
	 * The single handle for the one server: its peer id is null until the server answers the
	 * exchange-id message, and its IP is set on each successful connect.
	 */
	protected ChannelHandle serverHandle;

	public NettyClientChannel(String sourceId, Properties props) {
		super(sourceId, props);
		this.serverHandle = new ChannelHandle();
		this.heartbeatPayload = new DefaultHeartbeatPayload();
	}

	protected ServerInfoParser getServerInfoParser() {
		return new CommonServerInfoParser();
	}

	protected boolean isConnected() {
		if (channel == null) {
			return false;
		}
		return channel.isActive();
	}

	/**
	 * The write future is not checked, so a failed write raises no CommunicationException here;
	 * channel must already be set.
	 */
	protected void innerSend(YeeMessage yeeMessage)
			throws CommunicationException {
		channel.writeAndFlush(yeeMessage);
	}

	@Override
	public String getPeerId() {
		return serverHandle.getPeerId();
	}

	@Override
	public IpAddress getPeerIp() {
		return serverHandle.getPeerIp();
	}

	/**
	 * Reads the local side of the current socket, so it needs a channel from a successful connect;
	 * while channel is null this throws a NullPointerException.
	 */
	@Override
	public IpAddress getLocalIp() {
		InetSocketAddress inetAddress = (InetSocketAddress) channel
				.localAddress();
		return new IpAddress(inetAddress.getAddress());
	}

	protected void innerOpen() throws ConnectionException {
		if (opened) {
			return;
		}
		// Set before reconnect runs, because reconnect returns at once while opened is false.
		opened = true;
		try {
			this.bootstrap = new Bootstrap();
			workGroup = new NioEventLoopGroup(
					ChannelPropsHelper.getClientWorkThreads(props));
			this.bootstrap.group(workGroup).channel(NioSocketChannel.class)
					.handler(new ChannelInitializer<SocketChannel>() {

						@Override
						protected void initChannel(SocketChannel socketChannel)
								throws Exception {
							ChannelPipeline p = socketChannel.pipeline();
							// Writer-idle timeout only: after getIdleInterval ms with no write, an
							// idle event goes to the handlers added after this one, starting with
							// the heartbeat handler.
							p.addLast(new IdleStateHandler(0, ChannelPropsHelper
									.getIdleInterval(props), 0,
									TimeUnit.MILLISECONDS));
							p.addLast(new ClientHeatbeatHandler(
									NettyClientChannel.this));
							p.addLast(new ClientChannelStateHandler(
									NettyClientChannel.this));
							p.addLast(new YeeMessageEncoder());
							// Placed ahead of ClientMessageHandler so that inbound data passes the
							// decoder before reaching it.
							p.addLast(new YeeMessageDecoder());
							p.addLast(new ClientMessageHandler(
									NettyClientChannel.this));
						}
					});
			reconnect();
		} catch (Throwable t) {
			// Reset so that a later innerOpen can try again instead of returning at once.
			opened = false;
			// null when its own constructor threw
			if (workGroup != null) {
				workGroup.shutdownGracefully();
			}
			throw new ConnectionException(t);
		}
	}

	/**
	 * Makes one asynchronous connect attempt to the next server from serverSelector. It does
	 * nothing when not opened, after an id conflict, or while a channel is active.
	 */
	public void reconnect() {
		if (!opened || idConflicted) {
			return;
		}
		if (channel != null && channel.isActive()) {
			return;
		}
		// A server that was already identified is reported broken before the new attempt, through
		// threadPoolExecutor rather than on the calling thread.
		if (serverHandle.getPeerId() != null && connectionListener != null) {
			threadPoolExecutor
					.execute(new ConnectionNotifyTask(serverHandle.getPeerId(),
							false));
		}
		final CommonServerInfo serverInfo = (CommonServerInfo) serverSelector
				.select();
		// A null selection means no server is left to try: the lock is released and the channel
		// closed. Errors from close are swallowed so this path returns normally.
		if (serverInfo == null) {
			unlock();
			try {
				close();
			} catch (Throwable e1) {
			}
			logger.info("Failed to connect all servers, communication exit!");
			return;
		}
		ChannelFuture future = bootstrap.connect(serverInfo.getServerIp(),
				serverInfo.getPort());
		future.addListener(new ChannelFutureListener() {

			public void operationComplete(ChannelFuture connectFuture)
					throws Exception {
				if (connectFuture.isSuccess()) {
					// channel is stored first so that isConnected, innerSend and sendHeartbeat see
					// the new connection.
					channel = connectFuture.channel();
					serverHandle.setPeerIp(getChannelIp(channel));
					sendClientId();
					// The selector is reset only here and in innerClose; failed attempts leave its
					// state as select() changed it.
					serverSelector.reset();
					unlock();
					logger.info("Connect to server {}:{} successfully!",
							serverInfo.getServerIp(),
							serverInfo.getPort());
				} else {
					long retryInterval = serverSelector.getRetryInterval();
					logger.info(
							"Failed to connect to server {}:{}, try connect after {} millionseconds!",
							serverInfo.getServerIp(),
							serverInfo.getPort(), retryInterval);
					// The retry runs on the failed channel's event loop, which belongs to
					// workGroup and outlives that channel. For example, a retry interval of 3000
					// calls reconnect again 3000 ms later.
					NioEventLoop eventloop = (NioEventLoop) connectFuture
							.channel().eventLoop();
					eventloop.schedule(new Runnable() {

						public void run() {
							reconnect();
						}
					}, retryInterval, TimeUnit.MILLISECONDS);
				}
			}
		});
	}

	protected IpAddress getChannelIp(Channel channel) {
		InetSocketAddress isa = (InetSocketAddress) channel.remoteAddress();
		return new IpAddress(isa.getAddress());
	}

	@Override
	protected YeeChannelHandle getChannelHandle(String peerId) {
		return serverHandle;
	}

	protected class ChannelHandle implements YeeChannelHandle {
		protected String peerId;
		protected IpAddress peerIp;

		public ChannelHandle() {
			super();
		}

		public void setPeerId(String peerId) {
			// Validate.notEmpty throws NullPointerException for null and IllegalArgumentException
			// for an empty id.
			Validate.notEmpty(peerId, "peerId is empty!");
			this.peerId = peerId;
		}

		public void setPeerIp(IpAddress peerIp) {
			Validate.notNull(peerIp, "peerIp is null!");
			this.peerIp = peerIp;
		}

		@Override
		public String getPeerId() {
			return peerId;
		}

		@Override
		public IpAddress getPeerIp() {
			return peerIp;
		}

		@Override
		public void send(YeeMessage yeeMessage) throws CommunicationException {
			innerSend(yeeMessage);
		}

	}

	/**
	 * A failed write closes the channel, turning a broken link into an inactive channel.
	 */
	public void sendHeartbeat() {
		YeeMessage yeeMessage = createHeartbeatMessage();
		channel.writeAndFlush(yeeMessage)
				.addListener(ChannelFutureListener.CLOSE_ON_FAILURE);
	}

	public void onMessage(Channel channel, YeeMessage yeeMessage) {
		// Only an exchange-id addressed to this sourceId counts. The server echoes the client's
		// message with source and destination swapped, so its source id is the server's id; other
		// exchange-id messages fall through to super.onMessage.
		if (yeeMessage.getMessageType().equals(YeeMessageUtils.YM_EXCHANGE_ID)
				&& yeeMessage.getDestination().equals(sourceId)) {
			serverHandle.setPeerId(yeeMessage.getSourceId());
			if (connectionListener != null) {
				threadPoolExecutor.execute(new ConnectionNotifyTask(
						yeeMessage.getSourceId(), true));
			}
			return;
		}
		if (yeeMessage.getMessageType().equals(YeeMessageUtils.YM_ID_CONFLICT)) {
			// Only marks the conflict: the channel stays open here, but once it drops, reconnect
			// no longer reconnects.
			idConflicted = true;
			logger.warn(String.format("Id '%s' is conflicted!", sourceId));
			return;
		}
		super.onMessage(yeeMessage);
	}

	/**
	 * The finally block clears opened, resets the selector and shuts down workGroup even when
	 * closing the channel throws.
	 */
	protected void innerClose() {
		if (!opened) {
			return;
		}
		try {
			if (channel != null) {
				channel.close();
				channel = null;
			}
		} finally {
			opened = false;
			serverSelector.reset();
			workGroup.shutdownGracefully();
		}
	}

	/**
	 * Runs a listener callback off the calling thread; connected picks onConnected, otherwise
	 * onBreaked, for peerId.
	 */
	protected class ConnectionNotifyTask implements Runnable {
		protected String peerId;
		protected boolean connected = true;

		public ConnectionNotifyTask(String peerId, boolean connected) {
			super();
			this.peerId = peerId;
			this.connected = connected;
		}

		public void run() {
			if (connected) {
				connectionListener.onConnected(peerId);
			} else {
				connectionListener.onBreaked(peerId);
			}
		}
	}
}
