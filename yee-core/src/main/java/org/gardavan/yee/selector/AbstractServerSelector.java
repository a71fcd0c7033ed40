/*
 * Chooses the configured server to connect to next, keeping retry counts. The constructor reads
 * the server list, retry interval and failure-retry limit from Properties, turning each entry into
 * a parsed object when a parser is given. With failureRetries 0, select cycles through the servers
 * without end and the retry interval grows with the attempt count; otherwise subclasses choose in
 * innerSelect using the per-server retry counters. reset clears those counters and the attempt
 * count.
 */
package org.gardavan.yee.selector;

import java.util.Properties;

import org.gardavan.yee.channel.ChannelPropsHelper;

/**
 * 公共的服务器选择器
 * 
 * 
 */
public abstract class AbstractServerSelector implements
        YeeServerSelector
{
    /**
     * Caps the interval multiplier, so the wait is at most four times retryInterval.
     */
    public static final int MAX_DELAY_MULTIPLE = 4;

    protected ServerItem[] serverItems;

    protected int failureRetries;

    protected int retryTimes = 0;

    protected long retryInterval;
    
    protected int selectedIndex = 0;

    public AbstractServerSelector(Properties props,
            ServerInfoParser serverInfoParser)
    {
        String[] servers = ChannelPropsHelper.getServers(props);
        serverItems = new ServerItem[servers.length];
        for (int i = 0; i < servers.length; i++)
        {
            Object serverInfo = servers[i];
            if(serverInfoParser != null)
            {
                serverInfo = serverInfoParser.parseServerInfo(servers[i]);
            }
            serverItems[i] = new ServerItem(serverInfo);
        }
        retryInterval = ChannelPropsHelper.getRetryInterval(props);
        failureRetries = ChannelPropsHelper.getFailureRetries(props);
    }

    public long getRetryInterval()
    {
        if (failureRetries == 0)
        {
            // The multiplier rises by one every ten attempts: retryTimes 0-9 gives 1, 10-19 gives
            // 2, 30 and above is held at 4.
            int multiple = (retryTimes / 10) + 1;
            multiple = multiple > MAX_DELAY_MULTIPLE ? MAX_DELAY_MULTIPLE
                    : multiple;
            return retryInterval * multiple;
        }
        return retryInterval;
    }

    public Object select()
    {
        if (failureRetries == 0)
        {
            // failureRetries 0 means round-robin without limit.
            selectedIndex = retryTimes++ % serverItems.length;
            // With three servers, successive calls pick indexes 0, 1, 2, 0, ...; selectedIndex is
            // stored so getSelected returns the same server.
            return serverItems[selectedIndex].serverInfo;
        }
        return innerSelect();
    }
    
    protected abstract Object innerSelect();
    
    public Object getSelected()
    {
        return serverItems[selectedIndex].serverInfo;
    }

    public void reset()
    {
        for (int i = 0; i < serverItems.length; i++)
        {
            serverItems[i].retries = 0;
        }
        // selectedIndex is kept, so the next innerSelect search starts from the last chosen
        // server.
        retryTimes = 0;
    }

    protected static class ServerItem
    {
        protected Object serverInfo;

        protected int retries = 0;

        public ServerItem(Object serverInfo)
        {
            this.serverInfo = serverInfo;
        }
    }
}
