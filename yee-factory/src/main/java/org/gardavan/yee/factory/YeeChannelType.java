package org.gardavan.yee.factory;

/**
 * Yee channel类型
 */
public enum YeeChannelType {

	/**
	 * Only constant; YeeFactory rejects any other value with UnsupportedOperationException.
	 */
	Netty;
}
