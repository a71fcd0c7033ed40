/*
 * Keeps services in an inherited local registry and mirrors each registration, removal and lookup
 * to a remote server through a YeeClientChannelCaller. Registration adds the entry locally first,
 * then sends a message naming the interface or service name; if that send fails, the local entry
 * is removed again. Lookups first ask the inherited registry, then the server, and return a
 * ClientServiceDelegate proxy when the server confirms the service. The inner connection listener
 * replays the entries of serviceMap and namedServiceMap to the server on each connect before
 * notifying any listener set by the user, so those maps hold the state that survives a broken
 * link.
 */
package org.gardavan.yee.rpc.client;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.Validate;
import org.gardavan.yee.caller.client.YeeClientChannelCaller;
import org.gardavan.yee.channel.HeartbeatPayload;
import org.gardavan.yee.channel.YeeClientChannel;
import org.gardavan.yee.channel.YeeConnectionListener;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.exception.ConnectionException;
import org.gardavan.yee.exception.RegistrationException;
import org.gardavan.yee.exception.RpcException;
import org.gardavan.yee.message.YeeRpcMessages;
import org.gardavan.yee.rpc.AbstractServiceRegistry;
import org.gardavan.yee.rpc.ClientServiceDelegate;
import org.gardavan.yee.rpc.ClientServiceInvoker;
import org.gardavan.yee.rpc.RpcInterfaceObject;
import org.gardavan.yee.rpc.ServiceGroup;
import org.gardavan.yee.rpc.ServiceInvoker;
import org.gardavan.yee.rpc.ServiceType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YeeClientServiceGate extends AbstractServiceRegistry {
    protected final static Logger logger = LoggerFactory.getLogger(YeeClientServiceGate.class);

    protected YeeClientChannelCaller clientCaller;

    /**
     * Built by the field initializer, which runs before each constructor body, so every
     * constructor can already hand it to the caller; setConnectionListener later only swaps the
     * delegate inside it.
     */
    protected InnerConnectionListener innerConnectionListener = new InnerConnectionListener();

    public YeeClientServiceGate(YeeClientChannel yeeChannel) {
        super(yeeChannel);
        clientCaller = new YeeClientChannelCaller(yeeChannel);
        clientCaller.addCallerListener(new ServiceCallerListener());
        clientCaller.setConnectionListener(innerConnectionListener);
    }

    public YeeClientServiceGate(YeeClientChannel yeeChannel, Properties properties) {
        super(yeeChannel, properties);
        clientCaller = new YeeClientChannelCaller(yeeChannel, properties);
        clientCaller.addCallerListener(new ServiceCallerListener());
        clientCaller.setConnectionListener(innerConnectionListener);
    }

    /**
     * Reuses an existing caller with empty Properties, so the caller's own source id and default
     * expiration drive every request this gate sends.
     */
    public YeeClientServiceGate(YeeClientChannelCaller clientCaller) {
        super(new Properties());
        Validate.notNull(clientCaller, "clientCaller is null!");
        this.clientCaller = clientCaller;
        clientCaller.addCallerListener(new ServiceCallerListener());
        clientCaller.setConnectionListener(innerConnectionListener);
    }

    public YeeClientServiceGate(YeeClientChannelCaller clientCaller, Properties properties) {
        super(properties);
        this.clientCaller = clientCaller;
        clientCaller.addCallerListener(new ServiceCallerListener());
        clientCaller.setConnectionListener(innerConnectionListener);
    }

    public void open() throws ConnectionException {
        clientCaller.open();
    }

    public void close() throws ConnectionException {
        clientCaller.close();
    }

    /**
     * The regist flag stays false on any throw, so the finally block undoes the local entry
     * whether the error is rethrown or wrapped; RegistrationException and runtime errors pass
     * unchanged, other checked exceptions become RegistrationException.
     */
    public void registService(Class<?> serviceInterface, Object serviceSupplier, ServiceType serviceType) throws RegistrationException {
        super.registService(serviceInterface, serviceSupplier, serviceType);
        boolean regist = false;
        try {
            registService2Server(serviceInterface, serviceType);
            regist = true;
        } catch (RegistrationException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RegistrationException(e);
        } finally {
            if (!regist) {
                super.unregistService(serviceInterface, serviceSupplier);
            }
        }
    }

    /**
     * Holds the serviceMap lock for the whole loop, so local changes wait until the replay ends;
     * the first failure is logged and stops the loop, and later entries are not resent until the
     * next connect.
     */
    protected void reRegistService2Server() {
        synchronized (serviceMap) {
            for (Map.Entry<Class, ServiceGroup> entry : serviceMap.entrySet()) {
                try {
                    registService2Server(entry.getKey(), entry.getValue().getService().getServiceType());
                } catch (Exception e) {
                    logger.warn("Reregist named service failed!", e);
                    break;
                }
            }
        }
    }

    /**
     * Local invokers use the same caller that the gate uses for its server messages.
     */
    protected ServiceInvoker createServiceInvoker(Class<?> serviceInterface, Object serviceSupplier, ServiceType serviceType) {
        return new ClientServiceInvoker(clientCaller, serviceInterface, serviceSupplier, serviceType);
    }

    protected void registService2Server(Class<?> serviceInterface, ServiceType serviceType) throws Exception {
        rpcServer(YeeRpcMessages.YM_C_RPC_SVC_REGIST, serviceInterface, serviceType);
    }

    /**
     * The request carries the caller's source id, the interface's canonical name and the service
     * type; unregister and lookup pass a null type, and the server reply is returned unchanged for
     * each caller to interpret.
     */
    protected Object rpcServer(String message, Class<?> serviceInterface, ServiceType serviceType) throws Exception {
        String interfaceName = serviceInterface.getCanonicalName();
        RpcInterfaceObject interfaceObject = new RpcInterfaceObject(clientCaller.getSourceId(), interfaceName, serviceType);
        return clientCaller.call(message, interfaceObject);
    }

    /**
     * Same rollback pattern as the typed registration: the local named entry is removed again if
     * the server message fails for any reason.
     */
    public void registNamedService(String serviceName, Class<?> serviceInterface, Object serviceSupplier)
            throws RegistrationException {
        super.registNamedService(serviceName, serviceInterface, serviceSupplier);
        boolean regist = false;
        try {
            registService2Server(serviceName, serviceInterface);
            regist = true;
        } catch (RegistrationException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RegistrationException(e);
        } finally {
            if (!regist) {
                super.unregistNamedService(serviceName);
            }
        }
    }

    protected void registService2Server(final String serviceName, Class<?> serviceInterface) throws Exception {
        rpcServer(YeeRpcMessages.YM_C_RPC_SVC_REGIST, serviceName, serviceInterface);
    }

    /**
     * With an interface, the request carries the name plus the interface name, as registration
     * needs; with null, as in unregister and lookup, only the name and source id are sent.
     */
    protected Object rpcServer(String message, final String serviceName, Class<?> serviceInterface) throws Exception {
        if (serviceInterface != null) {
            String interfaceName = serviceInterface.getCanonicalName();
            RpcInterfaceObject interfaceObject = new RpcInterfaceObject(clientCaller.getSourceId(), serviceName, interfaceName);
            return clientCaller.call(message, interfaceObject);
        } else {
            RpcInterfaceObject interfaceObject = new RpcInterfaceObject(clientCaller.getSourceId(), serviceName);
            return clientCaller.call(message, interfaceObject);
        }
    }

    /**
     * Replays named entries under the namedServiceMap lock, using each invoker's interface; as
     * with typed services, the first failure is logged and ends the loop.
     */
    protected void reRegistNamedService2Server() {
        synchronized (namedServiceMap) {
            for (Map.Entry<String, ServiceInvoker> entry : namedServiceMap.entrySet()) {
                try {
                    registService2Server(entry.getKey(), entry.getValue().getServiceInterface());
                } catch (Exception e) {
                    logger.warn("Reregist named service failed!", e);
                    break;
                }
            }
        }
    }

    /**
     * Removes locally before telling the server; a false return means nothing was registered here
     * and no message is sent, while a failed server call leaves the local entry removed and
     * reaches the caller as an exception.
     */
    public boolean unregistService(Class<?> serviceInterface, Object serviceSupplier) throws RegistrationException {
        Validate.notNull(serviceInterface, "serviceInterface is null!");
        if (!super.unregistService(serviceInterface, serviceSupplier)) {
            return false;
        }
        try {
            unregistService2Server(serviceInterface);
            return true;
        } catch (RegistrationException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RegistrationException(e);
        }
    }

    protected void unregistService2Server(Class<?> serviceInterface) throws Exception {
        rpcServer(YeeRpcMessages.YM_C_RPC_SVC_UNREGIST, serviceInterface, null);
    }

    public boolean unregistNamedService(String serviceName) throws RegistrationException {
        if (!super.unregistNamedService(serviceName)) {
            return false;
        }
        try {
            unregistService2Server(serviceName);
            return true;
        } catch (RegistrationException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RegistrationException(e);
        }
    }

    protected void unregistService2Server(final String serviceName) throws Exception {
        rpcServer(YeeRpcMessages.YM_C_RPC_SVC_UNREGIST, serviceName, null);
    }

    /**
     * Delegates to the two-argument form with the caller's default expiration.
     */
    public Object lookup(Class<?> serviceInterface) throws CommunicationException {
        return lookup(serviceInterface, clientCaller.getDefaultExpiration());
    }

    public Object lookup(Class<?> serviceInterface, final long expiration) throws CommunicationException {
        // A service found in the inherited registry is returned and no server message is sent.
        Object service = super.lookup(serviceInterface);
        if (service != null) {
            return service;
        }

        try {
            if (!lookupFromServer(serviceInterface)) {
                return null;
            }

            // The proxy is bound to the interface alone, with a null service name; TLS context
            // properties and the expiration are set on it before newProxy.
            ClientServiceDelegate serviceDelegate = new ClientServiceDelegate(
                    clientCaller,
                    null, serviceInterface);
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
     * Any non-null reply counts as found; its content is not read for a typed lookup.
     */
    protected boolean lookupFromServer(Class<?> serviceInterface) throws Exception {
        Object ret = rpcServer(YeeRpcMessages.YM_C_RPC_SVC_LOOKUP, serviceInterface, null);
        if (ret != null) {
            return true;
        }
        return false;
    }

    public Object lookupNamedService(String serviceName) throws CommunicationException {
        return lookupNamedService(serviceName, clientCaller.getDefaultExpiration());
    }

    public Object lookupNamedService(String serviceName, final long expiration) throws CommunicationException {
        Object service = super.lookupNamedService(serviceName);
        if (service != null) {
            return service;
        }

        try {
            Class serviceInterface = lookupFromServer(serviceName);
            if (serviceInterface == null) {
                return null;
            }
            ClientServiceDelegate serviceDelegate = new ClientServiceDelegate(
                    clientCaller,
                    serviceName, serviceInterface);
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
     * A named lookup needs the interface from the reply, loaded with Class.forName, so that class
     * must be loadable here; a ClassNotFoundException is wrapped as RpcException by
     * lookupNamedService.
     */
    protected Class lookupFromServer(final String serviceName) throws Exception {
        Object ret = rpcServer(YeeRpcMessages.YM_C_RPC_SVC_LOOKUP, serviceName, null);
        if (ret != null) {
            RpcInterfaceObject rio = (RpcInterfaceObject) ret;
            return Class.forName(rio.getInterfaceName());
        }
        return null;
    }

    public void setInactiveBlocking(boolean blocking) {
        clientCaller.setInactiveBlocking(blocking);
    }

    /**
     * Only the delegate inside the inner listener changes, and the caller keeps the same inner
     * listener, so re-registration still runs before the user's callback.
     */
    public void setConnectionListener(YeeConnectionListener connectionListener) {
        innerConnectionListener.connectionListener = connectionListener;
    }

    public void setHeartbeatPayload(HeartbeatPayload heartbeatPayload) {
        clientCaller.setHeartbeatPayload(heartbeatPayload);
    }

    public class InnerConnectionListener implements YeeConnectionListener {
        protected YeeConnectionListener connectionListener;

        @Override
        public void onConnected(String peerId) {
            // Typed services are replayed before named ones, and both before the user's listener
            // hears of the connect, so that listener runs after the replay has been attempted,
            // even if a replay step failed and was only logged.
            reRegistService2Server();
            reRegistNamedService2Server();
            if (connectionListener != null) {
                connectionListener.onConnected(peerId);
            }
        }

        /**
         * Local registrations survive the break and are sent again on the next onConnected.
         */
        @Override
        public void onBreaked(String peerId) {
            if (connectionListener != null) {
                connectionListener.onBreaked(peerId);
            }
        }

    }
}
