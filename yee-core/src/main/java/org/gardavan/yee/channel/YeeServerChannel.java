/*
 * Extends YeeChannel with server-side operations: finding a client's IP from a channel id, closing
 * one client by peer id, listing all peer ids, managing accepted client IP ranges and setting a
 * heartbeat listener.
 */
package org.gardavan.yee.channel;

import java.util.Set;

import org.gardavan.base.biztypes.IpAddress;
import org.gardavan.base.biztypes.range.IpAddressRangable;

/**
 * YEE服务端通道，所有命名都是站在服务端角度
 * 
 * 
 */
public interface YeeServerChannel extends YeeChannel {
	/**
	 * 取得客户端的IP
	 */
	public IpAddress getPeerIp(String channelId);

	/**
	 * 根据客户端ID关闭连接
	 */
	public void close(String peerId);

	/**
	 * 取得所有客户端ID
	 */
	public Set<String> getAllPeerIds();


	/**
	 * 可接受的客户端地址范围
	 */
	public void addAcceptableIpRange(IpAddressRangable acceptableIpRange);

	/**
	 * 删除可接受的IP地址范围
	 */
	public boolean removeAcceptableIpRange(IpAddressRangable acceptableIpRange);
	
	public void setHeartbeatListener(HeartbeatListener heartbeatListener);
}
