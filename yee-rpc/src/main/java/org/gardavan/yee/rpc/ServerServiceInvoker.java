/*
 * Runs calls on the server side against a local target object, finding each target method from its
 * generic-signature string and caching it. invoke replaces every RpcCallbackObject argument with a
 * proxy from CallbackObjectDelegate over the server caller. It then finds the method on the target
 * class by name and parameter types, confirms that the service interface declares it, and invokes
 * it reflectively. The cache map is the only state that changes after construction.
 */
package org.gardavan.yee.rpc;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.gardavan.lang.util.ReflectionUtils;
import org.gardavan.yee.caller.YeeServerCaller;
import org.gardavan.yee.exception.RpcException;

public class ServerServiceInvoker implements ServiceInvoker {

    protected YeeServerCaller serverCaller;
    protected Class serviceInterface;
    protected Object target;
    protected ServiceType serviceType;
    /**
     * One entry per generic string, so overloads stay apart; an entry is added only after the
     * interface check succeeds.
     */
    protected Map<String, Method> methods = new HashMap<String, Method>();

    public ServerServiceInvoker(YeeServerCaller serverCaller,
	    Class<?> serviceInterface, Object target, ServiceType serviceType) {
	Validate.notNull(serverCaller, "serverCaller is null!");
	Validate.notNull(serviceInterface, "serviceInterface is null!");
	Validate.notNull(target, "target is null!");
	Validate.notNull(serviceType, "serviceType is null!");
	this.serverCaller = serverCaller;
	this.serviceInterface = serviceInterface;
	this.target = target;
	this.serviceType = serviceType;
    }

    @Override
    public Object getTarget() {
	return target;
    }

    @Override
    public Class getServiceInterface() {
	return serviceInterface;
    }

    @Override
    public ServiceType getServiceType() {
	return serviceType;
    }

    @Override
    public Object invoke(String methodGenericString, Class[] paramTypes,
	    Object[] args) throws RpcException {
	Method method = methods.get(methodGenericString);
	try {
	    // Runs on every call, including calls to cached methods, and changes the caller's argument
	    // array in place.
	    checkArguments(args);
	    if (method == null) {
		String methodName = getMethodName(methodGenericString);
		method = ReflectionUtils.getMethod(target.getClass(),
			methodName, paramTypes);
		// If the interface does not declare this name and parameter list, NoSuchMethodException
		// becomes RpcException and nothing is cached.
		serviceInterface.getMethod(method.getName(),
			method.getParameterTypes());
		methods.put(methodGenericString, method);
	    }
	    return method.invoke(target, args);
	} catch (RuntimeException e) {
	    throw e;
	} catch (Exception e) {
	    throw new RpcException(e);
	}
    }

    /**
     * For example, "public int java.lang.String.length()" gives "length": the text between the
     * last '.' before the first '(' and that '('. A missing '(' or '.' throws
     * IllegalArgumentException.
     */
    protected String getMethodName(String methodGenericString) {
	int beginIndex = 0;
	int endIndex = 0;
	endIndex = methodGenericString.indexOf('(');
	if (endIndex == -1) {
	    throw new IllegalArgumentException(
		    "Invalid method generic string!");
	}
	beginIndex = methodGenericString.lastIndexOf('.', endIndex);
	if (beginIndex == -1) {
	    throw new IllegalArgumentException(
		    "Invalid method generic string!");
	}
	return methodGenericString.substring(beginIndex + 1, endIndex);
    }

    /**
     * Null arguments map to Object.class, and a null args array passes null types to
     * ReflectionUtils.getMethod.
     */
    protected Method loadMethod(String methodName, Object[] args)
	    throws NoSuchMethodException {
	Class[] types = null;
	// 加载方法
	if (args != null) {
	    types = new Class[args.length];
	    for (int i = 0; i < args.length; i++) {
		if (args[i] == null) {
		    types[i] = Object.class;
		} else {
		    types[i] = args[i].getClass();
		}
	    }
	}
	return ReflectionUtils.getMethod(target.getClass(), methodName, types);
    }

    protected void checkArguments(Object[] args) throws ClassNotFoundException {
	if (args != null && args.length != 0) {
	    for (int i = 0; i < args.length; i++) {
		if (args[i] instanceof RpcCallbackObject) {
		    RpcCallbackObject rpcCallbackObject = (RpcCallbackObject) args[i];
		    args[i] = new CallbackObjectDelegate(serverCaller, rpcCallbackObject)
			    .newProxy();
		}
	    }
	}
    }

}
