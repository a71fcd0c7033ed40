/*
 * Client channel that also exposes its peer and takes a heartbeat payload source.
 */
package org.gardavan.yee.channel;

import org.gardavan.base.biztypes.IpAddress;

public interface YeeClientChannel extends YeeChannel {

	public String getPeerId();

	public IpAddress getPeerIp();

	public void setHeartbeatPayload(HeartbeatPayload heartbeatPayload);
}
