/*
 * Wraps a throwable raised by a remote call in a DydkException; constructors accept a message, a
 * cause, or both.
 */
package org.gardavan.yee.exception;

import org.gardavan.base.exceptions.DydkException;

/**
 * 远程异常
 * 
 * 
 */
public class CallingThrowableException extends DydkException
{
	public CallingThrowableException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public CallingThrowableException(String message)
	{
		super(message);
	}

	public CallingThrowableException(Throwable cause)
	{
		super(cause);
	}
}
