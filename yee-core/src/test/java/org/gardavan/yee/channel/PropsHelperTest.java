/*
 * Checks what ChannelPropsHelper and CallerPropsHelper read from Properties: the default when a
 * key is missing, how a value outside its allowed range is clamped, and the required server list
 * with its host:port parsing.
 */
package org.gardavan.yee.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.gardavan.yee.caller.CallerPropsHelper;
import org.gardavan.yee.selector.CommonServerInfo;
import org.gardavan.yee.selector.CommonServerInfoParser;
import org.gardavan.yee.selector.MasterSlaveServerSelector;
import org.junit.Test;

/**
 * Defaults and clamping of the channel and caller settings.
 */
public class PropsHelperTest {

	/**
	 * Builds Properties from alternating keys and values; an odd count fails on the missing last
	 * value.
	 */
	static Properties props(String... pairs) {
		Properties props = new Properties();
		for (int i = 0; i < pairs.length; i += 2) {
			props.setProperty(pairs[i], pairs[i + 1]);
		}
		return props;
	}

	@Test
	public void channelSettingsDefaultAndClamp() {
		// No keys at all, so every getter returns its default: idle interval 10000, 30 retries,
		// retry interval 2000, port 1111, inactive blocking on, and MasterSlaveServerSelector as
		// the selector.
		Properties none = props();
		assertEquals(10000, ChannelPropsHelper.getIdleInterval(none));
		assertEquals(30, ChannelPropsHelper.getFailureRetries(none));
		assertEquals(2000, ChannelPropsHelper.getRetryInterval(none));
		assertEquals(1111, ChannelPropsHelper.getServerPort(none));
		assertTrue(ChannelPropsHelper.getInactiveBlocking(none));
		assertEquals(MasterSlaveServerSelector.class.getName(), ChannelPropsHelper.getServerSelector(none));
		// Each number here lies below its floor: idle interval 500 rises to 2000, retries -3 to 0
		// and retry interval 10 to 1000.
		Properties low = props("yc.idle.interval", "500", "yc.cli.failure.retries", "-3",
				"yc.cli.retry.interval", "10", "yc.inactive.blocking", "false");
		assertEquals(2000, ChannelPropsHelper.getIdleInterval(low));
		assertEquals(0, ChannelPropsHelper.getFailureRetries(low));
		assertEquals(1000, ChannelPropsHelper.getRetryInterval(low));
		assertFalse(ChannelPropsHelper.getInactiveBlocking(low));
	}

	@Test
	public void serversAreRequiredAndParsed() {
		try {
			// yc.cli.servers has no default; reading it without the key throws.
			ChannelPropsHelper.getServers(props());
			fail("no yc.cli.servers");
		} catch (IllegalArgumentException expected) {
			assertEquals("There is no 'yc.cli.servers' property!", expected.getMessage());
		}
		// Entries of yc.cli.servers are separated by ';', so the second one, h2:2, parses into
		// host h2 and port 2.
		String[] servers = ChannelPropsHelper.getServers(props("yc.cli.servers", "h1:1;h2:2"));
		CommonServerInfo info = (CommonServerInfo) new CommonServerInfoParser().parseServerInfo(servers[1]);
		assertEquals("h2", info.getServerIp());
		assertEquals(2, info.getPort());
		try {
			// An entry without a port is refused.
			new CommonServerInfoParser().parseServerInfo("h1");
			fail("no port");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void callerSettingsDefaultAndClamp() {
		// Defaults are 100 concurrent calls and an expiration of 2000; the limits clamp to
		// 20..1000 and 1000..300000, so 5 gives 20, 5000 gives 1000, 500 gives 1000 and 400000
		// gives 300000.
		assertEquals(100, CallerPropsHelper.getMaxConcurrent(props()));
		assertEquals(2000, CallerPropsHelper.getCallingExpiration(props()));
		assertEquals(20, CallerPropsHelper.getMaxConcurrent(props("yc.concurrent.max", "5")));
		assertEquals(1000, CallerPropsHelper.getMaxConcurrent(props("yc.concurrent.max", "5000")));
		assertEquals(1000, CallerPropsHelper.getCallingExpiration(props("yc.calling.expiration", "500")));
		assertEquals(300000, CallerPropsHelper.getCallingExpiration(props("yc.calling.expiration", "400000")));
	}
}
