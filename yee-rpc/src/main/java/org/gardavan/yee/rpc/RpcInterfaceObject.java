/*
 * Identifies a service interface by sender, optional destination, service name, interface name and
 * service type. The constructor chosen decides which fields are set and which type applies.
 */
package org.gardavan.yee.rpc;

import java.io.Serializable;

import org.apache.commons.lang3.Validate;

public class RpcInterfaceObject implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String sourceId;
    protected String destinationId;
    protected String serviceName;
    protected String interfaceName;
    /**
     * This default applies whenever a constructor does not set the type, as in the two-argument
     * constructor.
     */
    protected ServiceType serviceType = ServiceType.MASTER;

    /**
     * A null serviceType keeps the MASTER default; serviceName stays null.
     */
    public RpcInterfaceObject(String sourceId, String interfaceName,
	    ServiceType serviceType) {
	Validate.notEmpty(sourceId, "sourceId is empty!");
	Validate.notEmpty(interfaceName, "interfaceName is empty!");
	this.sourceId = sourceId;
	this.interfaceName = interfaceName;
	if (serviceType != null) {
	    this.serviceType = serviceType;
	}
    }

    /**
     * Naming a service here always sets the type to CLUSTER.
     */
    public RpcInterfaceObject(String sourceId, String serviceName,
	    String interfaceName) {
	Validate.notEmpty(sourceId, "sourceId is empty!");
	Validate.notEmpty(serviceName, "serviceName is empty!");
	Validate.notEmpty(interfaceName, "interfaceName is empty!");
	this.sourceId = sourceId;
	this.serviceName = serviceName;
	this.interfaceName = interfaceName;
	this.serviceType = ServiceType.CLUSTER;
    }

    /**
     * Leaves interfaceName null and the type at MASTER.
     */
    public RpcInterfaceObject(String sourceId, String serviceName) {
	Validate.notEmpty(sourceId, "sourceId is empty!");
	Validate.notEmpty(serviceName, "serviceName is empty!");
	this.sourceId = sourceId;
	this.serviceName = serviceName;
    }

    /**
     * The delegated constructor's checks run first, because this(...) must be the first statement;
     * destinationId is checked only afterwards.
     */
    public RpcInterfaceObject(String sourceId, String destinationId,
	    String interfaceName, ServiceType serviceType) {
	this(sourceId, interfaceName, serviceType);
	Validate.notEmpty(destinationId, "destinationId is empty!");
	this.destinationId = destinationId;
    }

    public RpcInterfaceObject(String sourceId, String destinationId,
	    String serviceName, String interfaceName) {
	this(sourceId, serviceName, interfaceName);
	Validate.notEmpty(destinationId, "destinationId is empty!");
	this.destinationId = destinationId;
    }

    public String getSourceId() {
	return sourceId;
    }

    public String getDestinationId() {
	return destinationId;
    }

    public String getServiceName() {
	return serviceName;
    }

    public String getInterfaceName() {
	return interfaceName;
    }

    public ServiceType getServiceType() {
	return serviceType;
    }

}
