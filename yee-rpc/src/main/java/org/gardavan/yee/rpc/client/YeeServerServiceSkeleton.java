/*
 * Extends the client gate so that services registered here can be found by peers through the
 * server: the same register, unregister and replay logic runs, but each message uses the YM_RPC_
 * codes instead of the YM_C_RPC_ ones. Lookups first check the local maps and return the
 * registered target object itself. Failing that, they ask the server which destination holds the
 * service and return a SkeletonServiceDelegate proxy addressed to that destination id. Two extra
 * calls check one known destination or list all destinations that offer an interface.
 */
package org.gardavan.yee.rpc.client;

import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.gardavan.yee.caller.client.YeeClientChannelCaller;
import org.gardavan.yee.channel.YeeClientChannel;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.exception.RpcException;
import org.gardavan.yee.message.YeeRpcMessages;
import org.gardavan.yee.rpc.RpcInterfaceObject;
import org.gardavan.yee.rpc.ServiceGroup;
import org.gardavan.yee.rpc.ServiceInvoker;
import org.gardavan.yee.rpc.ServiceType;
import org.gardavan.yee.rpc.SkeletonServiceDelegate;
import org.gardavan.yee.rpc.YeeServerServiceRegistry;

public class YeeServerServiceSkeleton extends YeeClientServiceGate implements YeeServerServiceRegistry {
    public YeeServerServiceSkeleton(YeeClientChannel yeeChannel) {
        super(yeeChannel);
    }

    public YeeServerServiceSkeleton(YeeClientChannel yeeChannel, Properties properties) {
        super(yeeChannel, properties);
    }

    public YeeServerServiceSkeleton(YeeClientChannelCaller clientCaller) {
        super(clientCaller);
    }

    public YeeServerServiceSkeleton(YeeClientChannelCaller clientCaller, Properties properties) {
        super(clientCaller, properties);
    }

    /**
     * The inherited register, unregister and onConnected replay paths all call these overrides, so
     * each of them sends the skeleton message codes without being overridden itself.
     */
    @Override
    protected void registService2Server(Class<?> serviceInterface, ServiceType serviceType) throws Exception {
        rpcServer(YeeRpcMessages.YM_RPC_SVC_REGIST, serviceInterface, serviceType);
    }

    @Override
    protected void registService2Server(String serviceName, Class<?> serviceInterface) throws Exception {
        rpcServer(YeeRpcMessages.YM_RPC_SVC_REGIST, serviceName, serviceInterface);
    }

    @Override
    protected void unregistService2Server(Class<?> serviceInterface) throws Exception {
        rpcServer(YeeRpcMessages.YM_RPC_SVC_UNREGIST, serviceInterface, null);
    }

    @Override
    protected void unregistService2Server(String serviceName) throws Exception {
        rpcServer(YeeRpcMessages.YM_RPC_SVC_UNREGIST, serviceName, null);
    }

    public Object lookup(Class<?> serviceInterface) throws CommunicationException {
        return lookup(serviceInterface, clientCaller.getDefaultExpiration());
    }

    public Object lookup(Class<?> serviceInterface, final long expiration) throws CommunicationException {
        // Returns the local implementation object itself instead of going through the inherited
        // lookup.
        Object service = localLookup(serviceInterface);
        if (service != null) {
            return service;
        }

        try {
            // The server reply supplies the id of the peer holding the service; a null reply means
            // none is known, and the lookup returns null.
            String destinationId = lookupServiceId(serviceInterface);
            if (destinationId == null) {
                return null;
            }
            SkeletonServiceDelegate serviceDelegate = new SkeletonServiceDelegate(
                    clientCaller,
                    destinationId, null, serviceInterface);
            serviceDelegate.setTlsContextProperties(tlsCtxProps);
            serviceDelegate.setExpiration(expiration);
            return serviceDelegate.newProxy();
        } catch (CommunicationException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RpcException(e);
        }
    }

    /**
     * Reads serviceMap under its lock and returns the target of the group's service, or null when
     * the interface is not registered here; a null interface fails validation first.
     */
    public Object localLookup(Class<?> serviceInterface) throws CommunicationException {
        Validate.notNull(serviceInterface, "serviceInterface is null");
        synchronized (serviceMap) {
            ServiceGroup serviceGroup = serviceMap.get(serviceInterface);
            if (serviceGroup != null) {
                return serviceGroup.getService().getTarget();
            }
            return null;
        }
    }

    protected String lookupServiceId(Class<?> serviceInterface) throws Exception {
        Object ret = rpcServer(YeeRpcMessages.YM_RPC_SVC_LOOKUP, serviceInterface, null);
        if (ret != null) {
            RpcInterfaceObject rio = (RpcInterfaceObject) ret;
            return rio.getDestinationId();
        }
        return null;
    }

    public Object lookupNamedService(String serviceName) throws CommunicationException {
        return lookupNamedService(serviceName, clientCaller.getDefaultExpiration());
    }

    public Object lookupNamedService(String serviceName, final long expiration) throws CommunicationException {
        Object service = localLookup(serviceName);
        if (service != null) {
            return service;
        }

        try {
            // Unlike the gate's named lookup, the reply is kept whole, because both the
            // destination id and the interface name are needed.
            RpcInterfaceObject rio = lookupService(serviceName);
            if (rio == null) {
                return null;
            }
            // The interface name from the reply is loaded with Class.forName, so a class missing
            // here becomes an RpcException in the catch below.
            SkeletonServiceDelegate serviceDelegate = new SkeletonServiceDelegate(
                    clientCaller,
                    rio.getDestinationId(),
                    serviceName, Class.forName(rio.getInterfaceName()));
            serviceDelegate.setTlsContextProperties(tlsCtxProps);
            serviceDelegate.setExpiration(expiration);
            return serviceDelegate.newProxy();
        } catch (CommunicationException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RpcException(e);
        }
    }

    /**
     * A null or empty name fails validation before namedServiceMap is read under its lock.
     */
    public Object localLookup(final String serviceName) throws CommunicationException {
        Validate.notEmpty(serviceName, "serviceName is empty!");
        synchronized (namedServiceMap) {
            ServiceInvoker serviceInvoker = namedServiceMap.get(serviceName);
            if (serviceInvoker != null) {
                return serviceInvoker.getTarget();
            }
            return null;
        }
    }

    protected RpcInterfaceObject lookupService(final String serviceName) throws Exception {
        Object ret = rpcServer(YeeRpcMessages.YM_RPC_SVC_LOOKUP, serviceName, null);
        if (ret != null) {
            return (RpcInterfaceObject) ret;
        }
        return null;
    }

    public Object lookup(String destinationId, Class<?> serviceInterface) throws CommunicationException {
        return lookup(destinationId, serviceInterface, clientCaller.getDefaultExpiration());
    }

    /**
     * Asks about one given destination without checking the local maps; the reply is read as a
     * Boolean, and false means that destination does not offer the interface, so the result is
     * null.
     */
    public Object lookup(String destinationId, Class<?> serviceInterface, final long expiration) throws CommunicationException {
        String interfaceName = serviceInterface.getCanonicalName();
        RpcInterfaceObject interfaceObject = new RpcInterfaceObject(clientCaller.getSourceId(), destinationId,
                interfaceName, (ServiceType) null);
        try {
            Boolean ret = (Boolean) clientCaller.call(YeeRpcMessages.YM_RPC_SVC_LOOKUP_DEST, interfaceObject);
            if (!ret) {
                return null;
            }
            SkeletonServiceDelegate serviceDelegate = new SkeletonServiceDelegate(
                    clientCaller,
                    destinationId, null, serviceInterface);
            serviceDelegate.setTlsContextProperties(tlsCtxProps);
            serviceDelegate.setExpiration(expiration);
            return serviceDelegate.newProxy();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RpcException(e.getMessage(), e);
        }
    }

    /**
     * Returns the server reply cast to a set of destination ids without checking element types, so
     * a null reply comes back as null.
     */
    public Set<String> lookupAllDestinations(Class<?> serviceInterface) throws CommunicationException {
        try {
            return (Set<String>) rpcServer(YeeRpcMessages.YM_RPC_SVC_LOOKUP_ALL, serviceInterface, null);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RpcException(e.getMessage(), e);
        }
    }
}
