package org.gardavan.yee.message;

/**
 * 消息消息体
 * 
 */
public interface YeeMessageBody
{
	/**
	 * 取得数据类型
	 */
	public BodyDataType getBodyDataType();

	/**
	 * 设置数据类型
	 */
	public void setBodyDataType(BodyDataType bodyDataType);

	/**
	 * 取得消息类型
	 */
	public String getMessageType();

	/**
	 * 设置消息类型
	 */
	public void setMessageType(String messageType);

	/**
	 * 取得消息体
	 */
	public byte[] getBody();

	/**
	 * 设置消息体
	 */
	public void setBody(byte[] body);
}
