/*
 * Starts a YeeShellServer that answers each command with "did " plus the command, then runs a
 * YeeShellClient on its own thread with System.in and System.out replaced by pipes. The test types
 * commands, reads the printed replies, sends an empty line, and checks that typing exit makes run
 * return; the real streams are restored and the server closed whatever happens.
 */
package org.gardavan.yee.netty.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class YeeShellTest {
	static final int PORT = 17140;

	@Test
	public void clientPrintsRepliesAndQuitsOnExit() throws Exception {
		YeeShellServer server = new YeeShellServer("127.0.0.1", PORT)
				.setCommandListener(new CommandListener() {
					public String onCommand(String command) {
						return "did " + command;
					}
				});
		server.open();
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		PipedOutputStream typed = new PipedOutputStream();
		PipedInputStream printed = new PipedInputStream();
		System.setIn(new PipedInputStream(typed));
		// Autoflush makes each printed line reach the pipe as soon as the client writes it.
		System.setOut(new PrintStream(new PipedOutputStream(printed), true));
		try {
			final YeeShellClient client = new YeeShellClient("127.0.0.1", PORT);
			Thread running = new Thread() {
				public void run() {
					try {
						client.run();
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			};
			running.start();
			BufferedReader replies = new BufferedReader(new InputStreamReader(printed));
			// each command is typed once the reply to the one before has been printed
			for (String command : new String[] { "ls", "", "pwd" }) {
				typed.write((command + "\n").getBytes());
				typed.flush();
				if (!command.isEmpty()) {
					assertEquals("did " + command, replies.readLine());
				}
			}
			typed.write("exit\n".getBytes());
			typed.flush();
			// Waits up to 10 s for run to return after exit.
			running.join(TimeUnit.SECONDS.toMillis(10));
			assertFalse("run() has not returned", running.isAlive());
		} finally {
			// Restoring the real streams happens even when an assertion fails, so later tests
			// print normally.
			System.setIn(stdin);
			System.setOut(stdout);
			server.close();
		}
	}
}
