package org.gardavan.yee.rpc;

import java.io.Serializable;
import java.lang.reflect.Method;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.lang3.Validate;
import org.gardavan.yee.caller.YeeClientCaller;
import org.gardavan.yee.caller.YeeServerCaller;
import org.gardavan.yee.message.YeeRpcMessages;
import org.gardavan.yee.rpc.util.RpcCallUtils;

public class CallbackObjectDelegate implements MethodInterceptor, Serializable {
	protected YeeClientCaller clientCaller;
	protected YeeServerCaller serverCaller;
	protected RpcCallbackObject rpcCallbackObject;
	protected Class<?> targetClass;

	public CallbackObjectDelegate(YeeClientCaller clientCaller,
			RpcCallbackObject rpcCallbackObject) throws ClassNotFoundException {
		Validate.notNull(clientCaller, "clientCaller is null!");
		Validate.notNull(rpcCallbackObject, "remoteDelegateObject is null!");
		this.clientCaller = clientCaller;
		this.rpcCallbackObject = rpcCallbackObject;
		// The target class must load here by name, or construction fails with
		// ClassNotFoundException.
		targetClass = Class.forName(rpcCallbackObject.getTargetClassName());
	}

	public CallbackObjectDelegate(YeeServerCaller serverCaller,
			RpcCallbackObject rpcCallbackObject) throws ClassNotFoundException {
		Validate.notNull(serverCaller, "serverCaller is null!");
		Validate.notNull(rpcCallbackObject, "rpcCallbackObject is null!");
		this.serverCaller = serverCaller;
		this.rpcCallbackObject = rpcCallbackObject;
		targetClass = Class.forName(rpcCallbackObject.getTargetClassName());
	}

	public Object newProxy() {
		Enhancer enhancer = new Enhancer();
		enhancer.setSuperclass(targetClass);
		enhancer.setCallback(this);
		return enhancer.create();
	}

	@Override
	public Object intercept(Object obj, Method method, Object[] args,
			MethodProxy proxy) throws Throwable {
		if (method.getName().equals("equals")) {
			return checkEquals(args, obj);
		}
		// No service name, and the UUID sits in the service-interface-name slot, because the
		// receiving listener looks callbacks up by that field.
		RpcCallObject rpcCallObject = new RpcCallObject(
				rpcCallbackObject.getSourceId(), null,
				rpcCallbackObject.getUUID(), method.toGenericString(),
				RpcCallUtils.toClassNames(method.getParameterTypes()), args);
		return delegateCall(rpcCallObject);
	}

	protected Object delegateCall(RpcCallObject rpcObject) throws Exception {
		// A client caller needs no destination; a server caller must address the peer, so the
		// callback's source id is used as the target.
		if (clientCaller != null) {
			return clientCaller.call(
					YeeRpcMessages.YM_RPC_DELEGATE_CALL, rpcObject);
		}
		return serverCaller.call(rpcCallbackObject.getSourceId(),
				YeeRpcMessages.YM_RPC_DELEGATE_CALL, rpcObject);
	}

	/**
	 * Identity comparison keeps equals local so proxies can be compared without a round trip;
	 * hashCode and toString still go remote.
	 */
	private Object checkEquals(Object[] args, Object proxy) {
		// the proxy equals only itself
		return args[0] == proxy;
	}
}
