/*
 * Holds a server address string and a port, both set once in the constructor; only getters are
 * public.
 */
package org.gardavan.yee.selector;

/**
 * 服务器信息 ip:port
 *
 */
public class CommonServerInfo
{
    protected String serverIp;

    protected int port;

    public CommonServerInfo(String serverIp, int port)
    {
        this.serverIp = serverIp;
        this.port = port;
    }

    public String getServerIp()
    {
        return serverIp;
    }

    public int getPort()
    {
        return port;
    }
}
