/*
 * Stand-in for the maker's unpublished helper library: only the members that Yee calls.
 */
package org.gardavan.util.thread;

/**
 * Runs a task once every period, from start() until shutdown().
 */
public class TickerThread extends Thread {
	protected final long periodMillis;

	protected final Runnable task;

	protected volatile boolean running = true;

	public TickerThread(String name, long periodMillis, Runnable task) {
		super(name);
		this.periodMillis = periodMillis;
		this.task = task;
		setDaemon(true);
	}

	@Override
	public void run() {
		while (running) {
			try {
				Thread.sleep(periodMillis);
			} catch (InterruptedException e) {
				continue;
			}
			try {
				task.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	public void shutdown() {
		running = false;
		interrupt();
	}
}
