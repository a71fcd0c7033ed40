/*
 * Supplies a fixed text, encoded with the platform default charset, as the heartbeat payload.
 */
package org.gardavan.yee.channel;

public class DefaultHeartbeatPayload implements HeartbeatPayload {

    public byte[] getPayload() {
        return "keep alive!".getBytes();
    }

}
