/*
 * CommunicationException subtype adding no state, built from a cause with or without a message.
 */
package org.gardavan.yee.exception;

/**
 * 远程调用异常
 * 
 * 
 */
public class RpcException extends CommunicationException
{
	public RpcException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public RpcException(Throwable cause)
	{
		super(cause);
	}
}
