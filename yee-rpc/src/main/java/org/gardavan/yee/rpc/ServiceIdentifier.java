/*
 * Gives a target an id that groups match on instead of equals.
 */
package org.gardavan.yee.rpc;

/**
 * 服务标识接口
 *
 */
public interface ServiceIdentifier
{
    public String getId();
}
