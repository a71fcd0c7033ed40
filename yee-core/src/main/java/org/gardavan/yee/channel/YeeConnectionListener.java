/*
 * Callback told, with the local ID, when the connection is made or lost.
 */
package org.gardavan.yee.channel;

public interface YeeConnectionListener {

	public void onConnected(String localId);

	public void onBreaked(String localId);
}
