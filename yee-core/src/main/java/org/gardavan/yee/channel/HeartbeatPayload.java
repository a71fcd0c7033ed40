/*
 * Source of the bytes carried in each heartbeat message a channel sends.
 */
package org.gardavan.yee.channel;

public interface HeartbeatPayload {

    public byte[] getPayload();
}
