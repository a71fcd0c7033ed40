/*
 * Client-side proxy for a remote service interface. newProxy implements only that interface, and
 * intercept turns each non-Object method call into an RpcCallObject sent as YM_RPC_SVC_CALL
 * through the client caller. Before sending, callback proxies among the arguments are replaced by
 * RpcCallbackObject references, and the current thread's values of the configured thread-local
 * properties are attached. Expiration and the property set should be configured before calls are
 * made, since each call reads them.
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

public class ClientServiceDelegate implements
		MethodInterceptor {
	protected YeeClientCaller clientCaller;
	protected Class<?> serviceInterface;
	protected String serviceName;
	protected String serviceInterfaceName;
	protected long expiration;
	protected Set<String> tlsContextProperties = new HashSet<String>();

	public ClientServiceDelegate(YeeClientCaller clientCaller,
			String serviceName, Class<?> serviceInterface) {
		Validate.notNull(clientCaller, "clientCaller is null!");
		Validate.notNull(serviceInterface, "serviceInterface is null!");
		this.clientCaller = clientCaller;
		// A null serviceName is allowed and makes the server resolve by interface rather than by
		// name.
		this.serviceName = serviceName;
		this.serviceInterface = serviceInterface;
		this.serviceInterfaceName = serviceInterface.getCanonicalName();
	}

	public Object newProxy() {
		Enhancer enhancer = new Enhancer();
		enhancer.setInterfaces(new Class[] { serviceInterface });
		enhancer.setCallback(this);
		return enhancer.create();
	}

	@Override
	public Object intercept(Object obj, Method method, Object[] args,
			MethodProxy proxy) throws Throwable {
		// finalize is answered locally with null so garbage collection never triggers a remote
		// call.
		if (isIgnoredMethod(method))
			return null;
		// toString, equals and hashCode are the proxy's own, not the service's
		if (method.getDeclaringClass() == Object.class)
			return proxy.invokeSuper(obj, args);
		checkArguments(args);
		RpcCallObject rpcCallObject = new RpcCallObject(
				clientCaller.getSourceId(), serviceName, serviceInterfaceName,
				method.toGenericString(),
				RpcCallUtils.toClassNames(method.getParameterTypes()), args);
		dealTlsProperties(rpcCallObject);
		rpcCallObject.setExpiration(expiration);
		// The same expiration goes into the message for the server's CallExpirationSetter and to
		// the caller for this call; it is 0 unless setExpiration was called.
		return clientCaller.call(YeeRpcMessages.YM_RPC_SVC_CALL, rpcCallObject,
				expiration);
	}

	/**
	 * Replaces args in place: a CallbackDelegate proxy becomes an RpcCallbackObject with this
	 * client's source id, the proxy's UUID and its class name, the form CallbackObjectDelegate's
	 * constructors accept.
	 */
	protected void checkArguments(Object[] args) {
		// 检查参数，看有没有是回调对象，如果是，需要替换为远程引用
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

	/**
	 * 判断当前的方法是否不需要远程调用
	 */
	protected boolean isIgnoredMethod(Method method) {
		if (method.getName().equals("finalize")) {
			return true;
		}
		return false;
	}

	/**
	 * Copies the current thread's value for each configured name, null if unset; the server keeps
	 * only names on its own whitelist.
	 */
	protected void dealTlsProperties(RpcCallObject rpcCallObject) {
		if (tlsContextProperties.size() > 0) {
			for (String prop : tlsContextProperties) {
				rpcCallObject.getTlsProperties().put(prop,
						ThreadLocalContext.getProperty(prop));
			}
		}
	}

	public void setExpiration(long expiration) {
		this.expiration = expiration;
	}

	public Set<String> getTlsContextProperties() {
		return tlsContextProperties;
	}

	/**
	 * Stores the given set itself, so later changes to it affect subsequent calls.
	 */
	public void setTlsContextProperties(Set<String> tlsContextProperties) {
		this.tlsContextProperties = tlsContextProperties;
	}
}
