/*
 * Checks how the maximum number of delegate objects is read from properties: 1000 when
 * yc.delegate.objects.max is absent, 0 accepted, and -1 refused with IllegalArgumentException.
 */
package org.gardavan.yee.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Test;

public class RpcPropsHelperTest {

	@Test
	public void delegateObjectsDefaultAndRefuseNegative() {
		Properties props = new Properties();
		assertEquals(1000, RpcPropsHelper.getMaxDelegateObjets(props));
		props.setProperty("yc.delegate.objects.max", "0");
		assertEquals(0, RpcPropsHelper.getMaxDelegateObjets(props));
		props.setProperty("yc.delegate.objects.max", "-1");
		try {
			RpcPropsHelper.getMaxDelegateObjets(props);
			fail("accepted -1");
		} catch (IllegalArgumentException expected) {
		}
	}
}
