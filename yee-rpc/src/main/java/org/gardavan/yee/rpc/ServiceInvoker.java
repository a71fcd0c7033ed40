/*
 * Wraps a target with its interface and ServiceType and calls its methods by name, parameter types
 * and arguments.
 */
package org.gardavan.yee.rpc;

import org.gardavan.yee.exception.RpcException;

/**
 * 服务调用者
 *
 */
public interface ServiceInvoker
{

	public Class getServiceInterface();

	public Object getTarget();

	public ServiceType getServiceType();

	public Object invoke(String methodName, Class[] parameterTypes,
			Object[] args) throws RpcException;
}
