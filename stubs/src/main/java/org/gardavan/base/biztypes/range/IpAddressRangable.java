/*
 * Stand-in for the maker's unpublished helper library: only the members that Yee calls.
 */
package org.gardavan.base.biztypes.range;

import org.gardavan.base.biztypes.IpAddress;

public interface IpAddressRangable {
	boolean inRange(IpAddress ipAddress);
}
