/*
 * Drives a Netty server channel and client channel built by YeeFactory through message exchanges
 * on a fixed local port. Before each test the server opens first, then the client, and each side's
 * connection listener must name the other peer before any test runs; afterwards the client closes
 * before the server. The server's Received answers every message with the same type and data while
 * the client's only records, so each client send leaves one entry in each queue for assertAnswered
 * to take in order.
 */
package org.gardavan.yee.factory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.gardavan.yee.channel.YeeClientChannel;
import org.gardavan.yee.channel.YeeServerChannel;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Messaging over a server channel and a client channel from YeeFactory.
 */
public class ChannelTest {
	static final int PORT = 17120;

	YeeServerChannel server;

	YeeClientChannel client;

	Connections serverConnections = new Connections(), clientConnections = new Connections();

	/**
	 * true makes the server echo every message back; false keeps the client from answering that
	 * echo in turn.
	 */
	Received serverReceived = new Received(true), clientReceived = new Received(false);

	@Before
	public void open() throws Exception {
		server = YeeFactory.createYeeServerChannel(YeeChannelType.Netty, "server", Connections.server(PORT));
		server.setConnectionListener(serverConnections);
		server.setMessageListener(serverReceived);
		server.open();
		client = YeeFactory.createYeeClientChannel(YeeChannelType.Netty, "client", Connections.client(PORT));
		client.setConnectionListener(clientConnections);
		client.setMessageListener(clientReceived);
		client.open();
		// The peer ids come from the names given to the factory: the server knows the client as
		// "client" and the client knows the server as "server".
		assertEquals("client", serverConnections.awaitConnected());
		assertEquals("server", clientConnections.awaitConnected());
	}

	@After
	public void close() throws Exception {
		client.close();
		server.close();
	}

	@Test
	public void serverAnswersEachKindOfData() throws Exception {
		// send returns the data id, which both the received message and its echo must carry.
		assertAnswered(client.send("..", "text", "hello"), "hello");
		HashSet<String> set = new HashSet<String>(Arrays.asList("a", "b"));
		assertAnswered(client.send("..", "object", set), set);
		byte[] bytes = { 1, 2, 3 };
		assertAnswered(client.send("..", "bytes", bytes), bytes);
	}

	/**
	 * Takes the server's copy first, then the client's echo, each waiting up to 10 s, so calls
	 * must follow the order of the sends.
	 */
	void assertAnswered(String id, Object data) throws Exception {
		Received.Data got = serverReceived.take();
		Received.Data answer = clientReceived.take();
		assertEquals("client", got.source);
		assertEquals(id, got.id);
		assertEquals("server", answer.source);
		assertEquals(id, answer.id);
		assertEquals(got.type, answer.type);
		// Wrapping each value in a one-element array lets assertArrayEquals compare byte arrays by
		// content and other objects by equals, so one check covers strings, sets and bytes.
		assertArrayEquals(new Object[] { data }, new Object[] { got.data });
		assertArrayEquals(new Object[] { data }, new Object[] { answer.data });
	}

	@Test
	public void serverSendsToClientByIdAndClosesIt() throws Exception {
		assertEquals(Collections.singleton("client"), server.getAllPeerIds());
		// The connection is over loopback, so the peer address prints as 127.0.0.1.
		assertEquals("127.0.0.1", server.getPeerIp("client").toString());
		server.send("client", "push", "news");
		Received.Data got = clientReceived.take();
		assertEquals("server", got.source);
		assertEquals("news", got.data);
		server.close("client");
		// Closing by peer id makes the server's own listener report that client as broken.
		assertEquals("client", serverConnections.awaitBreaked());
	}
}
