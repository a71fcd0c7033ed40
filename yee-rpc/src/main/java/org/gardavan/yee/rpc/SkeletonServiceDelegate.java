/*
 * Builds a CGLIB proxy for a service interface and turns each call on it into a remote call
 * through YeeClientCaller. intercept returns null for finalize and runs Object's own methods
 * locally. For other methods it swaps CallbackDelegate arguments for callback descriptors and
 * copies the chosen thread-local properties into an RpcCallObject. It then sends that object to
 * the RPC service destination with the configured expiration. Expiration and the property set are
 * read on every call, so changing them affects later calls on proxies already made.
 */
package org.gardavan.yee.rpc;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.lang3.Validate;
import org.gardavan.util.thread.ThreadLocalContext;
import org.gardavan.yee.caller.YeeClientCaller;
import org.gardavan.yee.message.YeeRpcMessages;
import org.gardavan.yee.rpc.util.RpcCallUtils;

/**
 * 本地RPC服务客户端
 * 
 *
 */
public class SkeletonServiceDelegate implements MethodInterceptor
{
	protected YeeClientCaller clientCaller;
	protected String serviceSupplierId;
	protected String serviceName;
	protected Class<?> serviceInterface;
	protected String serviceInterfaceName;
	/**
	 * Set both on the call object and passed to clientCaller.call; it stays 0 until setExpiration
	 * is called.
	 */
	protected long expiration;
	/**
	 * Names of ThreadLocalContext properties copied into each outgoing call.
	 */
	protected Set<String> tlsContextProperties = new HashSet<>();

	public SkeletonServiceDelegate(YeeClientCaller clientCaller,
			String serviceSupplierId, String serviceName,
			Class<?> serviceInterface)
	{
		Validate.notNull(clientCaller, "clientCaller is null!");
		Validate.notEmpty(serviceSupplierId, "serviceSupplierId is empty!");
		Validate.notNull(serviceInterface, "serviceInterface is null!");
		this.clientCaller = clientCaller;
		this.serviceSupplierId = serviceSupplierId;
		this.serviceName = serviceName;
		this.serviceInterface = serviceInterface;
		// Computed once here and sent with every call.
		this.serviceInterfaceName = serviceInterface.getCanonicalName();
	}

	/**
	 * Each call returns a new instance that implements only serviceInterface and has this delegate
	 * as its single callback, so all such proxies share its settings.
	 */
	public Object newProxy()
	{
		Enhancer enhancer = new Enhancer();
		enhancer.setInterfaces(new Class[] { serviceInterface });
		enhancer.setCallback(this);
		return enhancer.create();
	}

	@Override
	public Object intercept(Object obj, Method method, Object[] args,
			MethodProxy methodProxy) throws Throwable
	{
		// Returns null without any remote call.
		if (isIgnoredMethod(method)) {
			return null;
		}
		// toString, equals and hashCode are the proxy's own, not the service's.
		if (method.getDeclaringClass() == Object.class) {
			return methodProxy.invokeSuper(obj, args);
		}
		// Runs before the call object is built, so the args it carries already hold an
		// RpcCallbackObject wherever a CallbackDelegate was passed.
		checkArguments(args);
		// The method is identified by its generic signature string together with its parameter
		// class names.
		RpcCallObject rpcCallObject = new RpcCallObject(
				clientCaller.getSourceId(), serviceSupplierId, serviceName,
				serviceInterfaceName, method.toGenericString(),
				RpcCallUtils.toClassNames(method.getParameterTypes()), args);
		dealTlsProperties(rpcCallObject);
		rpcCallObject.setExpiration(expiration);
		return clientCaller.call(YeeRpcMessages.YM_RPC_SVC_CALL_DEST,
				rpcCallObject, expiration);
	}

	/**
	 * Rewrites the array in place: each CallbackDelegate becomes a descriptor with this client's
	 * source id, the delegate's UUID and its delegated class name. Other arguments are kept as
	 * they are.
	 */
	protected void checkArguments(Object[] args)
	{
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof CallbackDelegate) {
				CallbackDelegate callbackDelegate = (CallbackDelegate) args[i];
				RpcCallbackObject callbackObject = new RpcCallbackObject(
						clientCaller.getSourceId(),
						callbackDelegate.getUUID(),
						callbackDelegate.getDelegatedClassName());
				args[i] = callbackObject;
			}
		}
	}

	protected boolean isIgnoredMethod(Method method)
	{
		if (method.getName().equals("finalize")) {
			return true;
		}
		return false;
	}

	protected void dealTlsProperties(RpcCallObject rpcCallObject)
	{
		// Each listed property is put, even one the current thread has not set, taking whatever
		// ThreadLocalContext returns for it.
		if (tlsContextProperties.size() > 0) {
			for (String prop : tlsContextProperties) {
				rpcCallObject.getTlsProperties().put(prop,
						ThreadLocalContext.getProperty(prop));
			}
		}
	}

	public long getExpiration()
	{
		return expiration;
	}

	public void setExpiration(long expiration)
	{
		this.expiration = expiration;
	}

	public Set<String> getTlsContextProperties()
	{
		// Returns the live set, so adding to it changes what later calls carry.
		return tlsContextProperties;
	}

	public void setTlsContextProperties(Set<String> tlsContextProperties)
	{
		// A null argument is ignored and the current set is kept. A non-null set is stored by
		// reference, so later changes to it reach later calls.
		if (tlsContextProperties == null) {
			return;
		}
		this.tlsContextProperties = tlsContextProperties;
	}
}
