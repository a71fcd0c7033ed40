package org.gardavan.yee.factory;

import static org.junit.Assert.assertEquals;

import org.gardavan.yee.rpc.ServiceType;
import org.gardavan.yee.rpc.client.YeeClientServiceGate;
import org.gardavan.yee.rpc.server.YeeServerServiceGate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * RPC from a client to services the server registers.
 */
public class ServiceGateTest {
	static final int PORT = 17110;

	YeeServerServiceGate server;

	YeeClientServiceGate client;

	Connections connections = new Connections();

	@Before
	public void open() throws Exception {
		server = YeeFactory.createYeeServerServiceGate("server", Connections.server(PORT));
		server.open();
		client = YeeFactory.createYeeServiceGate("client", Connections.client(PORT));
		client.setConnectionListener(connections);
		client.open();
		connections.awaitConnected();
	}

	@After
	public void close() throws Exception {
		client.close();
		server.close();
	}

	@Test
	public void clientCallsServerService() throws Exception {
		server.registService(Echo.class, new Echo() {
			public String echo(String text) {
				return "echo " + text;
			}
		}, ServiceType.MASTER);
		Echo echo = (Echo) client.lookup(Echo.class);
		assertEquals("echo hi", echo.echo("hi"));
	}
}
