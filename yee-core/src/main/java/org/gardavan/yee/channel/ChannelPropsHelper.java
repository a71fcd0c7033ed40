/*
 * Static reader for channel settings. Each getter looks up one yc.* key and returns a default when
 * the key is absent. Some getters clamp the parsed value: the idle interval to at least 2000, the
 * retry interval to at least 1000 and failure retries to at least 0. The rest return the parsed
 * value unchanged. Only the server list has no default, and it throws when missing.
 */
package org.gardavan.yee.channel;

import java.util.Properties;

import org.gardavan.base.types.DataTypeUtils;
import org.gardavan.yee.selector.MasterSlaveServerSelector;

public abstract class ChannelPropsHelper {

	public static final String PROP_YC_IDLE_INTERVAL = "yc.idle.interval";

	public static final String PROP_YC_CLI_ADDRESS = "yc.cli.address";

	public static final String PROP_YC_CLI_SERVER_SELECTOR =
			"yc.cli.server.selector";

	public static final String PROP_YC_CLI_SERVERS = "yc.cli.servers";

	public static final String PROP_YC_CLI_WORK_THREADS =
			"yc.cli.work.threads";

	public static final String PROP_YC_CLI_FAILURE_RETRIES =
			"yc.cli.failure.retries";

	public static final String PROP_YC_CLI_RETRY_INTERVAL =
			"yc.cli.retry.interval";

	public static final String PROP_YC_INACTIVE_BLOCKING =
			"yc.inactive.blocking";

	public static final String PROP_YC_SRV_BOSS_THREADS =
			"yc.srv.boss.threads";

	public static final String PROP_YC_SRV_WORK_THREADS =
			"yc.srv.work.threads";

	public static final String PROP_YC_SRV_BACKLOG = "yc.srv.backlog";

	public static final String PROP_YC_SRV_ADDRESS = "yc.srv.address";

	public static final String PROP_YC_SRV_PORT = "yc.srv.port";

	public static final String PROP_YC_SRV_ACCEPTABLE_IP_RANGE =
			"yc.srv.acceptable.iprange";

	/**
	 * Separates the entries in yc.cli.servers.
	 */
	public static final String SEMICOLON_SEPARATOR = ";";

	public static final int DEFAULT_YC_IDLE_INTERVAL = 10000;

	public static final int MIN_YC_IDLE_INTERVAL = 2000;

	public static final int DEFAULT_YC_CLI_WORK_THREADS = 1;

	public static final int DEFAULT_YC_CLI_FAILURE_RETRIES = 30;

	public static final int DEFAULT_YC_CLI_RETRY_INTERVAL = 2000;

	public static final int MIN_YC_CLI_RETRY_INTERVAL = 1000;

	public static final int DEFAULT_YC_SRV_BOSS_THREADS = 1;

	public static final int DEFAULT_YC_SRV_WORK_THREADS = 16;

	public static final int DEFAULT_YC_SRV_BACKLOG = 1024;

	public static final int DEFAULT_YC_SRV_PORT = 1111;

	/**
	 * AbstractYeeChannel uses this as its worker pool keep-alive in milliseconds, which makes
	 * 300000 five minutes.
	 */
	public static final int THREADPOOL_KEEPALIVE_TIME = 300000;

	/**
	 * A configured 500 is raised to 2000, while 15000 is kept.
	 */
	public static int getIdleInterval(Properties props) {
		String prop = props.getProperty(PROP_YC_IDLE_INTERVAL);
		if (null == prop) {
			return DEFAULT_YC_IDLE_INTERVAL;
		}
		int idle = DataTypeUtils.intValue(prop);
		return (idle < MIN_YC_IDLE_INTERVAL ? MIN_YC_IDLE_INTERVAL : idle);
	}

	public static String getClientAddress(Properties props) {
		return props.getProperty(PROP_YC_CLI_ADDRESS);
	}

	/**
	 * Blocking while disconnected stays on unless the property holds a value that DataTypeUtils
	 * reads as false.
	 */
	public static boolean getInactiveBlocking(Properties props) {
		String prop = props.getProperty(PROP_YC_INACTIVE_BLOCKING);
		if (null == prop) {
			return true;
		}
		return DataTypeUtils.booleanValue(prop);
	}

	/**
	 * Returns a class name, which the client channel loads and constructs.
	 */
	public static String getServerSelector(Properties props) {
		String prop = props.getProperty(PROP_YC_CLI_SERVER_SELECTOR);
		if (null == prop) {
			return MasterSlaveServerSelector.class.getName();
		}
		return prop;
	}

	/**
	 * For example "a;b" gives two entries. String.split drops trailing empty strings, so "a;b;"
	 * also gives two, while ";a" gives an empty first entry.
	 */
	public static String[] getServers(Properties props) {
		String prop = props.getProperty(PROP_YC_CLI_SERVERS);
		if (null == prop) {
			throw new IllegalArgumentException(
					String.format("There is no '%s' property!",
							PROP_YC_CLI_SERVERS));
		}
		return prop.split(SEMICOLON_SEPARATOR);
	}

	/**
	 * No lower bound is applied to the configured value.
	 */
	public static int getClientWorkThreads(Properties props) {
		String prop = props.getProperty(PROP_YC_CLI_WORK_THREADS);
		if (null == prop) {
			return DEFAULT_YC_CLI_WORK_THREADS;
		}
		return DataTypeUtils.intValue(prop);
	}

	/**
	 * A configured -5 becomes 0, while 0 is kept.
	 */
	public static int getFailureRetries(Properties props) {
		String prop = props.getProperty(PROP_YC_CLI_FAILURE_RETRIES);
		if (null == prop) {
			return DEFAULT_YC_CLI_FAILURE_RETRIES;
		}
		int failureRetries = DataTypeUtils.intValue(prop);
		if (failureRetries < 0) {
			failureRetries = 0;
		}
		return failureRetries;
	}

	/**
	 * A configured 300 is raised to 1000. When the key is unset, 2000 is returned.
	 */
	public static long getRetryInterval(Properties props) {
		String prop = props.getProperty(PROP_YC_CLI_RETRY_INTERVAL);
		if (null == prop) {
			return DEFAULT_YC_CLI_RETRY_INTERVAL;
		}
		long retryInterval = DataTypeUtils.longValue(prop);
		if (retryInterval < MIN_YC_CLI_RETRY_INTERVAL) {
			return MIN_YC_CLI_RETRY_INTERVAL;
		}
		return retryInterval;
	}

	public static int getServerBossThreads(Properties props) {
		String prop = props.getProperty(PROP_YC_SRV_BOSS_THREADS);
		if (null == prop) {
			return DEFAULT_YC_SRV_BOSS_THREADS;
		}
		return DataTypeUtils.intValue(prop);
	}

	/**
	 * AbstractYeeChannel sizes its worker pool from this value, and a configured 0 there means one
	 * thread per processor.
	 */
	public static int getServerWorkThreads(Properties props) {
		String prop = props.getProperty(PROP_YC_SRV_WORK_THREADS);
		if (null == prop) {
			return DEFAULT_YC_SRV_WORK_THREADS;
		}
		return DataTypeUtils.intValue(prop);
	}

	public static int getServerBacklog(Properties props) {
		String prop = props.getProperty(PROP_YC_SRV_BACKLOG);
		if (null == prop) {
			return DEFAULT_YC_SRV_BACKLOG;
		}
		return DataTypeUtils.intValue(prop);
	}

	public static String getServerAddress(Properties props) {
		return props.getProperty(PROP_YC_SRV_ADDRESS);
	}

	public static int getServerPort(Properties props) {
		String prop = props.getProperty(PROP_YC_SRV_PORT);
		if (null == prop) {
			return DEFAULT_YC_SRV_PORT;
		}
		return DataTypeUtils.intValue(prop);
	}

	/**
	 * Returns null when unset, which the server channel takes as an empty range list.
	 */
	public static String getAcceptableIpRange(Properties props) {
		return props.getProperty(PROP_YC_SRV_ACCEPTABLE_IP_RANGE);
	}
}
