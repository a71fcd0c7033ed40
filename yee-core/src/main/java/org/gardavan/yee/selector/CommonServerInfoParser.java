/*
 * Parses "host:port" into a CommonServerInfo; any other count of colon-separated parts throws
 * IllegalArgumentException, and a non-numeric port throws NumberFormatException.
 */
package org.gardavan.yee.selector;

/**
 * 
 *  解析格式 ip:port
 *
 */
public class CommonServerInfoParser implements ServerInfoParser<CommonServerInfo>
{

    @Override
    public Object parseServerInfo(String serverInfo)
    {
        String[] segs = serverInfo.split(":");
        if (segs != null && segs.length == 2)
        {
            return new CommonServerInfo(segs[0],Integer.valueOf(segs[1]));
        }
        throw new IllegalArgumentException(String.format("Invalid server format '%s'!",serverInfo));
    }

}
