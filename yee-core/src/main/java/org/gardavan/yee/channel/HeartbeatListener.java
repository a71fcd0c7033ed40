/*
 * Callback that receives each incoming heartbeat's sender ID and raw payload bytes.
 */
package org.gardavan.yee.channel;

public interface HeartbeatListener {

    public void onPayload(String channelId, byte[] payload);
}
