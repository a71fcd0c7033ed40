/*
 * Treats server 0 as master: after a reset while on another server, it tries the master again
 * before the equalizer rules.
 */
package org.gardavan.yee.selector;

import java.util.Properties;

/**
 * 主备方式下服务器选择
 *
 * 
 */
public class MasterSlaveServerSelector extends EqualizerServerSelector
{

    public MasterSlaveServerSelector(Properties props,
            ServerInfoParser serverInfoParser)
    {
        super(props,serverInfoParser);
    }

    @Override
    protected Object innerSelect()
    {
        if (selectedIndex != 0 && serverItems[selectedIndex].retries == 0
                )
        {
            if (serverItems[0].retries == 0)
            {
                // Seeding at failureRetries - 2 allows two master tries: with failureRetries 5,
                // counts 3 and 4 return the master, then selection falls through.
                serverItems[0].retries = failureRetries - 2;
            }
            if (serverItems[0].retries++ < failureRetries)
            {
                return serverItems[0].serverInfo;
            }
        }
        return super.innerSelect();
    }
}
