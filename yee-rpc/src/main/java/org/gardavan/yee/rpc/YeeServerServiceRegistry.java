package org.gardavan.yee.rpc;

import java.util.Set;

import org.gardavan.yee.exception.CommunicationException;

/**
 * The server-side registry adds lookups scoped to a named destination and a way to list every
 * destination offering an interface.
 */
public interface YeeServerServiceRegistry extends YeeServiceRegistry
{
    /**
     * 查找服务
     *
     * @param destinationName      服务所在的发布目的地名称
     * @param serviceInterface     服务接口类
     * @return 服务对象
     * @throws CommunicationException 通信失败
     */
    public Object lookup(String destinationName, Class<?> serviceInterface)
            throws CommunicationException;

    /**
     * 获取所有目的地
     *
     * @param serviceInterface     服务接口类
     * @return 目的地名称集合
     * @throws CommunicationException 通信失败
     */
    public Set<String> lookupAllDestinations(
            Class<?> serviceInterface) throws CommunicationException;
}
