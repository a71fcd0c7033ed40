/*
 * Marker that a delegate proxy implements, exposing its registry UUID and delegated class name.
 */
package org.gardavan.yee.rpc;

public interface CallbackDelegate {
	String getUUID();

	String getDelegatedClassName();
}
