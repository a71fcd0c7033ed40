/*
 * Names a callback in a call by the sender's id, a UUID and the class the callback stands for.
 * ServerServiceDelegate creates it from a CallbackDelegate argument, and both invokers turn it
 * back into a proxy through CallbackObjectDelegate.
 */
package org.gardavan.yee.rpc;

import java.io.Serializable;

import org.apache.commons.lang3.Validate;

public class RpcCallbackObject implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String sourceId;
    protected String uuid;
    protected String targetClassName;

    public RpcCallbackObject(String sourceId, String uuid,
	    String targetClassName) {
	Validate.notEmpty(sourceId, "sourceId is empty!");
	Validate.notEmpty(uuid, "uuid is empty!");
	Validate.notEmpty(targetClassName, "targetClassName is empty!");
	this.sourceId = sourceId;
	this.uuid = uuid;
	this.targetClassName = targetClassName;
    }

    public String getSourceId() {
	return sourceId;
    }

    public String getUUID() {
	return uuid;
    }

    public String getTargetClassName() {
	return targetClassName;
    }
}
