/*
 * Carries one remote method call: the sender, the service, interface and method it targets, the
 * parameter types as class names, and the argument values. It also holds an expiration and a map
 * of thread-context properties. ServerServiceDelegate fills one for each proxied call, storing the
 * method's generic string in the form that the invokers' invoke methods parse.
 */
package org.gardavan.yee.rpc;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;

public class RpcCallObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sourceId;
    private String destinationId;
    private String serviceName;
    private String serviceInterfaceName;
    private String methodGenericString;
    /**
     * Class names rather than Class objects; in ServerServiceDelegate they come from
     * RpcCallUtils.toClassNames.
     */
    private String[] paramTypes;
    private Object[] args;
    /**
     * Zero until setExpiration is called.
     */
    protected long expiration;
    /**
     * Starts empty and is returned by reference from the getter, which is how
     * ServerServiceDelegate adds entries to it.
     */
    private Map<String, Object> tlsProperties = new HashMap<String, Object>();

    /**
     * Leaves destinationId null; serviceName, paramTypes and args are not checked and may be null.
     */
    public RpcCallObject(String sourceId, String serviceName,
	    String serviceInterfaceName, String methodGenericString,
	    String[] paramTypes, Object[] args) {
	Validate.notEmpty(sourceId, "sourceId is empty!");
	Validate.notEmpty(serviceInterfaceName,
		"serviceInterfaceName is empty!");
	Validate.notEmpty(methodGenericString, "methodGenericString is empty!");
	this.sourceId = sourceId;
	this.serviceName = serviceName;
	this.serviceInterfaceName = serviceInterfaceName;
	this.methodGenericString = methodGenericString;
	this.paramTypes = paramTypes;
	this.args = args;
    }

    /**
     * Same checks as the constructor above, plus a non-empty destinationId.
     */
    public RpcCallObject(String sourceId, String destinationId,
	    String serviceName, String serviceInterfaceName,
	    String methodGenericString, String[] paramTypes, Object[] args) {
	Validate.notEmpty(sourceId, "sourceId is empty!");
	Validate.notEmpty(destinationId, "destinationId is empty!");
	Validate.notEmpty(serviceInterfaceName,
		"serviceInterfaceName is empty!");
	Validate.notEmpty(methodGenericString, "methodGenericString is empty!");
	this.sourceId = sourceId;
	this.destinationId = destinationId;
	this.serviceName = serviceName;
	this.serviceInterfaceName = serviceInterfaceName;
	this.methodGenericString = methodGenericString;
	this.paramTypes = paramTypes;
	this.args = args;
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

    public String getServiceInterfaceName() {
	return serviceInterfaceName;
    }

    public String getMethodGenericString() {
	return methodGenericString;
    }

    public String[] getParamTypes() {
	return paramTypes;
    }

    public Object[] getArgs() {
	return args;
    }

    /**
     * Includes serviceName only when it is non-null, and never shows sourceId, destinationId,
     * paramTypes, expiration or the properties map.
     */
    @Override
    public String toString() {
	StringBuilder sb = new StringBuilder("RpcCallObject{");
	if (serviceName != null) {
	    sb.append("serviceName='").append(serviceName).append('\'')
	    .append(", ");
	}
	sb.append("serviceInterfaceName='").append(serviceInterfaceName)
	.append('\'');
	sb.append(", methodGenericString='").append(methodGenericString)
	.append('\'');
	sb.append(", args=").append(Arrays.toString(args));
	sb.append('}');
	return sb.toString();
    }

    public long getExpiration() {
	return expiration;
    }

    public void setExpiration(long expiration) {
	this.expiration = expiration;
    }

    public Map<String, Object> getTlsProperties() {
	return tlsProperties;
    }

    /**
     * Stores the given map as is, replacing the one that callers of getTlsProperties may hold.
     */
    public void setTlsProperties(Map<String, Object> tlsProperties) {
	this.tlsProperties = tlsProperties;
    }
}
