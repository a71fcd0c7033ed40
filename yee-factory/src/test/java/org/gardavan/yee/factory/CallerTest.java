/*
 * Runs a server caller and a client caller from YeeFactory on port 17160, each with a listener
 * that answers with its name and the object and can fail, block or record on request. The tests
 * cover blocking, callback and one-way calls in both directions, how errors, bad data types and
 * timeouts reach the caller, how a blocked call ends on interrupt or when the server closes, and
 * the refusal of pending calls past the client's limit of 20.
 */
package org.gardavan.yee.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.gardavan.yee.caller.CallerCallback;
import org.gardavan.yee.caller.YeeCallerHandle;
import org.gardavan.yee.caller.YeeCallerListener;
import org.gardavan.yee.caller.client.YeeClientChannelCaller;
import org.gardavan.yee.caller.server.YeeServerChannelCaller;
import org.gardavan.yee.exception.CallingTimeoutException;
import org.gardavan.yee.exception.ConcurrentCallingExceededException;
import org.gardavan.yee.exception.ConnectionException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Calls over the callers from YeeFactory.
 */
public class CallerTest {
	static final int PORT = 17160;

	YeeServerChannelCaller server;

	YeeClientChannelCaller client;

	/**
	 * Records what the listeners report: the objects of note calls and a holding mark when a hold
	 * call starts.
	 */
	final BlockingQueue<Serializable> notes = new LinkedBlockingQueue<Serializable>();

	/**
	 * Held listener calls wait on this, for at most ten seconds each.
	 */
	final CountDownLatch release = new CountDownLatch(1);

	/**
	 * Answers name plus a space plus the object; fail throws bad plus the object, hold records
	 * holding and then waits on release, and note records the object before answering.
	 */
	YeeCallerListener listener(final String name, String... dataTypes) {
		final Set<String> types = new HashSet<String>(Arrays.asList(dataTypes));
		return new YeeCallerListener() {
			public Set<String> getListenedDataTypes() {
				return types;
			}

			public Serializable onCall(YeeCallerHandle handle, String dataType, Serializable object)
					throws Exception {
				if (dataType.equals("fail")) {
					throw new IllegalStateException("bad " + object);
				} else if (dataType.equals("hold")) {
					notes.add("holding");
					release.await(10, TimeUnit.SECONDS);
				} else if (dataType.equals("note")) {
					notes.add(object);
				}
				return name + " " + object;
			}
		};
	}

	@Before
	public void open() throws Exception {
		server = YeeFactory.createYeeServerCaller("server", Connections.server(PORT));
		server.addCallerListener(listener("server", "echo", "fail", "hold", "note"));
		server.open();
		// A limit of 20, the lowest that the caller settings allow, is what
		// pendingCallsPastTheLimitAreRefused fills.
		client = YeeFactory.createYeeClientCaller("client", Connections.client(PORT, "yc.concurrent.max", "20"));
		client.addCallerListener(listener("client", "ask", "hold"));
		Connections connections = new Connections();
		client.setConnectionListener(connections);
		client.open();
		// Blocks until the client reports a connection, so no test calls before the channel is up.
		connections.awaitConnected();
	}

	@After
	public void close() throws Exception {
		// Released first, so that listener calls still holding end before the channels close.
		release.countDown();
		client.close();
		server.close();
	}

	@Test
	public void callsAnswerEachWay() throws Exception {
		assertEquals("server hi", client.call("echo", "hi"));
		final BlockingQueue<String> callbacks = new LinkedBlockingQueue<String>();
		client.call("echo", "later", new CallerCallback() {
			public void onCallback(String source, String dataType, Serializable object) {
				callbacks.add(source + "|" + dataType + "|" + object);
			}
		});
		// The client expects the server to appear as .. in the callback source, followed by the
		// data type and the server's answer.
		assertEquals("..|echo|server later", Connections.await(callbacks));
		client.send("note", "one way");
		assertEquals("one way", notes.poll(10, TimeUnit.SECONDS));
		// The server reaches the client through its id client and the client's ask listener.
		assertEquals("client hi", server.call("client", "ask", "hi"));
	}

	@Test
	public void failuresReachTheCaller() throws Exception {
		try {
			// The listener's exception comes back to the caller with its type and message kept.
			client.call("fail", "x");
			fail("no exception");
		} catch (IllegalStateException expected) {
			assertEquals("bad x", expected.getMessage());
		}
		try {
			// The server listener names its data types, so it is no default, and an unclaimed type
			// fails with a NullPointerException that names it.
			client.call("unknown", "x");
			fail("no exception");
		} catch (NullPointerException expected) {
			assertTrue(expected.getMessage().contains("unknown"));
		}
		try {
			// A type starting with [ fails validation.
			client.call("[echo", "x");
			fail("no exception");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// hold blocks for up to ten seconds, so an expiration of 1000 runs out first.
			client.call("hold", "x", 1000);
			fail("no exception");
		} catch (CallingTimeoutException expected) {
		}
		try {
			// Expirations must lie in 1000..300000, so 0 and 400000 are refused, with or without a
			// callback.
			client.call("echo", "x", 0);
			fail("took an expiration below the range");
		} catch (IllegalArgumentException expected) {
		}
		try {
			client.call("echo", "x", 400000, new CallerCallback() {
				public void onCallback(String source, String dataType, Serializable object) {
				}
			});
			fail("took an expiration above the range");
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * A blocking call on its own thread; end() gives what it returned or threw.
	 */
	abstract class Waiting extends Thread {
		/**
		 * Set by run to what the call returned or threw; end reads it only after join, which makes
		 * the write visible.
		 */
		Object ended;

		abstract Serializable call() throws Exception;

		public void run() {
			try {
				ended = call();
			} catch (Exception e) {
				ended = e;
			}
		}

		/**
		 * The holding note proves only that the listener started, so the loop also waits until
		 * this thread is parked in WAITING, meaning the call is blocked before the test interrupts
		 * it or closes the server.
		 */
		Waiting started() throws InterruptedException {
			start();
			assertEquals("holding", notes.poll(10, TimeUnit.SECONDS));
			while (getState() != State.WAITING) {
				Thread.sleep(10);
			}
			return this;
		}

		Object end() throws InterruptedException {
			join(TimeUnit.SECONDS.toMillis(10));
			// Fails if the call is still blocked ten seconds later.
			assertFalse("the call still waits", isAlive());
			return ended;
		}
	}

	@Test
	public void waitingCallsEndOnInterruptAndOnClose() throws Exception {
		Waiting interrupted = new Waiting() {
			Serializable call() throws Exception {
				return client.call("hold", "x", 10000);
			}
		}.started();
		// Interrupting the blocked client thread ends its call with InterruptedException.
		interrupted.interrupt();
		assertTrue(interrupted.end() instanceof InterruptedException);
		Waiting closed = new Waiting() {
			Serializable call() throws Exception {
				return server.call("client", "hold", "y", 10000);
			}
		}.started();
		// Closing the server while its call to the client's hold listener waits ends that call
		// with ConnectionException.
		server.close();
		assertTrue(closed.end() instanceof ConnectionException);
	}

	@Test
	public void pendingCallsPastTheLimitAreRefused() throws Exception {
		CallerCallback ignored = new CallerCallback() {
			public void onCallback(String source, String dataType, Serializable object) {
			}
		};
		// Each callback call returns without waiting for hold to finish, so twenty hold calls stay
		// pending together and fill the limit.
		for (int i = 0; i < 20; i++) {
			client.call("hold", i, ignored);
		}
		try {
			client.call("hold", 20, ignored);
			fail("no exception");
		} catch (ConcurrentCallingExceededException expected) {
			// The message names the refused call as data type and object, here hold:20.
			assertEquals("Waiting messages : hold:20;", expected.getMessage());
		}
	}
}
