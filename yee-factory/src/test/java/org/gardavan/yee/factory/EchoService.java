/*
 * Implements both test interfaces with answers computed from the arguments, so a caller can check
 * a remote result against the input. It also records what listeners hear and which listener
 * objects it is handed, letting tests inspect callbacks afterwards.
 */
package org.gardavan.yee.factory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.gardavan.util.thread.ThreadLocalContext;

/**
 * The tests' service: it computes each answer from the arguments.
 */
public class EchoService implements Echo, Listener {
	public final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();

	/**
	 * Keeps each listener object passed to tell, so a test can compare the proxies a remote caller
	 * received.
	 */
	public final BlockingQueue<Listener> told = new LinkedBlockingQueue<Listener>();

	public String echo(String text) {
		return "echo " + text;
	}

	public int add(int a, int b) {
		return a + b;
	}

	public void fail(String message) {
		throw new IllegalStateException(message);
	}

	public Object property(String name) {
		// Reads the thread-local context of the thread that runs the call, which shows whether
		// properties travelled with a remote invocation.
		return ThreadLocalContext.getProperty(name);
	}

	public String tell(Listener listener, String text) {
		told.add(listener);
		// Calling the listener from inside the service makes a remote caller's object receive a
		// callback while the call is still running.
		return listener.heard(text);
	}

	public String heard(String text) {
		heard.add(text);
		return "heard " + text;
	}
}
