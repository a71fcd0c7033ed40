/*
 * CommunicationException subtype for a client-side call timeout; constructors accept a message, a
 * cause, or both.
 */
package org.gardavan.yee.exception;

/**
 * 调用超时,客户端异常
 * 
 * 
 */
public class CallingTimeoutException extends CommunicationException
{
	public CallingTimeoutException(String message)
	{
		super(message);
	}

	public CallingTimeoutException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CallingTimeoutException(Throwable cause)
	{
		super(cause);
	}
}
