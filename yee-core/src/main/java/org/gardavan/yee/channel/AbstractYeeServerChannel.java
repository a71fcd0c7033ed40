/*
 * Server-side base channel that holds the IP ranges it accepts. The ranges start from the
 * yc.srv.acceptable.iprange property, or empty when it is unset, and can be changed at run time.
 * Callers also set here the heartbeat listener that AbstractYeeChannel uses for incoming
 * heartbeats.
 */
package org.gardavan.yee.channel;

import java.util.Properties;

import org.gardavan.base.biztypes.range.IpAddressRangable;
import org.gardavan.base.biztypes.range.IpRangeList;

public abstract class AbstractYeeServerChannel extends AbstractYeeChannel
		implements YeeServerChannel {

	protected IpRangeList ipRangeList;

	protected AbstractYeeServerChannel(String sourceId, Properties properties) {
		super(sourceId, properties);
		String acceptableIpRange =
				ChannelPropsHelper.getAcceptableIpRange(properties);
		if (null == acceptableIpRange) {
			ipRangeList = new IpRangeList();
		} else {
			ipRangeList = new IpRangeList(acceptableIpRange);
		}
	}

	public void addAcceptableIpRange(IpAddressRangable ipAddressRangable) {
		ipRangeList.addIpAddressRange(ipAddressRangable);
	}

	public boolean removeAcceptableIpRange(IpAddressRangable ipAddressRangable) {
		return ipRangeList.removeIpAddressRange(ipAddressRangable);
	}

	public void setHeartbeatListener(HeartbeatListener heartbeatListener) {
		this.heartbeatListener = heartbeatListener;
	}
}
