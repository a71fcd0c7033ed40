/*
 * Stand-in for the maker's unpublished helper library: only the members that Yee calls.
 */
package org.gardavan.base.biztypes.range;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gardavan.base.biztypes.IpAddress;

/**
 * An empty list accepts every address; otherwise an address must fall in one of the ranges.
 */
public class IpRangeList {
	protected List<IpAddressRangable> ranges = new CopyOnWriteArrayList<IpAddressRangable>();

	public IpRangeList() {
	}

	/**
	 * Ranges separated by ';', each an address or "from-to".
	 */
	public IpRangeList(String ranges) {
		for (String range : ranges.split(";")) {
			if (!range.trim().isEmpty()) {
				addIpAddressRange(IpAddressRange.parse(range));
			}
		}
	}

	public void addIpAddressRange(IpAddressRangable range) {
		ranges.add(range);
	}

	public boolean removeIpAddressRange(IpAddressRangable range) {
		return ranges.remove(range);
	}

	public boolean inRange(IpAddress ipAddress) {
		if (ranges.isEmpty()) {
			return true;
		}
		for (IpAddressRangable range : ranges) {
			if (range.inRange(ipAddress)) {
				return true;
			}
		}
		return false;
	}
}
