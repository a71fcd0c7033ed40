/*
 * Stand-in for the maker's unpublished helper library: only the members that Yee calls.
 */
package org.gardavan.base.biztypes.range;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.gardavan.base.biztypes.IpAddress;

/**
 * The addresses from one address to another, both included: "10.0.0.1-10.0.0.9", or a single
 * address such as "127.0.0.1".
 */
public class IpAddressRange implements IpAddressRangable {
	protected IpAddress from;

	protected IpAddress to;

	public IpAddressRange(IpAddress from, IpAddress to) {
		this.from = from;
		this.to = to;
	}

	public static IpAddressRange parse(String range) {
		String[] ends = range.trim().split("-");
		if (ends.length > 2) {
			throw new IllegalArgumentException(String.format(
					"Invalid ip range '%s'!", range));
		}
		IpAddress from = parseAddress(ends[0]);
		return new IpAddressRange(from, ends.length == 1 ? from
				: parseAddress(ends[1]));
	}

	protected static IpAddress parseAddress(String address) {
		try {
			return new IpAddress(InetAddress.getByName(address.trim()));
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public boolean inRange(IpAddress ipAddress) {
		if (ipAddress.length() != from.length()) {
			return false;
		}
		BigInteger address = ipAddress.toBigInteger();
		return address.compareTo(from.toBigInteger()) >= 0
				&& address.compareTo(to.toBigInteger()) <= 0;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IpAddressRange
				&& from.equals(((IpAddressRange) obj).from)
				&& to.equals(((IpAddressRange) obj).to);
	}

	@Override
	public int hashCode() {
		return 31 * from.hashCode() + to.hashCode();
	}
}
