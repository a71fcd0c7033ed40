/*
 * Checks the reverse direction of RPC: the server gate looks up and calls services that its
 * connected client gate registers, by interface, by peer id and by name. Setup waits for the
 * client to connect before it registers, so the registrations travel over a live connection. The
 * tests show lookups returning null once the client leaves, and the same services answering again
 * after the server drops the client and it reconnects.
 */
package org.gardavan.yee.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.gardavan.yee.rpc.ServiceType;
import org.gardavan.yee.rpc.client.YeeClientServiceGate;
import org.gardavan.yee.rpc.server.YeeServerServiceGate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * RPC from the server to services its clients register.
 */
public class ClientServiceTest {
	static final int PORT = 17170;

	YeeServerServiceGate server;

	YeeClientServiceGate client;

	Connections serverConnections = new Connections(), clientConnections;

	@Before
	public void open() throws Exception {
		server = YeeFactory.createYeeServerServiceGate("server", Connections.server(PORT));
		server.setConnectionListener(serverConnections);
		server.open();
		client = YeeFactory.createYeeServiceGate("client", Connections.client(PORT));
		// Connections.open blocks until the gate reports the server, so the registrations below
		// are sent over an established connection.
		clientConnections = Connections.open(client);
		client.registService(Echo.class, new EchoService(), ServiceType.MASTER);
		// The same EchoService class backs both the interface registration and the named one.
		client.registNamedService("ear", Listener.class, new EchoService());
	}

	@After
	public void close() throws Exception {
		client.close();
		server.close();
	}

	@Test
	public void serverCallsClientServicesUntilTheClientLeaves() throws Exception {
		assertEquals("echo a", ((Echo) server.lookup(Echo.class)).echo("a"));
		assertEquals(7, ((Echo) server.lookup("client", Echo.class)).add(3, 4));
		assertEquals("heard b", ((Listener) server.lookupNamedService("ear")).heard("b"));
		assertEquals(Collections.singleton("client"), server.lookupAllDestinations(Echo.class));
		client.close();
		// The connected event from setup was never taken, so it must be drained before the break
		// can be awaited.
		assertEquals("client", serverConnections.awaitConnected());
		assertEquals("client", serverConnections.awaitBreaked());
		// Once the break is reported, every kind of lookup returns null rather than a proxy.
		assertNull(server.lookup(Echo.class));
		assertNull(server.lookup("client", Echo.class));
		assertNull(server.lookupNamedService("ear"));
	}

	@Test
	public void servicesAreRegisteredAgainOnReconnect() throws Exception {
		// The client sees a break then a new connection; the calls after that succeed without the
		// test registering anything again.
		server.close("client");
		assertEquals("server", clientConnections.awaitBreaked());
		assertEquals("server", clientConnections.awaitConnected());
		assertEquals("heard c", ((Listener) server.lookupNamedService("ear")).heard("c"));
		assertEquals("echo d", ((Echo) server.lookup(Echo.class)).echo("d"));
	}
}
