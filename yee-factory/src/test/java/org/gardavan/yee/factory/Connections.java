/*
 * Collects the peer ids a connection listener reports into two queues, and builds the server and
 * client Properties the tests pass to YeeFactory. Awaiting takes events in arrival order and fails
 * the test when none comes within 10 s.
 */
package org.gardavan.yee.factory;

import static org.junit.Assert.assertNotNull;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.gardavan.yee.channel.YeeConnectionListener;
import org.gardavan.yee.rpc.client.YeeClientServiceGate;

/**
 * Records the peers a connection listener hears of, and builds the tests' properties.
 */
public class Connections implements YeeConnectionListener {
	/**
	 * Unbounded queues, so events reported before anyone waits are kept rather than lost.
	 */
	public final BlockingQueue<String> connected = new LinkedBlockingQueue<String>();

	public final BlockingQueue<String> breaked = new LinkedBlockingQueue<String>();

	@Override
	public void onConnected(String peerId) {
		connected.add(peerId);
	}

	@Override
	public void onBreaked(String peerId) {
		breaked.add(peerId);
	}

	/**
	 * Opens the gate and waits until it is connected.
	 */
	public static Connections open(YeeClientServiceGate gate) throws Exception {
		Connections connections = new Connections();
		gate.setConnectionListener(connections);
		gate.open();
		connections.awaitConnected();
		return connections;
	}

	public String awaitConnected() throws InterruptedException {
		return await(connected);
	}

	public String awaitBreaked() throws InterruptedException {
		return await(breaked);
	}

	static String await(BlockingQueue<String> queue) throws InterruptedException {
		// Waits at most 10 s; a null from poll means no event arrived and fails the assertion
		// below.
		String peerId = queue.poll(10, TimeUnit.SECONDS);
		assertNotNull("no event in time", peerId);
		return peerId;
	}

	/**
	 * Extra pairs are applied after the defaults, so server(17130, "yc.idle.interval", "2000")
	 * adds the interval and could also override the address or port.
	 */
	public static Properties server(int port, String... pairs) {
		return props(pairs, "yc.srv.address", "127.0.0.1", "yc.srv.port", String.valueOf(port));
	}

	public static Properties client(int port, String... pairs) {
		return props(pairs, "yc.cli.servers", "127.0.0.1:" + port);
	}

	/**
	 * Both arrays are read as key, value, key, value; an odd length throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	static Properties props(String[] pairs, String... defaults) {
		Properties props = new Properties();
		for (int i = 0; i < defaults.length; i += 2) {
			props.setProperty(defaults[i], defaults[i + 1]);
		}
		for (int i = 0; i < pairs.length; i += 2) {
			props.setProperty(pairs[i], pairs[i + 1]);
		}
		return props;
	}
}
