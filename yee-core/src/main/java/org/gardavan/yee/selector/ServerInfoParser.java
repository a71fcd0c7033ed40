/*
 * Converts one configured server string into the object a selector returns.
 */
package org.gardavan.yee.selector;

/**
 *  服务器信息解析
 *
 */
public interface ServerInfoParser<T>
{
    public Object parseServerInfo(String serverInfo);
}
