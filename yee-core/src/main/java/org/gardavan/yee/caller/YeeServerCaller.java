package org.gardavan.yee.caller;

import java.io.Serializable;

import org.gardavan.yee.channel.HeartbeatListener;
import org.gardavan.yee.channel.YeeConnectionListener;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.exception.ConnectionException;

/**
 * Server-side counterpart of YeeClientCaller. Each send and call takes an extra source argument
 * alongside dataType and object.
 */
public interface YeeServerCaller {
	String getSourceId();

	/**
	 * open and close act on the whole caller, while close(String id) acts on a single point only.
	 */
	void open() throws ConnectionException;

	void close() throws ConnectionException;

	/**
	 * send a message, not need response
	 * 
	 * @param source
	 * @param dataType
	 * @param object
	 * @throws CommunicationException
	 */
	void send(String source, String dataType, Serializable object)
			throws CommunicationException;

	/**
	 * call a remote message, the expiration is channel's default, and need
	 * response
	 * 
	 * @param source
	 * @param dataType
	 * @param object
	 * @return responsed message
	 * @throws Exception
	 */
	Serializable call(String source, String dataType, Serializable object)
			throws Exception;

	/**
	 * call a remote message and need response with user's expiration
	 * 
	 * @param source
	 * @param dataType
	 * @param object
	 * @param expiration
	 * @return responsed message
	 * @throws Exception
	 */
	Serializable call(String source, String dataType, Serializable object,
			long expiration) throws Exception;

	/**
	 * call a remote message and callback user's method, the expiration is
	 * channel's default
	 * 
	 * @param source
	 * @param dataType
	 * @param object
	 * @param callback
	 * @throws Exception
	 */
	void call(String source, String dataType, Serializable object,
			CallerCallback callback) throws Exception;

	/**
	 * call a remote message and callback user's method with user's expiration
	 * 
	 * @param source
	 * @param dataType
	 * @param object
	 * @param expiration
	 * @param callback
	 * @throws Exception
	 */
	void call(String source, String dataType, Serializable object,
			long expiration, CallerCallback callback) throws Exception;

	/**
	 * Listeners answer incoming sends and calls.
	 */
	void addCallerListener(YeeCallerListener listener);

	void removeCallerListener(YeeCallerListener listener);

	void setHeartbeatListener(HeartbeatListener heartbeatListener);

	void setConnectionListener(YeeConnectionListener connectionListener);

	/**
	 * close the point
	 * 
	 * @param id
	 */
	void close(String id);
}
