package org.gardavan.yee.example;

import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.gardavan.yee.channel.YeeConnectionListener;
import org.gardavan.yee.factory.YeeFactory;
import org.gardavan.yee.netty.shell.CommandListener;
import org.gardavan.yee.netty.shell.YeeShellServer;
import org.gardavan.yee.rpc.ServiceType;
import org.gardavan.yee.rpc.client.YeeClientServiceGate;
import org.gardavan.yee.rpc.server.YeeServerServiceGate;

/**
 * The library from a caller's side.
 * <ul>
 * <li>{@code server <port>}: a service gate on 127.0.0.1:port that registers a Greeter, and a
 * shell server on port + 1 that answers each command with the Greeter's answer. It runs until
 * stopped.</li>
 * <li>{@code client <port> <name>...}: a client gate that looks the Greeter up and prints its
 * answer for each name.</li>
 * </ul>
 */
public class YeeExample {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[1]);
		if (args[0].equals("server")) {
			server(port);
		} else {
			client(port, Arrays.copyOfRange(args, 2, args.length));
		}
	}

	static void server(int port) throws Exception {
		Properties props = new Properties();
		props.setProperty("yc.srv.address", "127.0.0.1");
		props.setProperty("yc.srv.port", String.valueOf(port));
		final YeeServerServiceGate gate = YeeFactory.createYeeServerServiceGate("example-server", props);
		gate.registService(Greeter.class, new Greeter() {
			public String greet(String name) {
				return "Hello, " + name;
			}
		}, ServiceType.MASTER);
		gate.open();
		new YeeShellServer("127.0.0.1", port + 1).setCommandListener(new CommandListener() {
			public String onCommand(String command) {
				try {
					return ((Greeter) gate.lookup(Greeter.class)).greet(command);
				} catch (Exception e) {
					return e.toString();
				}
			}
		}).open();
		System.out.println("Greeter on 127.0.0.1:" + port + ", shell on 127.0.0.1:" + (port + 1));
	}

	static void client(int port, String[] names) throws Exception {
		Properties props = new Properties();
		props.setProperty("yc.cli.servers", "127.0.0.1:" + port);
		YeeClientServiceGate gate = YeeFactory.createYeeServiceGate("example-client-" + UUID.randomUUID(), props);
		final CountDownLatch connected = new CountDownLatch(1);
		gate.setConnectionListener(new YeeConnectionListener() {
			public void onConnected(String serverId) {
				connected.countDown();
			}

			public void onBreaked(String serverId) {
			}
		});
		gate.open();
		try {
			if (!connected.await(10, TimeUnit.SECONDS)) {
				throw new IllegalStateException("No server answers on port " + port);
			}
			Greeter greeter = (Greeter) gate.lookup(Greeter.class);
			for (String name : names) {
				System.out.println(greeter.greet(name));
			}
		} finally {
			gate.close();
		}
	}
}
