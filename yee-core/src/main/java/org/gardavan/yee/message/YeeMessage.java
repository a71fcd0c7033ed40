/*
 * A message made of YeeMessageHeader fields plus a raw byte body, the body's data type and a
 * message type string.
 */
package org.gardavan.yee.message;

/**
 * 消息
 * 
 * 
 */
public class YeeMessage extends YeeMessageHeader implements
		YeeMessageBody
{
	protected BodyDataType bodyDataType;

	/**
	 * Starts as an empty string rather than null, and setMessageType keeps it non-null.
	 */
	protected String messageType = "";

	protected byte[] body;

	public YeeMessage()
	{
	}

	public YeeMessage(String messageId)
	{
		super(messageId);
	}

	public BodyDataType getBodyDataType()
	{
		return bodyDataType;
	}

	public void setBodyDataType(BodyDataType bodyDataType)
	{
		this.bodyDataType = bodyDataType;
	}

	public String getMessageType()
	{
		return messageType;
	}

	public void setMessageType(String messageType)
	{
		// A null type is ignored, so the earlier value, at least the empty default, is kept.
		if (messageType == null)
		{
			return;
		}
		this.messageType = messageType;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}
}
