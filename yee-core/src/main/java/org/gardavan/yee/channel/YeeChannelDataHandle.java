/*
 * Reply handle passed to a message listener. It exposes the sender and the received message's ID,
 * and sends responses back in three body forms.
 */
package org.gardavan.yee.channel;

import java.io.Serializable;

import org.gardavan.yee.exception.CommunicationException;

public interface YeeChannelDataHandle {

	public String getSourceId();

	public String getDataId();

	public void response(String messageType, String data)
			throws CommunicationException;

	public void response(String messageType, Serializable data)
			throws CommunicationException;

	public void response(String messageType, byte[] data)
			throws CommunicationException;
}
