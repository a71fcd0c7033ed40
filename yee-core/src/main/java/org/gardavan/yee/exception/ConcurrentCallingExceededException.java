/*
 * CommunicationException subtype for the client side, raised when concurrent calls pass their
 * maximum; constructors accept a message, a cause, or both.
 */
package org.gardavan.yee.exception;

/**
 * 超过最大并发数量,客户端异常
 * 
 * 
 */
public class ConcurrentCallingExceededException extends CommunicationException
{
	public ConcurrentCallingExceededException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ConcurrentCallingExceededException(String message)
	{
		super(message);
	}

	public ConcurrentCallingExceededException(Throwable cause)
	{
		super(cause);
	}
}
