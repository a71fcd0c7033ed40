package org.gardavan.yee.channel;

public class DefaultHeartbeatPayload implements HeartbeatPayload {

    public byte[] getPayload() {
        String s = "keep alive!";
        return s.getBytes();
    }

}
