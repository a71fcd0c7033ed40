/*
 * Callback for received messages, with one overload per body form and a handle for replying.
 */
package org.gardavan.yee.channel;

import java.io.Serializable;

public interface YeeChannelListener {

	public void onReceived(YeeChannelDataHandle dataHandle,
			String messageType, String data);

	public void onReceived(YeeChannelDataHandle dataHandle,
			String messageType, Serializable data);

	public void onReceived(YeeChannelDataHandle dataHandle,
			String messageType, byte[] data);
}
