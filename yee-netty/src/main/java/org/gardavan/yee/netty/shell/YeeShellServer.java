/*
 * Exposes a command shell over a Netty server channel. Incoming string messages go to the
 * registered CommandListener, and any non-null result is sent back as a response on the same data
 * handle. Commands that arrive while no listener is set are dropped without a reply. The field is
 * read on each message, so a listener can be set before or after open.
 */
package org.gardavan.yee.netty.shell;

import java.io.Serializable;
import java.util.Properties;

import org.gardavan.base.biztypes.IpAddress;
import org.gardavan.util.bizo.UUIDUtils;
import org.gardavan.yee.channel.ChannelPropsHelper;
import org.gardavan.yee.channel.YeeChannelDataHandle;
import org.gardavan.yee.channel.YeeChannelListener;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.exception.ConnectionException;
import org.gardavan.yee.netty.channel.NettyServerChannel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YeeShellServer {

	// Logger
	protected static final Logger logger = LoggerFactory.getLogger(YeeShellServer.class);

	protected NettyServerChannel nettyServerChannel;
	protected CommandListener commandListener;

	public YeeShellServer(String serverIp, int serverPort) {
		Properties props = new Properties();
		// The address and port reach the server channel as string properties.
		props.setProperty(ChannelPropsHelper.PROP_YC_SRV_ADDRESS, serverIp);
		props.setProperty(ChannelPropsHelper.PROP_YC_SRV_PORT, String.valueOf(serverPort));

		nettyServerChannel = new NettyServerChannel(UUIDUtils.compressedUUID(), props);

		nettyServerChannel.setMessageListener(new InnerMessageListener());
	}

	public String getSourceId() {
		return nettyServerChannel.getSourceId();
	}

	public IpAddress getLocalIp() {
		return nettyServerChannel.getLocalIp();
	}

	public void open() throws ConnectionException {
		nettyServerChannel.open();
	}

	public void close() throws ConnectionException {
		nettyServerChannel.close();
	}

	public CommandListener getCommandListener() {
		return commandListener;
	}

	/**
	 * Returns this so that construction and listener setup can be chained.
	 */
	public YeeShellServer setCommandListener(CommandListener commandListener) {
		this.commandListener = commandListener;
		return this;
	}

	protected class InnerMessageListener implements YeeChannelListener {

		@Override
		public void onReceived(YeeChannelDataHandle channelDataHandle, String dataType,
				String data) {
			if (commandListener != null) {
				String rep = commandListener.onCommand(data);
				if (rep != null) {
					try {
						// The reply reuses the request's data type, so the client sees its own
						// type echoed back.
						channelDataHandle.response(dataType, rep);
					} catch (CommunicationException e) {
						// A failed reply is only logged; the command has already run and is not
						// retried.
						logger.info(e.getMessage(), e);
					}
				}
			}
		}

		@Override
		public void onReceived(YeeChannelDataHandle channelDataHandle, String dataType,
				Serializable data) {
			// Only string commands are supported; other payload types throw
			// UnsupportedOperationException.
			throw new UnsupportedOperationException("");
		}

		@Override
		public void onReceived(YeeChannelDataHandle channelDataHandle, String dataType,
				byte[] data) {
			throw new UnsupportedOperationException("");
		}
	}
}
