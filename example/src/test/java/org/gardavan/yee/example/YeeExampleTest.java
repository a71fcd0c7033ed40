/*
 * Starts the example server, then runs the client against it in one JVM with standard output
 * captured, so the server's banner stays uncaptured and only the two greetings, one per line, are
 * compared.
 */
package org.gardavan.yee.example;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class YeeExampleTest {
	static final int PORT = 17150;

	@Test
	public void clientPrintsTheServersGreetings() throws Exception {
		YeeExample.main(new String[] { "server", String.valueOf(PORT) });
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			YeeExample.main(new String[] { "client", String.valueOf(PORT), "Ann", "Bob" });
		} finally {
			System.setOut(stdout);
		}
		assertEquals(String.format("Hello, Ann%nHello, Bob%n"), printed.toString());
	}
}
