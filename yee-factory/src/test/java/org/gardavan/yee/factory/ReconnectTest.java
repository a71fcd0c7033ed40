/*
 * Checks client channel reconnection and its give-up behaviour, using one port with a real server
 * and one where nothing listens. Clients are built with explicit server lists, retry counts and a
 * 1000 ms retry interval. The tests cover skipping a dead address in favour of a live one,
 * reconnecting after the server restarts, failing a send once retries run out, and failing a send
 * blocked waiting for a connection when the client closes.
 */
package org.gardavan.yee.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.gardavan.yee.channel.YeeClientChannel;
import org.gardavan.yee.channel.YeeServerChannel;
import org.gardavan.yee.exception.ConnectionException;
import org.junit.Test;

/**
 * Reconnection after a break, server selection, and giving up.
 */
public class ReconnectTest {
	static final int PORT = 17135, DEAD_PORT = 17136;

	/**
	 * Nothing is ever opened on DEAD_PORT, so connects here fail.
	 */
	static final String DEAD = "127.0.0.1:" + DEAD_PORT;

	YeeServerChannel openServer() throws Exception {
		YeeServerChannel server = YeeFactory.createYeeServerChannel(YeeChannelType.Netty, "server",
				Connections.server(PORT));
		server.open();
		return server;
	}

	/**
	 * No defaults are given, so the servers, retry count and interval come only from these pairs.
	 */
	YeeClientChannel client(String servers, String retries) {
		Properties props = Connections.props(new String[] { "yc.cli.servers", servers,
				"yc.cli.failure.retries", retries, "yc.cli.retry.interval", "1000" });
		return YeeFactory.createYeeClientChannel(YeeChannelType.Netty, "client", props);
	}

	@Test
	public void clientPassesADeadServerAndReconnectsAfterABreak() throws Exception {
		YeeServerChannel server = openServer();
		// Servers are separated by ';' with the dead one first, so the client must move past it to
		// connect.
		YeeClientChannel client = client(DEAD + ";127.0.0.1:" + PORT, "2");
		Connections connections = new Connections();
		client.setConnectionListener(connections);
		client.open();
		try {
			assertEquals("server", connections.awaitConnected());
			server.close();
			assertEquals("server", connections.awaitBreaked());
			// Reopening on the same port lets the client reconnect to a fresh server with the same
			// id.
			server = openServer();
			assertEquals("server", connections.awaitConnected());
		} finally {
			client.close();
			server.close();
		}
	}

	@Test
	public void clientGivesUpAfterItsRetries() throws Exception {
		// With a single retry against only a dead address the client gives up, and send then
		// throws ConnectionException.
		YeeClientChannel client = client(DEAD, "1");
		client.open();
		try {
			client.send("..", "text", "lost");
			fail("sent without a server");
		} catch (ConnectionException expected) {
		} finally {
			client.close();
		}
	}

	@Test
	public void sendWaitingForTheConnectionFailsOnClose() throws Exception {
		// 30 retries at 1000 ms keep the client trying far longer than the test, so send blocks
		// waiting for a connection.
		final YeeClientChannel client = client(DEAD, "30");
		client.open();
		final BlockingQueue<Exception> failed = new LinkedBlockingQueue<Exception>();
		Thread sending = new Thread() {
			public void run() {
				try {
					client.send("..", "text", "lost");
				} catch (Exception e) {
					failed.add(e);
				}
			}
		};
		sending.start();
		// Spins until the sending thread is parked, so close is called while send is waiting
		// rather than before it starts.
		while (sending.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		client.close();
		// close must wake the blocked send with a ConnectionException within 10 s.
		assertTrue(failed.poll(10, TimeUnit.SECONDS) instanceof ConnectionException);
	}
}
