/*
 * Traces the order in which EqualizerServerSelector and MasterSlaveServerSelector pick between
 * servers a and b, how many picks each server gets from yc.cli.failure.retries, and what reset
 * changes. With zero retries picking never ends and the retry interval grows from 1000 to 2000
 * after ten picks and to 4000 after thirty, then stays there.
 */
package org.gardavan.yee.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Properties;

import org.junit.Test;

public class ServerSelectorTest {

	/**
	 * Two servers, a then b, each given the passed number of retries.
	 */
	static Properties props(String retries) {
		Properties props = new Properties();
		props.setProperty("yc.cli.servers", "a;b");
		props.setProperty("yc.cli.failure.retries", retries);
		props.setProperty("yc.cli.retry.interval", "1000");
		return props;
	}

	static String picks(YeeServerSelector selector, int count) {
		StringBuilder picks = new StringBuilder();
		for (int i = 0; i < count; i++) {
			picks.append(selector.select());
		}
		return picks.toString();
	}

	@Test
	public void equalizerSpendsEachServersRetriesFromTheLastSelected() {
		YeeServerSelector selector = new EqualizerServerSelector(props("2"), null);
		// With two retries each server is picked twice, and once all four are spent select returns
		// null.
		assertEquals("aabb", picks(selector, 4));
		assertNull(selector.select());
		selector.reset();
		// After reset the equalizer starts from b, the server it selected last.
		assertEquals("bbaa", picks(selector, 4));
		assertNull(selector.select());
	}

	@Test
	public void masterSlaveGoesBackToTheMasterAfterReset() {
		YeeServerSelector selector = new MasterSlaveServerSelector(props("3"), null);
		assertEquals("aaabbb", picks(selector, 6));
		assertNull(selector.select());
		selector.reset();
		// After reset the master a gets only two picks instead of three before b takes over, and b
		// stays selected until its three picks run out.
		assertEquals("aabbb", picks(selector, 5));
		assertEquals("b", selector.getSelected());
		assertNull(selector.select());
	}

	@Test
	public void noFailureRetriesMeansEndlessRoundRobinWithGrowingInterval() {
		YeeServerSelector selector = new MasterSlaveServerSelector(props("0"), new CommonServerInfoParser() {
			public Object parseServerInfo(String serverInfo) {
				return serverInfo;
			}
		});
		assertEquals(1000, selector.getRetryInterval());
		assertEquals("ababababab", picks(selector, 10));
		assertEquals(2000, selector.getRetryInterval());
		picks(selector, 20);
		assertEquals(4000, selector.getRetryInterval());
		assertEquals("abababababab", picks(selector, 12));
		assertEquals(4000, selector.getRetryInterval());
	}
}
