/*
 * CommunicationException subtype adding no state, built from a message or a cause.
 */
package org.gardavan.yee.exception;

/**
 * 服务注册异常
 * 
 * 
 */
public class RegistrationException extends CommunicationException
{
	public RegistrationException(String message)
	{
		super(message);
	}

	public RegistrationException(Throwable cause)
	{
		super(cause);
	}
}
