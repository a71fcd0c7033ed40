/*
 * Wraps a local object so it can be handed to remote callers as a callback. newProxy returns a
 * cglib subclass of the target's class that also implements CallbackDelegate, answering getUUID
 * and getDelegatedClassName itself and forwarding everything else to the target. Incoming remote
 * calls arrive through invoke, which resolves the method from its generic string and parameter
 * types. The registry stores each instance under its UUID.
 */
package org.gardavan.yee.rpc;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.lang3.Validate;
import org.gardavan.lang.util.ReflectionUtils;
import org.gardavan.util.bizo.UUIDUtils;
import org.gardavan.yee.exception.RpcException;

public class CallbackObjectInvoker implements MethodInterceptor,
		CallbackDelegate {
	protected Object target;
	protected String uuid;
	protected String delegatedClassName;
	protected Map<String, Method> methods = new HashMap<String, Method>();

	public CallbackObjectInvoker(Object target, String delegatedClassName) {
		Validate.notNull(target, "target is null!");
		this.target = target;
		// A fresh UUID per invoker is the key the registry and remote peers use to address this
		// callback.
		this.uuid = UUIDUtils.compressedUUID();
		this.delegatedClassName = delegatedClassName;
	}

	public Object newProxy() {
		Enhancer enhancer = new Enhancer();
		// cglib subclasses the target's runtime class, so that class must be non-final and
		// constructible for newProxy to succeed.
		enhancer.setSuperclass(target.getClass());
		enhancer.setInterfaces(new Class[] { CallbackDelegate.class });
		enhancer.setCallback(this);
		return enhancer.create();
	}

	@Override
	public Object intercept(Object obj, Method method, Object[] args,
			MethodProxy proxy) throws Throwable {
		if (method.getName().equals("getUUID")) {
			return getUUID();
		} else if (method.getName().equals("getDelegatedClassName")) {
			return getDelegatedClassName();
		}
		// Calls the real target, not super, so the proxy's own inherited fields are never used.
		return method.invoke(target, args);
	}

	public Object invoke(String methodGenericString, Class[] paramTypes,
			Object[] args) throws RpcException {
		Method method = methods.get(methodGenericString);
		try {
			if (method == null) {
				String methodName = getMethodName(methodGenericString);
				method = ReflectionUtils.getMethod(target.getClass(), methodName, paramTypes);
			}
			// Exceptions thrown by the target arrive wrapped in InvocationTargetException, which
			// is checked and so ends up inside RpcException; runtime exceptions from reflection
			// itself pass through unchanged.
			return method.invoke(target, args);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RpcException(e);
		}
	}

	/**
	 * Takes the text between the last dot before the first '(' and that '('; e.g. "public void
	 * a.b.Foo.bar(int)" gives "bar". A string with no '(' or no dot before it throws
	 * IllegalArgumentException.
	 */
	protected String getMethodName(String methodGenericString) {
		int beginIndex = 0, endIndex = 0;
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
	 * Looks a method up from the arguments' runtime classes, with Object standing in for a null
	 * argument, so a subtype or null argument may not match a declared parameter type exactly.
	 */
	protected Method loadMethod(String methodName, Object[] args)
			throws NoSuchMethodException {
		// 获取类型
		Class[] types = null;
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

	public Object getTarget() {
		return target;
	}

	@Override
	public String getUUID() {
		return uuid;
	}

	@Override
	public String getDelegatedClassName() {
		return delegatedClassName;
	}
}
