package org.gardavan.yee.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.gardavan.yee.rpc.ServiceType;
import org.gardavan.yee.rpc.client.YeeClientServiceGate;
import org.gardavan.yee.rpc.server.YeeServerServiceGate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Callback objects passed as arguments of remote calls.
 */
public class CallbackTest {
	static final int PORT = 17180;

	YeeServerServiceGate server;

	YeeClientServiceGate client;

	@Before
	public void open() throws Exception {
		server = YeeFactory.createYeeServerServiceGate("server", Connections.server(PORT));
		server.registService(Echo.class, new EchoService(), ServiceType.MASTER);
		server.open();
		client = YeeFactory.createYeeServiceGate("client",
				Connections.client(PORT, "yc.delegate.objects.max", "1"));
		Connections.open(client);
	}

	@After
	public void close() throws Exception {
		client.close();
		server.close();
	}

	@Test
	public void serverCallsBackTheClientsObject() throws Exception {
		EchoService ear = new EchoService();
		Object delegate = client.delegate(ear, Listener.class);
		Echo echo = (Echo) client.lookup(Echo.class);
		assertEquals("heard ping", echo.tell((Listener) delegate, "ping"));
		assertEquals("ping", ear.heard.poll());
		try {
			client.delegate(new EchoService(), Listener.class);
			fail("passed yc.delegate.objects.max");
		} catch (IllegalStateException expected) {
		}
		assertSame(ear, client.undelegate(delegate));
	}
}
