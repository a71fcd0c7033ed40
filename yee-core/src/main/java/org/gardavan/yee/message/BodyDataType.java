/*
 * Tags whether a message body holds a string, an object or a byte array.
 */
package org.gardavan.yee.message;

/**
 * 消息体数据类型
 * 
 * 
 */
public enum BodyDataType
{
	String, Object, ByteArray;
}
