/*
 * Bounded selection that stays on the current server and moves to the next one once its retry
 * count reaches failureRetries.
 */
package org.gardavan.yee.selector;

import java.util.Properties;

/**
 * 按照顺序平均分配请求到各个服务器
 *
 * 
 */
public class EqualizerServerSelector extends
        AbstractServerSelector
{

    public EqualizerServerSelector(Properties props,
            ServerInfoParser serverInfoParser)
    {
        super(props,serverInfoParser);
    }

    protected Object innerSelect()
    {
        for (int i = 0; i < serverItems.length; i++)
        {
            int inx = (selectedIndex + i) % serverItems.length;
            // Every check spends a retry: with failureRetries 2, server 0 is returned twice before
            // server 1; null means all servers are used up until reset.
            if (serverItems[inx].retries++ < failureRetries)
            {
                selectedIndex = inx;
                return serverItems[inx].serverInfo;
            }
        }
        return null;
    }
}
