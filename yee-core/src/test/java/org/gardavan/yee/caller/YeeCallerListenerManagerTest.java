/*
 * Tests how YeeCallerListenerManager routes a call: to the listener that named the data type, else
 * to the single listener with no data types, which acts as the default, else a
 * NullPointerException naming the type. It also checks that a second default, or a listener for a
 * type already taken, is refused with DuplicatedResourceException.
 */
package org.gardavan.yee.caller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.gardavan.base.io.DuplicatedResourceException;
import org.junit.Test;

public class YeeCallerListenerManagerTest {

	/**
	 * Builds a listener whose answer is its name, the data type and the object joined by colons;
	 * given no data types it reports null, which makes it the default.
	 */
	static YeeCallerListener listener(final String name, final String... dataTypes) {
		return new YeeCallerListener() {
			public Set<String> getListenedDataTypes() {
				return dataTypes.length == 0 ? null : new HashSet<String>(Arrays.asList(dataTypes));
			}

			public Serializable onCall(YeeCallerHandle handle, String dataType, Serializable object) {
				return name + ":" + dataType + ":" + object;
			}
		};
	}

	@Test
	public void routesByDataTypeThenToTheDefault() throws Exception {
		YeeCallerListenerManager manager = new YeeCallerListenerManager();
		manager.addYeeCallerListener(listener("one", "a", "b"));
		try {
			// With only listener one registered and no default yet, type c has nowhere to go.
			manager.onCall(null, "c", 1);
			fail("no listener and no default");
		} catch (NullPointerException expected) {
		}
		YeeCallerListener any = listener("any");
		manager.addYeeCallerListener(any);
		YeeCallerListener two = listener("two", "c");
		manager.addYeeCallerListener(two);
		// Routing checks the named types first, so b goes to one and c to two even though a
		// default now exists.
		assertEquals("one:b:1", manager.onCall(null, "b", 1));
		assertEquals("two:c:2", manager.onCall(null, "c", 2));
		assertEquals("any:d:3", manager.onCall(null, "d", 3));
		// The union of all listeners' data types; the default adds none.
		assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c")), manager.getListenedDataTypes());
		manager.removeYeeCallerListener(two);
		// Once two is removed, its type c falls through to the default.
		assertEquals("any:c:4", manager.onCall(null, "c", 4));
		manager.removeYeeCallerListener(any);
		try {
			// With the default gone too, d reaches no listener and the message names it.
			manager.onCall(null, "d", 5);
			fail("the default was removed");
		} catch (NullPointerException expected) {
			assertEquals("Unknowned dataType 'd'!", expected.getMessage());
		}
	}

	@Test
	public void secondDefaultOrTakenDataTypeIsRefused() {
		YeeCallerListenerManager manager = new YeeCallerListenerManager();
		manager.addYeeCallerListener(listener("any"));
		manager.addYeeCallerListener(listener("one", "a"));
		for (YeeCallerListener duplicate : new YeeCallerListener[] { listener("other"), listener("two", "a") }) {
			try {
				manager.addYeeCallerListener(duplicate);
				fail("accepted a duplicate");
			} catch (DuplicatedResourceException expected) {
			}
		}
	}
}
