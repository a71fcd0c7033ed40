/*
 * Covers client-to-server RPC through service gates: interface and named lookups, exceptions
 * thrown by the remote service, registration refusals, thread-local properties carried with calls,
 * and callback objects the client delegates to the server. Each test starts a fresh server gate
 * and a connected client gate allowed one delegate object at a time, and shares one EchoService as
 * the server's supplier.
 */
package org.gardavan.yee.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.gardavan.util.thread.ThreadLocalContext;
import org.gardavan.yee.rpc.ServiceType;
import org.gardavan.yee.rpc.client.YeeClientServiceGate;
import org.gardavan.yee.rpc.server.YeeServerServiceGate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * RPC from a client to services the server registers, and callback objects.
 */
public class ServiceGateTest {
	static final int PORT = 17110;

	YeeServerServiceGate server;

	YeeClientServiceGate client;

	/**
	 * Shared across a test so the server side's told queue can be inspected after calls.
	 */
	EchoService service = new EchoService();

	@Before
	public void open() throws Exception {
		server = YeeFactory.createYeeServerServiceGate("server", Connections.server(PORT));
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
	public void clientCallsServerService() throws Exception {
		server.registService(Echo.class, service, ServiceType.MASTER);
		Echo echo = (Echo) client.lookup(Echo.class);
		// equals and toString are called on the proxy itself and must not fail or go wrong.
		assertTrue(echo.equals(echo));
		assertNotNull(echo.toString());
		assertEquals("echo hi", echo.echo("hi"));
		assertEquals(5, echo.add(2, 3));
		try {
			echo.fail("broken");
			fail("no exception");
		} catch (Exception expected) {
			// The remote failure arrives wrapped; its root cause carries the service's own
			// exception type and message.
			Throwable cause = ExceptionUtils.getRootCause(expected);
			assertEquals(IllegalStateException.class, cause.getClass());
			assertEquals("broken", cause.getMessage());
		}
		// Unregistering returns true for a registered supplier, and the client's next lookup
		// returns null.
		assertTrue(server.unregistService(Echo.class, service));
		assertNull(client.lookup(Echo.class));
	}

	@Test
	public void clientCallsNamedServiceAndUnknownInterfaceIsNull() throws Exception {
		server.registNamedService("ear", Listener.class, service);
		Listener ear = (Listener) client.lookupNamedService("ear");
		assertEquals("heard hi", ear.heard("hi"));
		// A supplier registered only under a name is not found by interface lookup.
		assertNull(client.lookup(Echo.class));
		assertNull(client.lookupNamedService("nobody"));
	}

	@Test
	public void wrongSupplierAndTakenNameAreRefused() throws Exception {
		server.registNamedService("ear", Listener.class, service);
		try {
			// A supplier that does not implement the interface is refused with
			// IllegalArgumentException.
			server.registService(Echo.class, new Object(), ServiceType.MASTER);
			fail("accepted a supplier that is not an Echo");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// A second supplier under a name already taken is refused the same way.
			server.registNamedService("ear", Listener.class, new EchoService());
			fail("accepted a taken name");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void tlsPropertiesTravelWithTheCall() throws Exception {
		server.registService(Echo.class, service, ServiceType.MASTER);
		// The property name is added on both gates, so the client sends it and the server restores
		// it for the service.
		server.addTlsContextProperty("user");
		client.addTlsContextProperty("user");
		ThreadLocalContext.setProperty("user", "ann");
		try {
			// "ann" is set on the calling thread, and the service reads it from the thread running
			// the call on the server.
			assertEquals("ann", ((Echo) client.lookup(Echo.class)).property("user"));
		} finally {
			// Removing the property keeps it from leaking into later tests on this thread.
			ThreadLocalContext.removeProperty("user");
		}
	}

	@Test
	public void serverCallsBackTheClientsObject() throws Exception {
		server.registService(Echo.class, service, ServiceType.MASTER);
		EchoService ear = new EchoService();
		Object delegate = client.delegate(ear, Listener.class);
		Echo echo = (Echo) client.lookup(Echo.class);
		// The server's service calls heard on the delegate, which reaches ear on the client before
		// tell returns "heard ping".
		assertEquals("heard ping", echo.tell((Listener) delegate, "ping"));
		assertEquals("ping", ear.heard.poll());
		try {
			// A second live delegate exceeds yc.delegate.objects.max of 1 and is refused with
			// IllegalStateException.
			client.delegate(new EchoService(), Listener.class);
			fail("passed yc.delegate.objects.max");
		} catch (IllegalStateException expected) {
		}
		// undelegate returns the wrapped object and frees its slot, so the next delegate below is
		// allowed.
		assertSame(ear, client.undelegate(delegate));
		echo.tell((Listener) client.delegate(new EchoService(), Listener.class), "pong");
		// The server received two proxies: each equals itself, and the two differ since they stand
		// for different client objects.
		Listener first = service.told.poll(), second = service.told.poll();
		assertTrue(first.equals(first));
		assertFalse(first.equals(second));
	}
}
