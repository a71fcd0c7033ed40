package org.gardavan.yee.caller;

import java.io.Serializable;

import org.gardavan.yee.channel.HeartbeatPayload;
import org.gardavan.yee.channel.YeeConnectionListener;
import org.gardavan.yee.exception.CommunicationException;

/**
 * In YeeClientChannelCaller, calls without a callback block until a response or expiry, while
 * calls with a callback return at once.
 */
public interface YeeClientCaller {
	String getSourceId();

	/**
	 * send a message, not need response
	 * 
	 * @param dataType
	 * @param object
	 * @throws CommunicationException
	 */
	void send(String dataType, Serializable object)
			throws CommunicationException;

	/**
	 * call a remote message, the expiration is channel's default, and need
	 * response
	 * 
	 * @param dataType
	 * @param object
	 * @return responsed message
	 * @throws Exception
	 */
	Serializable call(String dataType, Serializable object) throws Exception;

	/**
	 * call a remote message and need response with user's expiration
	 * 
	 * @param dataType
	 * @param object
	 * @param expiration
	 * @return responsed message
	 * @throws Exception
	 */
	Serializable call(String dataType, Serializable object, long expiration)
			throws Exception;

	/**
	 * call a remote message and callback user's method, the expiration is
	 * channel's default
	 * 
	 * @param dataType
	 * @param object
	 * @param callback
	 * @throws Exception
	 */
	void call(String dataType, Serializable object, CallerCallback callback)
			throws Exception;

	/**
	 * call a remote message and callback user's method with user's expiration
	 * 
	 * @param dataType
	 * @param object
	 * @param expiration
	 * @param callback
	 * @throws Exception
	 */
	void call(String dataType, Serializable object, long expiration,
			CallerCallback callback) throws Exception;

	/**
	 * Listeners answer incoming sends and calls, and each dataType may belong to only one
	 * listener.
	 */
	void addCallerListener(YeeCallerListener listener);

	void removeCallerListener(YeeCallerListener listener);

	void setHeartbeatPayload(HeartbeatPayload heartbeatPayload);

	void setConnectionListener(YeeConnectionListener connectionListener);
}
