/*
 * Checks the string rules of CallerMessageUtils and YeeMessageUtils: how a data type gains
 * brackets and the call and response markers and loses them again, which data types validation
 * refuses, and when a destination list is split on commas.
 */
package org.gardavan.yee.caller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.gardavan.yee.message.YeeMessageUtils;
import org.junit.Test;

/**
 * The rules of wire dataTypes and destinations.
 */
public class CallerMessageUtilsTest {

	@Test
	public void callsAndResponsesWrapAndUnwrap() {
		assertEquals("[foo]", CallerMessageUtils.wrap("foo"));
		assertEquals("c.[foo]", CallerMessageUtils.callWrap("foo"));
		// callWrap adds brackets only where they are missing, so an already bracketed type gives
		// the same result.
		assertEquals("c.[foo]", CallerMessageUtils.callWrap("[foo]"));
		assertEquals("c.[foo].r", CallerMessageUtils.responseWrap("c.[foo]"));
		// A response keeps the call prefix, so isCall is true for it as well; only the trailing .r
		// tells a response from a call.
		assertTrue(CallerMessageUtils.isCall("c.[foo].r"));
		assertTrue(CallerMessageUtils.isResponse("c.[foo].r"));
		assertFalse(CallerMessageUtils.isResponse("c.[foo]"));
		assertEquals("foo", CallerMessageUtils.unwrap("c.[foo].r"));
		assertEquals("foo", CallerMessageUtils.unwrap("c.[foo]"));
		assertEquals("foo", CallerMessageUtils.unwrap("[foo]"));
		// unwrap leaves a bare name unchanged, so it can be applied to any of the forms.
		assertEquals("foo", CallerMessageUtils.unwrap("foo"));
	}

	@Test
	public void reservedAndEmptyDataTypesAreRefused() {
		// Null or empty is refused, as is a type that begins with [ or ends with ]; brackets
		// inside a name, as in f[o]o, pass.
		for (String dataType : new String[] { null, "", "[foo", "foo]" }) {
			try {
				CallerMessageUtils.validateDataType(dataType);
				fail("accepted " + dataType);
			} catch (IllegalArgumentException | NullPointerException expected) {
			}
		}
		CallerMessageUtils.validateDataType("f[o]o");
	}

	@Test
	public void onlyMarkedDestinationsAreSplit() {
		assertArrayEquals(new String[] { "[a]", "[b]" }, YeeMessageUtils.getYeeDestionations("[a],[b]"));
		// A list is split only when its entries carry the expected marks, brackets for Yee
		// destinations and braces for tag destinations; otherwise the whole string is one
		// destination.
		assertArrayEquals(new String[] { "a,b" }, YeeMessageUtils.getYeeDestionations("a,b"));
		assertArrayEquals(new String[] { "{x}", "{y}" }, YeeMessageUtils.getTagDestionations("{x},{y}"));
		assertArrayEquals(new String[] { "[a],[b]" }, YeeMessageUtils.getTagDestionations("[a],[b]"));
		// The two-dot destination and an exact match count as superior to m; three dots do not.
		assertTrue(YeeMessageUtils.isSuperiorDestination("..", "m"));
		assertTrue(YeeMessageUtils.isSuperiorDestination("m", "m"));
		assertFalse(YeeMessageUtils.isSuperiorDestination("...", "m"));
	}
}
