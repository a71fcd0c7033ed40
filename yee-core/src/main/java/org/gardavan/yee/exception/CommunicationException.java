/*
 * Base of the connection, registration and remote-call exceptions shown here; each constructor
 * hands its message, cause or both to the superclass.
 */
package org.gardavan.yee.exception;

import org.gardavan.base.exceptions.DydkException;

/**
 * 通信异常
 * 
 * 
 */
public class CommunicationException extends DydkException
{
	public CommunicationException(String message)
	{
		super(message);
	}

	public CommunicationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CommunicationException(Throwable cause)
	{
		super(cause);
	}
}
