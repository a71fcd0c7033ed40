/*
 * Opens a Netty server channel and a client channel with id client on port 17125 to check two
 * things: yc.srv.acceptable.iprange decides whether the server binds the client, and a second
 * client opened under the same id makes the server report the first as broken and the newcomer as
 * connected.
 */
package org.gardavan.yee.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.gardavan.yee.channel.YeeClientChannel;
import org.gardavan.yee.channel.YeeServerChannel;
import org.junit.After;
import org.junit.Test;

/**
 * yc.srv.acceptable.iprange, and a second connection under a known id.
 */
public class AccessTest {
	static final int PORT = 17125;

	YeeServerChannel server;

	YeeClientChannel client, second;

	Connections serverConnections = new Connections();

	void open(Properties serverProps) throws Exception {
		server = YeeFactory.createYeeServerChannel(YeeChannelType.Netty, "server", serverProps);
		server.setConnectionListener(serverConnections);
		server.open();
		client = YeeFactory.createYeeClientChannel(YeeChannelType.Netty, "client", Connections.client(PORT));
		client.open();
	}

	@After
	public void close() throws Exception {
		client.close();
		// second is opened only by the last test, so it is closed only when set.
		if (second != null) {
			second.close();
		}
		// The server closes last, after every client that could still be talking to it.
		server.close();
	}

	@Test
	public void clientOutsideTheRangeIsNeverBound() throws Exception {
		// Neither entry covers any 127.x address, so within two seconds no connection is reported
		// and the server keeps no peer ids.
		open(Connections.server(PORT, "yc.srv.acceptable.iprange", "10.0.0.1-10.0.0.9;192.168.0.1"));
		assertNull(serverConnections.connected.poll(2, TimeUnit.SECONDS));
		assertTrue(server.getAllPeerIds().isEmpty());
	}

	@Test
	public void clientInsideTheRangeIsBound() throws Exception {
		open(Connections.server(PORT, "yc.srv.acceptable.iprange", "10.0.0.1;127.0.0.0-127.0.0.255"));
		assertEquals("client", serverConnections.awaitConnected());
	}

	@Test
	public void secondConnectionWithTheSameIdReplacesTheFirst() throws Exception {
		open(Connections.server(PORT));
		assertEquals("client", serverConnections.awaitConnected());
		second = YeeFactory.createYeeClientChannel(YeeChannelType.Netty, "client", Connections.client(PORT));
		Connections secondConnections = new Connections();
		second.setConnectionListener(secondConnections);
		second.open();
		assertEquals("server", secondConnections.awaitConnected());
		// The server first sees the old connection for id client break, then a new one connect
		// under the same id.
		assertEquals("client", serverConnections.awaitBreaked());
		assertEquals("client", serverConnections.awaitConnected());
	}
}
