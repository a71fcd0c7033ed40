/*
 * Runs a Netty server channel with a 2000 ms idle interval and checks two sides of heartbeating. A
 * client channel with the same interval must deliver its heartbeat payload to the server's
 * listener. A raw socket that sends nothing must be closed by the server within a bounded time.
 */
package org.gardavan.yee.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.gardavan.yee.channel.HeartbeatListener;
import org.gardavan.yee.channel.HeartbeatPayload;
import org.gardavan.yee.channel.YeeClientChannel;
import org.gardavan.yee.channel.YeeServerChannel;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Heartbeats at the idle interval, and the server closing idle connections.
 */
public class HeartbeatTest {
	static final int PORT = 17130;

	YeeServerChannel server;

	BlockingQueue<String> beats = new LinkedBlockingQueue<String>();

	@Before
	public void open() throws Exception {
		server = YeeFactory.createYeeServerChannel(YeeChannelType.Netty, "server",
				Connections.server(PORT, "yc.idle.interval", "2000"));
		server.setHeartbeatListener(new HeartbeatListener() {
			public void onPayload(String channelId, byte[] payload) {
				// Records each beat as channel id and payload text, e.g. "client:alive".
				beats.add(channelId + ":" + new String(payload));
			}
		});
		server.open();
	}

	@After
	public void close() throws Exception {
		server.close();
	}

	@Test
	public void clientPayloadReachesTheServer() throws Exception {
		YeeClientChannel client = YeeFactory.createYeeClientChannel(YeeChannelType.Netty, "client",
				Connections.client(PORT, "yc.idle.interval", "2000"));
		client.setHeartbeatPayload(new HeartbeatPayload() {
			public byte[] getPayload() {
				return "alive".getBytes();
			}
		});
		client.open();
		try {
			// Waits 5 s, more than two intervals of 2000 ms, for the first beat.
			assertEquals("client:alive", beats.poll(5, TimeUnit.SECONDS));
		} finally {
			client.close();
		}
	}

	@Test
	public void silentConnectionIsClosedAfterOneAndAHalfIntervals() throws Exception {
		long start = System.currentTimeMillis();
		// A plain socket never sends a heartbeat; read returns -1 once the server closes its side,
		// and the 10 s read timeout keeps the test from hanging.
		try (Socket socket = new Socket("127.0.0.1", PORT)) {
			socket.setSoTimeout(10000);
			assertEquals(-1, socket.getInputStream().read());
		}
		long elapsed = System.currentTimeMillis() - start;
		// The bounds accept a close between 2500 and 5000 ms; one and a half intervals of 2000 ms
		// is 3000 ms.
		assertTrue("closed after " + elapsed + " ms", elapsed >= 2500 && elapsed < 5000);
	}
}
