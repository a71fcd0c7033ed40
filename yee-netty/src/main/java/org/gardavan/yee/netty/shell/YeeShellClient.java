/*
 * Runs an interactive command-line client that opens a Netty client channel to one server. It
 * reads lines from standard input and sends each as a "command" message to the superior
 * destination, printing every string reply the channel delivers. Replies arrive on the listener
 * while the reading loop blocks the calling thread. Typing exit, or closing standard input, closes
 * the channel and ends the loop.
 */
package org.gardavan.yee.netty.shell;

import java.io.Serializable;
import java.util.Properties;
import java.util.Scanner;

import org.gardavan.base.biztypes.IpAddress;
import org.gardavan.util.bizo.UUIDUtils;
import org.gardavan.yee.channel.ChannelPropsHelper;
import org.gardavan.yee.channel.DefaultHeartbeatPayload;
import org.gardavan.yee.channel.YeeChannelDataHandle;
import org.gardavan.yee.channel.YeeChannelListener;
import org.gardavan.yee.exception.ConnectionException;
import org.gardavan.yee.message.YeeMessageUtils;
import org.gardavan.yee.netty.channel.NettyClientChannel;

public class YeeShellClient {
	protected NettyClientChannel nettyClientChannel;

	public YeeShellClient(String serverAddress, int serverPort) {
		Properties props = new Properties();
		props.setProperty(ChannelPropsHelper.PROP_YC_CLI_SERVERS,
				String.format("%s:%d", serverAddress, serverPort));

		nettyClientChannel = new NettyClientChannel(
				UUIDUtils.compressedUUID(), props);

		nettyClientChannel.setMessageListener(new InnerMessageListener());
		nettyClientChannel.setHeartbeatPayload(new DefaultHeartbeatPayload());
	}

	/**
	 * Arguments: the server's host and port.
	 */
	public static void main(String[] args) throws ConnectionException {
		new YeeShellClient(args[0], Integer.parseInt(args[1])).run();
	}

	public String getSourceId() {
		return nettyClientChannel.getSourceId();
	}

	public IpAddress getLocalIp() {
		return nettyClientChannel.getLocalIp();
	}

	public void run() throws ConnectionException {
		// The channel must be open before stdScan starts sending, and stdScan returns only after
		// exit.
		nettyClientChannel.open();

		stdScan();
	}

	protected void close() throws ConnectionException {
		nettyClientChannel.close();
	}

	public void stdScan() {
		Scanner reader = new Scanner(System.in);
		while (true) {
			// the end of the input quits like "exit"
			String command = reader.hasNextLine() ? reader.nextLine() : "exit";
			// Blank lines are skipped without sending anything. The match with exit is exact, so
			// exit with surrounding spaces is sent as an ordinary command.
			if (command.isEmpty())
				continue;

			try {
				if (!command.equals("exit")) {
					nettyClientChannel.send(YeeMessageUtils.DEST_SUPERIOR, "command", command);
				} else {
					close();
					break;
				}
			} catch (Throwable t) {
				// A failed send or close is printed and the loop keeps reading.
				t.printStackTrace();
			}
		}
	}

	protected class InnerMessageListener implements YeeChannelListener {

		@Override
		public void onReceived(YeeChannelDataHandle channelDataHandle, String dataType,
				String data) {
			System.out.println(data);
		}

		@Override
		public void onReceived(YeeChannelDataHandle channelDataHandle, String dataType,
				Serializable data) {
			// Only string replies are expected; object or byte-array data throws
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
