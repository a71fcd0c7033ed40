/*
 * Stand-in for the maker's unpublished helper library: only the members that Yee calls.
 */
package org.gardavan.base.biztypes;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public class IpAddress {
	protected byte[] address;

	public IpAddress(InetAddress inetAddress) {
		this(inetAddress.getAddress());
	}

	public IpAddress(byte[] address) {
		this.address = address.clone();
	}

	/**
	 * An IPv4 address as an unsigned 32-bit number; 0 is 0.0.0.0.
	 */
	public IpAddress(long address) {
		this(new byte[] { (byte) (address >> 24), (byte) (address >> 16),
				(byte) (address >> 8), (byte) address });
	}

	/**
	 * The address as an unsigned number, so that ranges can compare addresses of one length.
	 */
	public BigInteger toBigInteger() {
		return new BigInteger(1, address);
	}

	public int length() {
		return address.length;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IpAddress
				&& Arrays.equals(address, ((IpAddress) obj).address);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(address);
	}

	@Override
	public String toString() {
		try {
			return InetAddress.getByAddress(address).getHostAddress();
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
