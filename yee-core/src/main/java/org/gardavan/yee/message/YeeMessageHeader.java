/*
 * Header whose message id is fixed at construction, while source id and destination are set
 * afterwards; the no-argument constructor draws the id from YeeMessageUtils.
 */
package org.gardavan.yee.message;

/**
 * 消息头
 * 
 * 
 */
public class YeeMessageHeader
{
	protected String messageId;

	/**
	 * Null until setSourceId is called, as is destination.
	 */
	protected String sourceId;

	protected String destination;

	/**
	 * Takes a new id, which callers match responses by.
	 */
	public YeeMessageHeader()
	{
		this(YeeMessageUtils.createMessageId());
	}

	public YeeMessageHeader(String messageId)
	{
		this.messageId = messageId;
	}

	public String getMessageId()
	{
		return messageId;
	}

	public String getSourceId()
	{
		return sourceId;
	}

	public void setSourceId(String sourceId)
	{
		this.sourceId = sourceId;
	}

	public String getDestination()
	{
		return destination;
	}

	public void setDestination(String destination)
	{
		this.destination = destination;
	}
}
