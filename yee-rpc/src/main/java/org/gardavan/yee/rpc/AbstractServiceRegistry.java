/*
 * Keeps the server-side registry of local service implementations and answers incoming RPC
 * messages against it. Registration wraps each supplier in a ServiceInvoker built by the subclass
 * and files it by interface class in serviceMap, and also by name in namedServiceMap for named
 * services. Callback objects handed out through delegate are kept in callbackInvokers under a
 * UUID. ServiceCallerListener routes a service call through callService or callNamedService, and a
 * delegate call to the matching CallbackObjectInvoker. Before a service call runs, the caller's
 * whitelisted thread-local properties and expiration are installed on the handling thread.
 */
package org.gardavan.yee.rpc;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.gardavan.lang.util.ClassLoaderUtils;
import org.gardavan.util.thread.ThreadLocalContext;
import org.gardavan.yee.caller.YeeCallerHandle;
import org.gardavan.yee.caller.YeeCallerListener;
import org.gardavan.yee.channel.YeeChannel;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.exception.RegistrationException;
import org.gardavan.yee.message.YeeRpcMessages;
import org.gardavan.yee.rpc.util.RpcCallUtils;

public abstract class AbstractServiceRegistry implements YeeServiceRegistry {
	// 最大的CallbackObject的个数
	protected int maxDelegateObjects = RpcPropsHelper.DEFAULT_YC_DELEGATE_OBJECTS_MAX;
	/**
	 * One ServiceGroup per interface class; a group is created on the first registration and
	 * removed once unregistration leaves it empty. Every access holds this map's lock.
	 */
	protected Map<Class, ServiceGroup> serviceMap = new HashMap<Class, ServiceGroup>();
	/**
	 * Service name to invoker; the same invoker is also placed in the group for its interface, so
	 * a named service can be reached by name or by interface.
	 */
	protected Map<String, ServiceInvoker> namedServiceMap = new HashMap<String, ServiceInvoker>();
	// 内部使用，返回的CallbackObject委托时使用
	protected Map<String, CallbackObjectInvoker> callbackInvokers = new HashMap<String, CallbackObjectInvoker>();
	/**
	 * Whitelist of ThreadLocalContext property names that setTlsContext copies from an incoming
	 * call; any other keys the caller sends are dropped. The getter hands out this live set.
	 */
	protected Set<String> tlsCtxProps = new HashSet<String>();

	public AbstractServiceRegistry(Properties properties) {
		if (properties != null) {
			maxDelegateObjects = RpcPropsHelper
					.getMaxDelegateObjets(properties);
		}
	}

	/**
	 * The channel is not kept and no properties are read, so maxDelegateObjects keeps its default.
	 */
	public AbstractServiceRegistry(YeeChannel yeeChannel) {

	}

	public AbstractServiceRegistry(YeeChannel yeeChannel, Properties properties) {
		this(properties);
	}

	@Override
	public void registService(Class<?> serviceInterface, Object serviceSupplier,
			ServiceType serviceType) throws RegistrationException {
		Validate.notNull(serviceInterface, "serviceInterface is null!");
		Validate.notNull(serviceSupplier, "serviceSupplier is null!");
		// Rejects a supplier that does not implement the interface, because lookup and callService
		// hand it out as that interface.
		if (!serviceInterface.isInstance(serviceSupplier)) {
			throw new IllegalArgumentException(String.format(
					"%s is not instance of %s", serviceSupplier.getClass()
							.getCanonicalName(), serviceInterface
							.getCanonicalName()));
		}
		// A null type falls back to MASTER; named services always use CLUSTER instead.
		if (serviceType == null) {
			serviceType = ServiceType.MASTER;
		}
		ServiceInvoker serviceInvoker = createServiceInvoker(serviceInterface,
				serviceSupplier, serviceType);
		registService(serviceInterface, serviceInvoker);
	}

	/**
	 * Adds to the existing group for the interface, or starts a new group holding just this
	 * invoker, all under the serviceMap lock so two first registrations cannot both create a
	 * group.
	 */
	protected void registService(Class<?> serviceInterface,
			ServiceInvoker serviceInvoker) throws RegistrationException {
		synchronized (serviceMap) {
			ServiceGroup serviceGroup = serviceMap.get(serviceInterface);
			if (serviceGroup == null) {
				serviceGroup = new ServiceGroup(serviceInvoker);
				serviceMap.put(serviceInterface, serviceGroup);
			} else {
				serviceGroup.registService(serviceInvoker);
			}
		}
	}

	protected abstract ServiceInvoker createServiceInvoker(
			Class<?> serviceInterface, Object serviceSupplier,
			ServiceType serviceType);

	@Override
	public boolean unregistService(Class<?> serviceInterface,
			Object serviceSupplier) throws RegistrationException {
		Validate.notNull(serviceInterface, "serviceInterface is null!");

		boolean unregist = false;
		synchronized (serviceMap) {
			ServiceGroup serviceGroup = serviceMap.get(serviceInterface);
			if (serviceGroup != null) {
				unregist = serviceGroup.unregistService(serviceSupplier);
				// Dropping the emptied group lets a later lookup return null and callService
				// report the service as missing.
				if (serviceGroup.isEmpty()) {
					serviceMap.remove(serviceInterface);
				}
			}
		}
		return unregist;
	}

	@Override
	public Object lookup(Class<?> serviceInterface)
			throws CommunicationException {
		Validate.notNull(serviceInterface, "serviceInterface is null");
		synchronized (serviceMap) {
			ServiceGroup serviceGroup = serviceMap.get(serviceInterface);
			if (serviceGroup != null) {
				// Returns the raw supplier object chosen by the group, not a proxy, or null when
				// nothing is registered for the interface.
				return serviceGroup.getService().getTarget();
			}
			return null;
		}
	}

	@Override
	public void registNamedService(String serviceName,
			Class<?> serviceInterface, Object serviceSupplier)
			throws RegistrationException {
		Validate.notEmpty(serviceName, "serviceName is empty!");
		Validate.notNull(serviceInterface, "serviceInterface is null!");
		Validate.notNull(serviceSupplier, "serviceSupplier is null!");
		if (!serviceInterface.isInstance(serviceSupplier)) {
			throw new IllegalArgumentException(String.format(
					"%s is not instance of %s", serviceSupplier.getClass()
							.getCanonicalName(), serviceInterface
							.getCanonicalName()));
		}

		ServiceInvoker serviceInvoker = createServiceInvoker(serviceInterface,
				serviceSupplier, ServiceType.CLUSTER);
		synchronized (namedServiceMap) {
			// A name may be bound only once; the duplicate check and the put share one lock so two
			// registrations of the same name cannot both succeed.
			if (namedServiceMap.get(serviceName) != null) {
				throw new IllegalArgumentException(String.format(
						"Service name '%s' is duplicated!", serviceName));
			}
			namedServiceMap.put(serviceName, serviceInvoker);
		}
		// Also registered by interface, so this supplier joins the ServiceGroup that plain lookups
		// and unnamed calls use.
		registService(serviceInterface, serviceInvoker);
	}

	@Override
	public boolean unregistNamedService(String serviceName)
			throws RegistrationException {
		Validate.notEmpty(serviceName, "serviceName is empty!");
		// Holds the namedServiceMap lock while unregistService takes the serviceMap lock, so the
		// nesting order here is name map first, then service map.
		synchronized (namedServiceMap) {
			ServiceInvoker serviceInvoker = namedServiceMap.remove(serviceName);
			if (serviceInvoker != null) {
				return unregistService(serviceInvoker.getServiceInterface(),
						serviceInvoker.getTarget());
			}
			return false;
		}
	}

	@Override
	public Object lookupNamedService(String serviceName)
			throws CommunicationException {
		synchronized (namedServiceMap) {
			ServiceInvoker serviceInvoker = namedServiceMap.get(serviceName);
			if (serviceInvoker != null) {
				return serviceInvoker.getTarget();
			}
			return null;
		}
	}

	@Override
	public Object delegate(Object callbackObject, Class<?> delegatedClass) {
		Validate.notNull(callbackObject, "callbackObject is null!");
		Object result;
		synchronized (callbackInvokers) {
			// With the default or a configured limit of N, the (N+1)th outstanding delegate throws
			// until undelegate frees a slot.
			if (callbackInvokers.size() >= maxDelegateObjects) {
				throw new IllegalStateException(
						"Delegate object count has been arived limit!");
			} else {
				CallbackObjectInvoker callbackObjectInvoker = new CallbackObjectInvoker(
						callbackObject, delegatedClass.getName());
				callbackInvokers.put(callbackObjectInvoker.getUUID(),
						callbackObjectInvoker);
				// The returned proxy also implements CallbackDelegate, which is how
				// ClientServiceDelegate.checkArguments recognises it and swaps in a remote
				// reference carrying this UUID.
				result = callbackObjectInvoker.newProxy();
			}
		}
		return result;
	}

	@Override
	public Object undelegate(Object delegateObject) {
		// Only proxies produced by delegate carry CallbackDelegate; the original target is
		// returned, or null if that UUID was already undelegated.
		if (!(delegateObject instanceof CallbackDelegate)) {
			throw new IllegalArgumentException(
					"The input object isn't a delegateObject!");
		}
		CallbackDelegate callbackDelegate = (CallbackDelegate) delegateObject;
		synchronized (callbackInvokers) {
			CallbackObjectInvoker callbackObjectInvoker = callbackInvokers
					.remove(callbackDelegate.getUUID());
			if (callbackObjectInvoker != null) {
				return callbackObjectInvoker.getTarget();
			}
			return null;
		}
	}

	/**
	 * Listener registered for exactly the two data types added in its constructor; onCall branches
	 * on which one arrived.
	 */
	public class ServiceCallerListener implements YeeCallerListener {
		protected Set<String> dataTypes = new HashSet<String>();

		public ServiceCallerListener() {
			dataTypes.add(YeeRpcMessages.YM_RPC_SVC_CALL);
			dataTypes.add(YeeRpcMessages.YM_RPC_DELEGATE_CALL);
		}

		@Override
		public Set<String> getListenedDataTypes() {
			return dataTypes;
		}

		@Override
		public Serializable onCall(YeeCallerHandle callerHandle,
				String dataType, Serializable object) throws Exception {
			if (dataType.equals(YeeRpcMessages.YM_RPC_SVC_CALL)) {
				RpcCallObject callObject = (RpcCallObject) object;
				// A null service name means the caller addressed the service by interface only, so
				// the ServiceGroup path is used; otherwise the name map decides.
				if (callObject.getServiceName() == null) {
					// 不是别名调用
					return callService(callObject);
				} else {
					return callNamedService(callObject);
				}
			} else if (dataType.equals(YeeRpcMessages.YM_RPC_DELEGATE_CALL)) {
				// 直接调用delegateObj的对应的方法即可
				RpcCallObject callObject = (RpcCallObject) object;
				// For delegate calls CallbackObjectDelegate puts the callback UUID in the
				// service-interface-name slot, so that field is the key into callbackInvokers.
				CallbackObjectInvoker callbackObjectInvoker;
				synchronized (callbackInvokers) {
					callbackObjectInvoker = callbackInvokers
							.get(callObject.getServiceInterfaceName());
				}
				if (callbackObjectInvoker == null) {
					throw new IllegalStateException(
							String.format(
									"The callback service '%s' doesn't exist! Called method is '%s'!",
									callObject.getServiceInterfaceName(),
									callObject.getMethodGenericString()));
				} else {
					// Parameter type names are resolved with the default class loader so
					// CallbackObjectInvoker can find the overload by name and types.
					return (Serializable) callbackObjectInvoker.invoke(
							callObject.getMethodGenericString(), RpcCallUtils
									.getClasses(callObject.getParamTypes(),
											ClassLoaderUtils.getDefaultClassLoader()),
							callObject.getArgs());
				}
			}
			// Reached for any data type other than the two listened ones.
			throw new UnsupportedOperationException(String.format(
					"Unsupported data type %s", dataType));
		}
	}

	/**
	 * serviceMap is keyed by Class, so the interface name must load through the default class
	 * loader to the same Class object used at registration, or the group is not found.
	 */
	protected Serializable callService(RpcCallObject callObject)
			throws Exception {
		Class serviceInterface = ClassLoaderUtils.getDefaultClassLoader()
				.loadClass(callObject.getServiceInterfaceName());
		ServiceGroup serviceGroup;
		synchronized (serviceMap) {
			serviceGroup = serviceMap.get(serviceInterface);
		}
		if (serviceGroup == null) {
			throw new IllegalStateException(
					String.format(
							"Cant not find service '%s',the supplier may be disconnected!",
							serviceInterface.getCanonicalName()));
		}
		// Thread-local properties and expiration are set on the handling thread just before
		// invoking, so the service code can read them through ThreadLocalContext and
		// CallExpirationSetter.get.
		setTlsContext(callObject.getTlsProperties());
		// 设置超时时间
		CallExpirationSetter.set(callObject.getExpiration());

		return (Serializable) serviceGroup.getService().invoke(
				callObject.getMethodGenericString(),
				RpcCallUtils.getClasses(callObject.getParamTypes(),
						ClassLoaderUtils.getDefaultClassLoader()),
				callObject.getArgs());
	}

	/**
	 * Same flow as callService, but the invoker comes straight from the name map; the loaded
	 * interface class only feeds the error message.
	 */
	protected Serializable callNamedService(RpcCallObject callObject)
			throws Exception {
		Class serviceInterface = ClassLoaderUtils.getDefaultClassLoader()
				.loadClass(callObject.getServiceInterfaceName());
		ServiceInvoker serviceInvoker;
		synchronized (namedServiceMap) {
			serviceInvoker = namedServiceMap.get(callObject.getServiceName());
		}
		if (serviceInvoker == null) {
			throw new IllegalStateException(
					String.format(
							"Cant not find service '%s',the supplier may be disconnected!",
							serviceInterface.getCanonicalName()));
		}
		setTlsContext(callObject.getTlsProperties());
		// 设置超时时间
		CallExpirationSetter.set(callObject.getExpiration());

		return (Serializable) serviceInvoker.invoke(
				callObject.getMethodGenericString(),
				RpcCallUtils.getClasses(callObject.getParamTypes(),
						ClassLoaderUtils.getDefaultClassLoader()),
				callObject.getArgs());
	}

	/**
	 * Clears every whitelisted property first so a value from an earlier call on this thread does
	 * not carry over; e.g. with whitelist {user} and incoming {user, x}, only user is set, and if
	 * user is absent it stays cleared.
	 */
	protected void setTlsContext(Map<String, Object> tlsContext) {
		// 清除之前注册的内容
		for (String prop : tlsCtxProps) {
			ThreadLocalContext.removeProperty(prop);
		}
		// 设置新的内容
		for (Map.Entry<String, Object> entry : tlsContext.entrySet()) {
			if (tlsCtxProps.contains(entry.getKey())) {
				ThreadLocalContext.setProperty(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Changes take effect on the next setTlsContext, which reads this set each call.
	 */
	@Override
	public void addTlsContextProperty(String name) {
		tlsCtxProps.add(name);
	}

	@Override
	public void removeTlsContextProperty(String name) {
		tlsCtxProps.remove(name);
	}

	@Override
	public Set<String> getTlsContextProperties() {
		return tlsCtxProps;
	}
}
