/*
 * CommunicationException subtype adding no state, built from a message or a cause.
 */
package org.gardavan.yee.exception;

/**
 * 连接异常
 * 
 * 
 */
public class ConnectionException extends CommunicationException
{
	public ConnectionException(String message)
	{
		super(message);
	}

	public ConnectionException(Throwable cause)
	{
		super(cause);
	}
}
