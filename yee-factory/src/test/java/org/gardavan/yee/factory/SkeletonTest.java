/*
 * Checks YeeServerServiceSkeleton: one skeleton publishes services, another looks them up and
 * calls them through the server, and a plain client gate's service is reached by its peer id.
 * Setup opens the server, then two skeletons with ids "publisher" and "user", then the client
 * gate, waiting for each to connect; teardown closes them in reverse order.
 */
package org.gardavan.yee.factory;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.gardavan.yee.rpc.ServiceType;
import org.gardavan.yee.rpc.client.YeeClientServiceGate;
import org.gardavan.yee.rpc.client.YeeServerServiceSkeleton;
import org.gardavan.yee.rpc.server.YeeServerServiceGate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Skeletons publish services as the server's own, and reach other peers' services through it.
 */
public class SkeletonTest {
	static final int PORT = 17190;

	YeeServerServiceGate server;

	YeeServerServiceSkeleton publisher, user;

	YeeClientServiceGate client;

	YeeServerServiceSkeleton skeleton(String id) throws Exception {
		// Wraps a Netty client channel created under the skeleton's id, passing the same client
		// properties to both.
		YeeServerServiceSkeleton skeleton = new YeeServerServiceSkeleton(YeeFactory.createYeeClientChannel(
				YeeChannelType.Netty, id, Connections.client(PORT)), Connections.client(PORT));
		// Blocks until this skeleton is connected to the server.
		Connections.open(skeleton);
		return skeleton;
	}

	@Before
	public void open() throws Exception {
		server = YeeFactory.createYeeServerServiceGate("server", Connections.server(PORT));
		server.open();
		publisher = skeleton("publisher");
		user = skeleton("user");
		client = YeeFactory.createYeeServiceGate("client", Connections.client(PORT));
		Connections.open(client);
	}

	@After
	public void close() throws Exception {
		client.close();
		user.close();
		publisher.close();
		server.close();
	}

	@Test
	public void skeletonReachesServicesThroughTheServer() throws Exception {
		publisher.registService(Echo.class, new EchoService(), ServiceType.MASTER);
		publisher.registNamedService("ear", Listener.class, new EchoService());
		// "user" never registered Echo; the call reaches publisher's service through the server.
		assertEquals("echo a", ((Echo) user.lookup(Echo.class)).echo("a"));
		assertEquals("heard b", ((Listener) user.lookupNamedService("ear")).heard("b"));
		client.registService(Echo.class, new EchoService(), ServiceType.MASTER);
		// Lookup by peer id reaches the client gate's own service, giving 4 + 5 = 9.
		assertEquals(9, ((Echo) user.lookup("client", Echo.class)).add(4, 5));
		// Only "client" is listed even though publisher registered Echo as well.
		assertEquals(Collections.singleton("client"), user.lookupAllDestinations(Echo.class));
	}
}
