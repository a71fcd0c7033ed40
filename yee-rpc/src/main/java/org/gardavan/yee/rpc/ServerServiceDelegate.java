/*
 * Builds a cglib proxy that implements the service interface plus ServiceIdentifier and turns each
 * call on it into a remote call through the server caller. intercept returns null for finalize,
 * answers the no-argument getId locally with the supplier id, and runs Object's own methods on the
 * proxy. Every other call has its CallbackDelegate arguments replaced by RpcCallbackObject values
 * and is packed into an RpcCallObject with the chosen thread-context properties. It is then sent
 * to the supplier, with an expiration when CallExpirationSetter gives a positive one.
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
import org.gardavan.yee.caller.YeeServerCaller;
import org.gardavan.yee.message.YeeRpcMessages;
import org.gardavan.yee.rpc.util.RpcCallUtils;

public class ServerServiceDelegate implements MethodInterceptor {
    protected YeeServerCaller serverCaller;
    protected String serviceSupplierId;
    protected String serviceName;
    protected Class<?> serviceInterface;
    protected String serviceInterfaceName;
    /**
     * Names of ThreadLocalContext properties to copy into each outgoing call; the set is empty by
     * default, so nothing is copied.
     */
    protected Set<String> tlsContextProperties = new HashSet<String>();

    public ServerServiceDelegate(YeeServerCaller serverCaller,
	    String serviceSupplierId, String serviceName,
	    Class<?> serviceInterface) {
	Validate.notNull(serverCaller, "serverCaller is null!");
	Validate.notEmpty(serviceSupplierId, "serviceSupplierId is empty!");
	Validate.notNull(serviceInterface, "serviceInterface is null!");
	this.serverCaller = serverCaller;
	this.serviceSupplierId = serviceSupplierId;
	this.serviceName = serviceName;
	this.serviceInterface = serviceInterface;
	// The canonical name is what each RpcCallObject carries as the interface name.
	this.serviceInterfaceName = serviceInterface.getCanonicalName();
    }

    /**
     * Each call creates a new proxy instance with this delegate as its only callback, so all
     * proxies from one delegate share its supplier id and property set.
     */
    public Object newProxy() {
	Enhancer enhancer = new Enhancer();
	enhancer.setInterfaces(
		new Class[] { serviceInterface, ServiceIdentifier.class });
	enhancer.setCallback(this);
	return enhancer.create();
    }

    @Override
    public Object intercept(Object obj, Method method, Object[] args,
	    MethodProxy methodProxy) throws Throwable {
	// finalize is answered with null and never sent remotely.
	if (isIgnoredMethod(method)) {
	    return null;
	}
	if (isLocalCall(method)) {
	    return localCall(method, args, methodProxy);
	}
	// toString, equals and hashCode are the proxy's own, not the service's.
	if (method.getDeclaringClass() == Object.class) {
	    return methodProxy.invokeSuper(obj, args);
	}
	checkArguments(args);
	RpcCallObject rpcCallObject = new RpcCallObject(
		serverCaller.getSourceId(),
		serviceSupplierId, serviceName, serviceInterfaceName,
		method.toGenericString(), 
		RpcCallUtils.toClassNames(method.getParameterTypes()), args);
	dealTlsProperties(rpcCallObject);
	// A value of zero or less means no expiration, so the call uses the overload without one.
	long expiration = CallExpirationSetter.get();
	if (expiration > 0) {
	    return serverCaller.call(serviceSupplierId,
		    YeeRpcMessages.YM_RPC_SVC_CALL, rpcCallObject,
		    expiration);
	}
	return serverCaller.call(serviceSupplierId,
		YeeRpcMessages.YM_RPC_SVC_CALL,
		rpcCallObject);
    }

    /**
     * Replaces each CallbackDelegate argument in place with an RpcCallbackObject carrying this
     * side's source id, the delegate's UUID and its delegated class name. Other arguments are left
     * as they are.
     */
    protected void checkArguments(Object[] args) {
	for (int i = 0; i < args.length; i++) {
	    if (args[i] instanceof CallbackDelegate) {
		CallbackDelegate callbackDelegate = (CallbackDelegate) args[i];
		RpcCallbackObject callbackObject = new RpcCallbackObject(
			serverCaller.getSourceId(),
			callbackDelegate.getUUID(),
			callbackDelegate.getDelegatedClassName());
		args[i] = callbackObject;
	    }
	}
    }

    /**
     * Each listed property is read from the calling thread at call time, so the values come from
     * whichever thread invokes the proxy.
     */
    protected void dealTlsProperties(RpcCallObject rpcCallObject) {
	if (tlsContextProperties.size() > 0) {
	    for (String prop : tlsContextProperties) {
		rpcCallObject.getTlsProperties().put(prop,
			ThreadLocalContext.getProperty(prop));
	    }
	}
    }

    protected boolean isIgnoredMethod(Method method) {
	if (method.getName().equals("finalize")) {
	    return true;
	}
	return false;
    }

    protected boolean isLocalCall(Method method) {
	// ServiceIdentifier's getId(); a service's own getId with parameters is called remotely
	if (method.getName().equals("getId")
		&& method.getParameterTypes().length == 0) {
	    return true;
	}
	return false;
    }

    /**
     * Under the shown isLocalCall only getId reaches here; any other method name would get
     * UnsupportedOperationException.
     */
    protected Object localCall(Method method, Object[] args,
	    MethodProxy proxy) {
	if (method.getName().equals("getId")) {
	    return serviceSupplierId;
	}
	throw new UnsupportedOperationException("");
    }

    public Set<String> getTlsContextProperties() {
	return tlsContextProperties;
    }

    /**
     * A null argument keeps the current set. Otherwise the given set itself is stored, so later
     * changes to it affect later calls.
     */
    public void setTlsContextProperties(Set<String> tlsContextProperties) {
	if (tlsContextProperties == null) {
	    return;
	}
	this.tlsContextProperties = tlsContextProperties;
    }
}
