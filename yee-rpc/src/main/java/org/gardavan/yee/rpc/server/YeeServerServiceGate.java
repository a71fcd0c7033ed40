/*
 * Runs the server side of an RPC service registry and routes its messages. Services live in two
 * registries: the inherited server registry (serviceMap and namedServiceMap, filled locally or by
 * peer servers) and a client registry (cliServiceMap and cliNamedServiceMap, filled by connected
 * clients), while serviceNames keeps every name unique across both named maps. Incoming
 * registration, lookup and call messages reach ServerCallerListener.onCall, which loads the
 * interface class by name, wraps the remote peer in a ServerServiceDelegate proxy, and stores or
 * queries the right registry. Lookups answer with this server's source id plus the provider's id,
 * and calls aimed at another peer are forwarded through serverCaller. When a peer disconnects,
 * InnerConnectionListener purges that peer's entries before it notifies any user listener, and
 * wherever both locks are held, serviceNames is taken before namedServiceMap.
 */
package org.gardavan.yee.rpc.server;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.gardavan.lang.util.ClassLoaderUtils;
import org.gardavan.yee.caller.YeeCallerHandle;
import org.gardavan.yee.caller.server.YeeServerChannelCaller;
import org.gardavan.yee.channel.HeartbeatListener;
import org.gardavan.yee.channel.YeeConnectionListener;
import org.gardavan.yee.channel.YeeServerChannel;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.exception.ConnectionException;
import org.gardavan.yee.exception.RegistrationException;
import org.gardavan.yee.message.YeeRpcMessages;
import org.gardavan.yee.rpc.AbstractServiceRegistry;
import org.gardavan.yee.rpc.RpcCallObject;
import org.gardavan.yee.rpc.RpcInterfaceObject;
import org.gardavan.yee.rpc.ServerServiceDelegate;
import org.gardavan.yee.rpc.ServerServiceInvoker;
import org.gardavan.yee.rpc.ServiceGroup;
import org.gardavan.yee.rpc.ServiceIdentifier;
import org.gardavan.yee.rpc.ServiceInvoker;
import org.gardavan.yee.rpc.ServiceType;
import org.gardavan.yee.rpc.YeeServerServiceRegistry;
import org.gardavan.yee.rpc.util.RpcCallUtils;

public class YeeServerServiceGate extends AbstractServiceRegistry
		implements YeeServerServiceRegistry
{
	/**
	 * The caller that every proxy, forwarded call and reply goes through; its source id is this
	 * server's identity in lookup replies and the fallback id in getServiceId(Object).
	 */
	protected YeeServerChannelCaller serverCaller;

	/**
	 * Services registered by clients, keyed by interface; a group may hold several providers told
	 * apart by service id, and groups are removed once empty rather than kept.
	 */
	protected Map<Class, ServiceGroup> cliServiceMap = new HashMap<Class, ServiceGroup>();

	/**
	 * Named client services; each invoker here is also added to cliServiceMap so it can be found
	 * by interface too.
	 */
	protected Map<String, ServiceInvoker> cliNamedServiceMap = new HashMap<String, ServiceInvoker>();

	/**
	 * Every name in namedServiceMap or cliNamedServiceMap, so one name can't be taken on both
	 * sides; it is also the lock held while either named map is read or changed.
	 */
	protected Set<String> serviceNames = new HashSet<String>();

	/**
	 * Set as the caller's connection listener for the gate's lifetime; a user listener is chained
	 * behind it through setConnectionListener.
	 */
	protected InnerConnectionListener innerConnectionListener = new InnerConnectionListener();

	/**
	 * Builds its own caller over the channel and hooks both listeners to it here, before open is
	 * called, so early messages and disconnects reach this gate.
	 */
	public YeeServerServiceGate(YeeServerChannel yeeChannel)
	{
		super(yeeChannel);
		serverCaller = new YeeServerChannelCaller(yeeChannel);
		serverCaller.addCallerListener(new ServerCallerListener());
		serverCaller.setConnectionListener(innerConnectionListener);
	}

	public YeeServerServiceGate(YeeServerChannel yeeChannel,
			Properties properties)
	{
		super(yeeChannel, properties);
		serverCaller = new YeeServerChannelCaller(yeeChannel, properties);
		serverCaller.addCallerListener(new ServerCallerListener());
		serverCaller.setConnectionListener(innerConnectionListener);
	}

	/**
	 * The supplied caller gets innerConnectionListener as its connection listener, so connection
	 * events should be observed through setConnectionListener on this gate.
	 */
	public YeeServerServiceGate(YeeServerChannelCaller serverCaller)
	{
		super(new Properties());
		Validate.notNull(serverCaller, "serverCaller is null!");
		this.serverCaller = serverCaller;
		this.serverCaller.addCallerListener(new ServerCallerListener());
		serverCaller.setConnectionListener(innerConnectionListener);
	}

	public YeeServerServiceGate(YeeServerChannelCaller serverCaller,
			Properties properties)
	{
		super(properties);
		Validate.notNull(serverCaller, "serverCaller is null!");
		this.serverCaller = serverCaller;
		this.serverCaller.addCallerListener(new ServerCallerListener());
		serverCaller.setConnectionListener(innerConnectionListener);
	}

	public void open() throws ConnectionException
	{
		serverCaller.open();
	}

	public void close() throws ConnectionException
	{
		serverCaller.close();
	}

	/**
	 * Wraps a supplier with the gate's serverCaller; every registration path in this class builds
	 * its invoker here, so overriding this changes them all.
	 */
	@Override
	protected ServiceInvoker createServiceInvoker(Class<?> serviceInterface,
			Object serviceSupplier, ServiceType serviceType)
	{
		return new ServerServiceInvoker(serverCaller, serviceInterface,
				serviceSupplier, serviceType);
	}

	/**
	 * Adds an invoker to the server registry under the serviceMap lock: a null service type
	 * becomes MASTER, the first supplier for an interface creates its group, and later ones join
	 * that group. The isInstance check rejects a supplier that doesn't implement the interface
	 * before anything is stored.
	 */
	protected void registRemoteService(Class<?> serviceInterface,
			String skeletonId, Object serviceSupplier, ServiceType serviceType)
			throws RegistrationException
	{
		if (!serviceInterface.isInstance(serviceSupplier))
		{
			throw new IllegalArgumentException(String.format(
					"%s is not instance of %s", serviceSupplier.getClass()
							.getCanonicalName(),
					serviceInterface.getCanonicalName()));
		}
		if (serviceType == null)
		{
			serviceType = ServiceType.MASTER;
		}
		synchronized (serviceMap)
		{
			ServiceInvoker serviceInvoker = createServiceInvoker(
					serviceInterface, serviceSupplier, serviceType);
			ServiceGroup serviceGroup = serviceMap.get(serviceInterface);
			if (serviceGroup == null)
			{
				// register new service
				serviceGroup = new ServiceGroup(serviceInvoker);
				serviceMap.put(serviceInterface, serviceGroup);
			}
			else
			{
				// add an instance
				serviceGroup.registService(serviceInvoker);
			}
		}

	}

	/**
	 * Unlike registRemoteService, the service type is passed through as given, with no MASTER
	 * default.
	 */
	protected void registClientService(Class<?> serviceInterface,
			String sourceId, Object serviceSupplier, ServiceType serviceType)
			throws RegistrationException
	{
		ServiceInvoker serviceInvoker = createServiceInvoker(serviceInterface,
				serviceSupplier, serviceType);
		registClientService(serviceInterface, serviceInvoker);
	}

	/**
	 * Shared by the named and unnamed client registration paths, so both kinds land in the same
	 * interface groups.
	 */
	protected void registClientService(Class<?> serviceInterface,
			ServiceInvoker serviceInvoker) throws RegistrationException
	{
		synchronized (cliServiceMap)
		{
			ServiceGroup serviceGroup = cliServiceMap.get(serviceInterface);
			if (serviceGroup == null)
			{
				// register new service
				serviceGroup = new ServiceGroup(serviceInvoker);
				cliServiceMap.put(serviceInterface, serviceGroup);
			}
			else
			{
				// add an instance
				serviceGroup.registService(serviceInvoker);
			}
		}
	}

	/**
	 * Returns what the group reports, or false when no group exists for the interface; an emptied
	 * group is dropped so lookup and hasService see no provider instead of an empty group.
	 */
	protected boolean unregistClientService(Class<?> serviceInterface,
			Object serviceSupplier)
	{
		boolean unregist = false;
		synchronized (cliServiceMap)
		{
			ServiceGroup serviceGroup = cliServiceMap.get(serviceInterface);
			if (serviceGroup != null)
			{
				unregist = serviceGroup.unregistService(serviceSupplier);
				if (serviceGroup.isEmpty())
				{
					cliServiceMap.remove(serviceInterface);
				}
			}
		}
		return unregist;
	}

	protected void registClientNamedService(String serviceName,
			Class<?> serviceInterface, String sourceId, Object serviceSupplier)
			throws RegistrationException
	{
		// Early check that fails a duplicate before an invoker is built; the repeat inside the
		// lock below is the one that holds against concurrent registrations.
		checkServiceName(serviceName);
		ServiceInvoker serviceInvoker = createServiceInvoker(serviceInterface,
				serviceSupplier, ServiceType.CLUSTER);
		synchronized (serviceNames)
		{
			checkServiceName(serviceName);
			cliNamedServiceMap.put(serviceName, serviceInvoker);
			serviceNames.add(serviceName);
		}
		if (serviceInvoker != null)
		{
			// Indexes the same invoker by interface as well, so unnamed lookups also find it.
			registClientService(serviceInterface, serviceInvoker);
		}
	}

	/**
	 * Takes no lock itself; the check is race-free only while the caller holds serviceNames.
	 */
	protected void checkServiceName(String serviceName)
	{
		if (serviceNames.contains(serviceName))
		{
			throw new IllegalArgumentException(String.format(
					"Service name '%s' is duplicated!", serviceName));
		}
	}

	/**
	 * The name is freed even when no invoker was stored under it; the result comes from removing
	 * the invoker's target from cliServiceMap, and is false when the name was unknown.
	 */
	protected boolean unregistClientNamedService(String serviceName)
	{
		synchronized (serviceNames)
		{
			serviceNames.remove(serviceName);
			ServiceInvoker serviceInvoker = cliNamedServiceMap
					.remove(serviceName);
			if (serviceInvoker != null)
			{
				return unregistClientService(
						serviceInvoker.getServiceInterface(),
						serviceInvoker.getTarget());
			}
		}
		return false;
	}

	/**
	 * Registers under both a name and its interface: the name is reserved and the invoker stored
	 * in namedServiceMap while serviceNames is held, then registService adds the same invoker to
	 * the interface group outside that lock. A duplicate name throws IllegalArgumentException
	 * before anything is stored.
	 */
	public void registNamedService(String serviceName,
			Class<?> serviceInterface, Object serviceSupplier)
			throws RegistrationException
	{
		Validate.notEmpty(serviceName, "serviceName is empty!");
		Validate.notNull(serviceInterface, "serviceInterface is null!");
		Validate.notNull(serviceSupplier, "serviceSupplier is null!");
		if (!serviceInterface.isInstance(serviceSupplier))
		{
			throw new IllegalArgumentException(
					String.format("%s is not instance of %s",
							serviceSupplier.getClass().getCanonicalName(),
							serviceInterface.getCanonicalName()));
		}
		ServiceInvoker serviceInvoker = createServiceInvoker(serviceInterface,
				serviceSupplier, ServiceType.CLUSTER);
		synchronized (serviceNames)
		{
			checkServiceName(serviceName);
			serviceNames.add(serviceName);
			// calls to named services read namedServiceMap under its own lock
			synchronized (namedServiceMap)
			{
				namedServiceMap.put(serviceName, serviceInvoker);
			}
		}
		// register group service
		registService(serviceInterface, serviceInvoker);
	}

	/**
	 * Mirror of registNamedService: drops the name and its invoker, then removes the invoker's
	 * target from the interface group; returns false if the name was unknown.
	 */
	public boolean unregistNamedService(String serviceName)
			throws RegistrationException
	{
		Validate.notEmpty(serviceName, "serviceName is empty!");
		synchronized (serviceNames)
		{
			serviceNames.remove(serviceName);
			ServiceInvoker serviceInvoker;
			synchronized (namedServiceMap)
			{
				serviceInvoker = namedServiceMap.remove(serviceName);
			}
			if (serviceInvoker != null)
			{
				return unregistService(serviceInvoker.getServiceInterface(),
						serviceInvoker.getTarget());
			}
		}
		return false;
	}

	/**
	 * Server-side names are searched before client-side ones; since serviceNames keeps names
	 * unique, at most one map should hold a given name. Returns the supplier itself (a proxy for
	 * remote peers), or null.
	 */
	public Object lookupNamedService(String serviceName)
			throws CommunicationException
	{
		synchronized (serviceNames)
		{
			ServiceInvoker serviceInvoker = namedServiceMap.get(serviceName);
			if (serviceInvoker != null)
			{
				return serviceInvoker.getTarget();
			}
			serviceInvoker = cliNamedServiceMap.get(serviceName);
			if (serviceInvoker != null)
			{
				return serviceInvoker.getTarget();
			}
		}
		return null;
	}

	/**
	 * Looks only at the server registry, so a client asking by name is pointed at services held on
	 * the server side, never at other clients.
	 */
	public ServiceInvoker innerLookupSrvNamedService(String serviceName)
			throws CommunicationException
	{
		synchronized (serviceNames)
		{
			return namedServiceMap.get(serviceName);
		}
	}

	/**
	 * Same search order as lookupNamedService, but returns the invoker so the caller can derive
	 * which peer provides the service from its target.
	 */
	public ServiceInvoker innerLookupNamedService(String serviceName)
			throws CommunicationException
	{
		synchronized (serviceNames)
		{
			ServiceInvoker serviceInvoker = namedServiceMap.get(serviceName);
			if (serviceInvoker != null)
			{
				return serviceInvoker;
			}
			return cliNamedServiceMap.get(serviceName);
		}
	}

	/**
	 * Searches only client-registered services, picking the provider whose service id equals
	 * destinationId; null when the interface or that id isn't registered.
	 */
	public Object lookup(String destinationId, Class<?> serviceInterface)
	{
		Validate.notEmpty(destinationId, "destinationId is empty!");
		Validate.notNull(serviceInterface, "serviceInterface is null!");
		synchronized (cliServiceMap)
		{
			ServiceGroup serviceGroup = cliServiceMap.get(serviceInterface);
			if (serviceGroup != null)
			{
				ServiceInvoker serviceInvoker = serviceGroup
						.getServiceById(destinationId);
				if (serviceInvoker != null)
				{
					return serviceInvoker.getTarget();
				}
			}
		}
		return null;
	}

	/**
	 * Returns null, not an empty set, when no client registered the interface.
	 */
	public Set<String> lookupAllDestinations(Class<?> serviceInterface)
	{
		Validate.notNull(serviceInterface, "serviceInterface is null!");
		synchronized (cliServiceMap)
		{
			ServiceGroup serviceGroup = cliServiceMap.get(serviceInterface);
			if (serviceGroup != null)
			{
				return serviceGroup.getServiceIds();
			}
		}
		return null;
	}

	/**
	 * The inherited server registry is asked first, so a server-side provider hides any client
	 * providers of the same interface.
	 */
	@Override
	public Object lookup(Class<?> serviceInterface)
			throws CommunicationException
	{
		Object service = super.lookup(serviceInterface);
		if (service != null)
		{
			return service;
		}
		synchronized (cliServiceMap)
		{
			ServiceGroup serviceGroup = cliServiceMap.get(serviceInterface);
			if (serviceGroup != null)
			{
				return serviceGroup.getService().getTarget();
			}
		}
		return null;
	}

	/**
	 * Chooses the peer that should serve an interface: this server's own source id if the server
	 * registry has it, otherwise one client provider picked at random. For example, with three
	 * providers, nextInt(3) returning 2 selects the third in list order and returns its id. Null
	 * when neither registry has a provider.
	 */
	protected String getServiceId(Class<?> serviceInterface)
			throws CommunicationException
	{
		Object service = super.lookup(serviceInterface);
		if (service != null)
		{
			return serverCaller.getSourceId();
		}
		synchronized (cliServiceMap)
		{
			ServiceGroup serviceGroup = cliServiceMap.get(serviceInterface);
			if (serviceGroup != null)
			{
				List<ServiceInvoker> serviceInvokers = serviceGroup
						.getServices();
				if (serviceInvokers.size() > 0)
				{
					// pick one client provider at random
					int mod = new Random().nextInt(serviceInvokers.size());
					int i = 0;
					for (ServiceInvoker serviceInvoker : serviceInvokers)
					{
						if (i++ == mod)
						{
							return getServiceId(serviceInvoker.getTarget());
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Suppliers that implement ServiceIdentifier report their own id; any other supplier counts as
	 * served by this server, so the result is serverCaller's source id.
	 */
	protected String getServiceId(Object obj)
	{
		if (obj instanceof ServiceIdentifier)
		{
			ServiceIdentifier sid = (ServiceIdentifier) obj;
			return sid.getId();
		}
		return serverCaller.getSourceId();
	}

	protected boolean hasService(String destinationId, Class<?> serviceInterface)
	{
		Validate.notEmpty(destinationId, "destinationId is empty!");
		Validate.notNull(serviceInterface, "serviceInterface is null!");
		synchronized (cliServiceMap)
		{
			ServiceGroup serviceGroup = cliServiceMap.get(serviceInterface);
			if (serviceGroup != null)
			{
				return serviceGroup.hasServiceId(destinationId);
			}
		}
		return false;
	}

	public void setInactiveBlocking(boolean blocking)
	{
		serverCaller.setInactiveBlocking(blocking);
	}

	/**
	 * Stored in the inner listener rather than on serverCaller, so the registry cleanup in
	 * onBreaked runs before this listener is told.
	 */
	public void setConnectionListener(YeeConnectionListener connectionListener)
	{
		this.innerConnectionListener.connectionListener = connectionListener;
	}

	public void setHeartbeatListener(HeartbeatListener heartbeatListener)
	{
		serverCaller.setHeartbeatListener(heartbeatListener);
	}

	public void close(String peerId)
	{
		serverCaller.close(peerId);
	}

	/**
	 * Handles the registry and routing message types over serverCaller, and passes every other
	 * type to the inherited onCall. The C_ types are dispatched to client-registry methods; the
	 * rest go to server-registry methods, the combined lookups, or call routing.
	 */
	public class ServerCallerListener extends ServiceCallerListener
	{

		/**
		 * Declares the nine message types that this subclass dispatches itself in onCall.
		 */
		public ServerCallerListener()
		{
			dataTypes.add(YeeRpcMessages.YM_C_RPC_SVC_REGIST);
			dataTypes.add(YeeRpcMessages.YM_C_RPC_SVC_UNREGIST);
			dataTypes.add(YeeRpcMessages.YM_C_RPC_SVC_LOOKUP);
			dataTypes.add(YeeRpcMessages.YM_RPC_SVC_REGIST);
			dataTypes.add(YeeRpcMessages.YM_RPC_SVC_UNREGIST);
			dataTypes.add(YeeRpcMessages.YM_RPC_SVC_LOOKUP);
			dataTypes.add(YeeRpcMessages.YM_RPC_SVC_LOOKUP_DEST);
			dataTypes.add(YeeRpcMessages.YM_RPC_SVC_LOOKUP_ALL);
			dataTypes.add(YeeRpcMessages.YM_RPC_SVC_CALL_DEST);
		}

		@Override
		public Serializable onCall(YeeCallerHandle callerHandle,
				String dataType, Serializable object) throws Exception
		{
			// Registration and unregistration reply with null; lookups reply with a
			// RpcInterfaceObject, a Boolean, a set of ids, or null when nothing matches.
			if (dataType.equals(YeeRpcMessages.YM_C_RPC_SVC_REGIST))
			{
				registClientService((RpcInterfaceObject) object);
				return null;
			}
			else if (dataType.equals(YeeRpcMessages.YM_C_RPC_SVC_UNREGIST))
			{
				unregistClientService((RpcInterfaceObject) object);
				return null;
			}
			else if (dataType.equals(YeeRpcMessages.YM_C_RPC_SVC_LOOKUP))
			{
				return clientLookupService((RpcInterfaceObject) object);
			}
			else if (dataType.equals(YeeRpcMessages.YM_RPC_SVC_REGIST))
			{
				registServerRemoteService((RpcInterfaceObject) object);
				return null;
			}
			else if (dataType.equals(YeeRpcMessages.YM_RPC_SVC_UNREGIST))
			{
				unregistServerRemoteService((RpcInterfaceObject) object);
				return null;
			}
			else if (dataType.equals(YeeRpcMessages.YM_RPC_SVC_LOOKUP))
			{
				return lookupService((RpcInterfaceObject) object);
			}
			else if (dataType.equals(YeeRpcMessages.YM_RPC_SVC_LOOKUP_DEST))
			{
				return lookupDestinationService((RpcInterfaceObject) object);
			}
			else if (dataType.equals(YeeRpcMessages.YM_RPC_SVC_LOOKUP_ALL))
			{
				// The cast assumes that the id set returned by ServiceGroup.getServiceIds is
				// Serializable, so it can be sent back as the reply.
				return (Serializable) lookupAllDestinations(
						(RpcInterfaceObject) object);
			}
			else if (dataType.equals(YeeRpcMessages.YM_RPC_SVC_CALL_DEST))
			{
				return rpcInvokeDest((RpcCallObject) object);
			}
			else
			{
				return super.onCall(callerHandle, dataType, object);
			}
		}

		/**
		 * Loads the interface from its name (a missing class surfaces as an exception from onCall)
		 * and builds a proxy that forwards calls through serverCaller to the client's source id,
		 * carrying the TLS context properties. A null service name registers by interface with the
		 * client's service type; a given name registers a CLUSTER named service.
		 */
		protected void registClientService(RpcInterfaceObject interfaceObject)
				throws Exception
		{
			Class serviceInterface = ClassLoaderUtils.getDefaultClassLoader()
					.loadClass(interfaceObject.getInterfaceName());

			ServerServiceDelegate serviceDelegate = new ServerServiceDelegate(
					serverCaller, interfaceObject.getSourceId(),
					interfaceObject.getServiceName(), serviceInterface);
			serviceDelegate.setTlsContextProperties(tlsCtxProps);
			Object serviceSupplier = serviceDelegate.newProxy();
			if (interfaceObject.getServiceName() == null)
			{
				YeeServerServiceGate.this.registClientService(serviceInterface,
						interfaceObject.getSourceId(), serviceSupplier,
						interfaceObject.getServiceType());
			}
			else
			{
				registClientNamedService(interfaceObject.getServiceName(),
						serviceInterface, interfaceObject.getSourceId(),
						serviceSupplier);
			}
		}

		/**
		 * For unnamed services, a fresh proxy is built only as the key to remove; whether it
		 * matches the stored one depends on how ServiceGroup.unregistService compares suppliers.
		 * Named services are removed by name alone.
		 */
		protected void unregistClientService(RpcInterfaceObject interfaceObject)
				throws Exception
		{
			if (interfaceObject.getServiceName() == null)
			{
				Class serviceInterface = ClassLoaderUtils
						.getDefaultClassLoader()
						.loadClass(interfaceObject.getInterfaceName());
				ServerServiceDelegate serviceDelegate = new ServerServiceDelegate(
						serverCaller, interfaceObject.getSourceId(),
						interfaceObject.getServiceName(), serviceInterface);
				Object serviceSupplier = serviceDelegate.newProxy();
				YeeServerServiceGate.this.unregistClientService(serviceInterface,
						serviceSupplier);
			}
			else
			{
				unregistClientNamedService(interfaceObject.getServiceName());
			}
		}

		/**
		 * Answers only from the server registry and replies with this server's source id; null
		 * means no such service on that side. A named reply also carries the interface's canonical
		 * name, because the request named only the service.
		 */
		protected RpcInterfaceObject clientLookupService(
				RpcInterfaceObject interfaceObject) throws Exception
		{
			if (interfaceObject.getServiceName() == null)
			{
				Class serviceInterface = ClassLoaderUtils
						.getDefaultClassLoader()
						.loadClass(interfaceObject.getInterfaceName());
				if (YeeServerServiceGate.super.lookup(serviceInterface) == null)
					return null;
				return new RpcInterfaceObject(serverCaller.getSourceId(),
						interfaceObject.getInterfaceName(), (ServiceType) null);
			}
			else
			{
				ServiceInvoker serviceInvoker = innerLookupSrvNamedService(
						interfaceObject.getServiceName());
				if (serviceInvoker == null)
				{
					return null;
				}
				return new RpcInterfaceObject(serverCaller.getSourceId(),
						interfaceObject.getServiceName(), serviceInvoker
								.getServiceInterface().getCanonicalName());
			}
		}

		/**
		 * Builds the proxy the same way as for clients, but stores the result in the server
		 * registry; named services go through registNamedService, so the duplicate check also
		 * covers client names.
		 */
		protected void registServerRemoteService(
				RpcInterfaceObject interfaceObject) throws Exception
		{
			Class serviceInterface = ClassLoaderUtils.getDefaultClassLoader()
					.loadClass(interfaceObject.getInterfaceName());
			ServerServiceDelegate serviceDelegate = new ServerServiceDelegate(
					serverCaller, interfaceObject.getSourceId(),
					interfaceObject.getServiceName(), serviceInterface);
			serviceDelegate.setTlsContextProperties(tlsCtxProps);
			Object serviceSupplier = serviceDelegate.newProxy();
			if (interfaceObject.getServiceName() == null)
			{
				registService(serviceInterface, serviceSupplier,
						interfaceObject.getServiceType());
			}
			else
			{
				registNamedService(interfaceObject.getServiceName(),
						serviceInterface, serviceSupplier);
			}
		}

		protected void unregistServerRemoteService(
				RpcInterfaceObject interfaceObject) throws Exception
		{
			if (interfaceObject.getServiceName() == null)
			{
				Class serviceInterface = ClassLoaderUtils
						.getDefaultClassLoader()
						.loadClass(interfaceObject.getInterfaceName());
				ServerServiceDelegate serviceDelegate = new ServerServiceDelegate(
						serverCaller, interfaceObject.getSourceId(),
						interfaceObject.getServiceName(), serviceInterface);
				Object serviceSupplier = serviceDelegate.newProxy();
				unregistService(serviceInterface, serviceSupplier);
			}
			else
			{
				unregistNamedService(interfaceObject.getServiceName());
			}
		}

		/**
		 * Unnamed lookups go through getServiceId, which may point at this server or at a random
		 * client provider; named lookups search both named maps. The reply holds this server's
		 * source id and the provider's id, or is null when nothing matches.
		 */
		protected RpcInterfaceObject lookupService(
				RpcInterfaceObject interfaceObject) throws Exception
		{
			if (interfaceObject.getServiceName() == null)
			{
				Class serviceInterface = ClassLoaderUtils
						.getDefaultClassLoader()
						.loadClass(interfaceObject.getInterfaceName());
				String serviceId = getServiceId(serviceInterface);
				if (serviceId != null)
				{
					return new RpcInterfaceObject(serverCaller.getSourceId(),
							serviceId, interfaceObject.getInterfaceName(),
							interfaceObject.getServiceType());
				}
			}
			else
			{
				ServiceInvoker serviceInvoker = innerLookupNamedService(
						interfaceObject.getServiceName());
				if (serviceInvoker != null)
				{
					return new RpcInterfaceObject(
							serverCaller.getSourceId(),
							getServiceId(serviceInvoker.getTarget()),
							interfaceObject.getServiceName(),
							serviceInvoker.getServiceInterface()
									.getCanonicalName());
				}
			}

			return null;
		}

		/**
		 * True only when a client registered the interface under that destination id; the result
		 * is autoboxed to Boolean for the reply.
		 */
		protected boolean lookupDestinationService(
				RpcInterfaceObject interfaceObject) throws Exception
		{
			Class serviceInterface = ClassLoaderUtils.getDefaultClassLoader()
					.loadClass(interfaceObject.getInterfaceName());
			return hasService(interfaceObject.getDestinationId(),
					serviceInterface);
		}

		protected Set<String> lookupAllDestinations(
				RpcInterfaceObject interfaceObject) throws Exception
		{
			Class serviceInterface = ClassLoaderUtils.getDefaultClassLoader()
					.loadClass(interfaceObject.getInterfaceName());
			return YeeServerServiceGate.this
					.lookupAllDestinations(serviceInterface);
		}

		/**
		 * Runs the call here when it targets this server's own source id. Otherwise it forwards
		 * the call to the destination peer as YM_RPC_SVC_CALL, using the call's own expiration,
		 * and returns the peer's reply.
		 */
		protected Serializable rpcInvokeDest(RpcCallObject callObject)
				throws Exception
		{
			Class serviceInterface = ClassLoaderUtils.getDefaultClassLoader()
					.loadClass(callObject.getServiceInterfaceName());
			if (callObject.getDestinationId()
					.equals(serverCaller.getSourceId()))
			{
				ServiceGroup serviceGroup;
				// Only the group lookup is locked; invoking outside the lock keeps a slow service
				// from holding up registration and disconnect cleanup.
				synchronized (serviceMap)
				{
					serviceGroup = serviceMap.get(serviceInterface);
				}
				// This case arises once onBreaked has removed the entries of a disconnected
				// supplier.
				if (serviceGroup == null)
					throw new IllegalStateException(String.format(
							"Cant not find service '%s',the supplier may be disconnected!",
							serviceInterface.getCanonicalName()));
				// The TLS properties carried by the call are set before invoking, so they are in
				// place while the service runs.
				setTlsContext(callObject.getTlsProperties());
				// getService chooses one provider from the group, and the parameter type names are
				// resolved with the default class loader to select the method.
				return (Serializable) serviceGroup.getService().invoke(
						callObject.getMethodGenericString(),
						RpcCallUtils.getClasses(callObject.getParamTypes(),
								ClassLoaderUtils.getDefaultClassLoader()),
						callObject.getArgs());
			}
			else
			{
				return serverCaller.call(
						callObject.getDestinationId(),
						YeeRpcMessages.YM_RPC_SVC_CALL, callObject,
						callObject.getExpiration());
			}
		}
	}

	/**
	 * Wraps the user's connection listener so that cleanup after a disconnect happens first.
	 */
	public class InnerConnectionListener implements YeeConnectionListener
	{
		protected YeeConnectionListener connectionListener;

		@Override
		public void onConnected(String peerId)
		{
			if (connectionListener != null)
			{
				connectionListener.onConnected(peerId);
			}
		}

		@Override
		public void onBreaked(String peerId)
		{
			// A peer with entries in the server registry is treated as a server, and only its
			// named server entries are removed next. Any other peer is treated as a client and
			// loses its client services and names. The user listener is told only after this
			// cleanup.
			if (!removeServerRemoteServices(peerId))
			{
				removeClientServices(peerId);
				removeClientNamedServices(peerId);
			}
			else
			{
				removeServerRemoteNamedServices(peerId);
			}
			if (connectionListener != null)
			{
				connectionListener.onBreaked(peerId);
			}
		}

		/**
		 * Removes the peer's providers from every group and drops groups left empty, using the
		 * iterator's remove to avoid ConcurrentModificationException; returns true if any group
		 * held the peer.
		 */
		protected boolean removeServerRemoteServices(String peerId)
		{
			boolean removed = false;
			synchronized (serviceMap)
			{
				Iterator<Map.Entry<Class, ServiceGroup>> it = serviceMap
						.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<Class, ServiceGroup> entry = it.next();
					if (entry.getValue().unregistServiceByServiceId(peerId))
					{
						removed = true;
					}
					if (entry.getValue().isEmpty())
					{
						it.remove();
					}
				}
			}
			return removed;
		}

		/**
		 * Takes serviceNames and then namedServiceMap, the same order as registNamedService, and
		 * frees each removed name so it can be registered again.
		 */
		protected boolean removeServerRemoteNamedServices(String peerId)
		{
			boolean removed = false;
			synchronized (serviceNames)
			{
				synchronized (namedServiceMap)
				{
					Iterator<Map.Entry<String, ServiceInvoker>> it = namedServiceMap
							.entrySet().iterator();
					while (it.hasNext())
					{
						Map.Entry<String, ServiceInvoker> entry = it.next();
						// Matching uses the target's service id, so only ServiceIdentifier proxies
						// can match a peer; other suppliers report this server's own id.
						String sid = getServiceId(entry.getValue().getTarget());
						if (sid != null && sid.equals(peerId))
						{
							it.remove();
							serviceNames.remove(entry.getKey());
							removed = true;
						}
					}
				}
			}
			return removed;
		}

		/**
		 * Same sweep as removeServerRemoteServices, applied to the client registry.
		 */
		protected boolean removeClientServices(String peerId)
		{
			boolean removed = false;
			synchronized (cliServiceMap)
			{
				Iterator<Map.Entry<Class, ServiceGroup>> it = cliServiceMap
						.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<Class, ServiceGroup> entry = it.next();
					if (entry.getValue().unregistServiceByServiceId(peerId))
					{
						removed = true;
					}
					if (entry.getValue().isEmpty())
					{
						it.remove();
					}
				}
			}
			return removed;
		}

		protected boolean removeClientNamedServices(String peerId)
		{
			boolean removed = false;
			synchronized (serviceNames)
			{
				Iterator<Map.Entry<String, ServiceInvoker>> it = cliNamedServiceMap
						.entrySet().iterator();
				while (it.hasNext())
				{
					Map.Entry<String, ServiceInvoker> entry = it.next();
					// A target that isn't a ServiceIdentifier yields this server's source id, so
					// it matches only when peerId equals that id.
					String sid = getServiceId(entry.getValue().getTarget());
					if (sid.equals(peerId))
					{
						it.remove();
						serviceNames.remove(entry.getKey());
						removed = true;
					}
				}
			}
			return removed;
		}

	}
}
