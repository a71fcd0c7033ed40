/*
 * Builds ServiceGroup instances from stub ServiceInvokers and checks which service types a group
 * accepts depending on the type of the invoker it was created with. A master group takes slaves
 * but no second master or cluster and prefers its master; a group started by a slave refuses every
 * type; a cluster group keeps each id once. Removal is by service id, and the stubs' ids come from
 * a ServiceIdentifier target.
 */
package org.gardavan.yee.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.gardavan.yee.exception.RegistrationException;
import org.junit.Test;

public class ServiceGroupTest {

	static ServiceInvoker invoker(final ServiceType type, final String id) {
		// The group reads a service's id through the target, so each stub's target is an
		// identifier returning the given id.
		final ServiceIdentifier target = new ServiceIdentifier() {
			public String getId() {
				return id;
			}
		};
		return new ServiceInvoker() {
			public Class getServiceInterface() {
				return Runnable.class;
			}

			public Object getTarget() {
				return target;
			}

			public ServiceType getServiceType() {
				return type;
			}

			public Object invoke(String method, Class[] types, Object[] args) {
				return null;
			}
		};
	}

	static void assertRefused(ServiceGroup group, ServiceInvoker invoker) {
		try {
			group.registService(invoker);
			fail("accepted " + invoker.getServiceType());
		} catch (RegistrationException expected) {
		}
	}

	@Test
	public void masterGroupTakesSlavesAndPrefersItsMaster() throws Exception {
		ServiceInvoker master = invoker(ServiceType.MASTER, "m");
		ServiceInvoker slave = invoker(ServiceType.SLAVE, "s");
		ServiceGroup group = new ServiceGroup(master);
		group.registService(slave);
		// A second slave with id "s" is not added again, so the list stays master then slave.
		group.registService(invoker(ServiceType.SLAVE, "s"));
		assertEquals(Arrays.asList(master, slave), group.getServices());
		assertRefused(group, invoker(ServiceType.MASTER, "m2"));
		assertRefused(group, invoker(ServiceType.CLUSTER, "c"));
		assertSame(master, group.getService());
		assertTrue(group.unregistServiceByServiceId("m"));
		// With the master removed, getService falls back to the slave.
		assertSame(slave, group.getService());
		group.registService(invoker(ServiceType.SLAVE, "s"));
		// Re-registering duplicate "s" then removing by that id empties the group.
		assertTrue(group.unregistServiceByServiceId("s"));
		assertTrue(group.isEmpty());
	}

	@Test
	public void slaveStartedGroupRefusesEverything() {
		// A group created with a slave refuses MASTER, SLAVE and CLUSTER alike.
		ServiceGroup group = new ServiceGroup(invoker(ServiceType.SLAVE, "s"));
		for (ServiceType type : ServiceType.values()) {
			assertRefused(group, invoker(type, "x"));
		}
	}

	@Test
	public void clusterKeepsEachIdOnceAndUnregistersByIdEverywhere() throws Exception {
		ServiceGroup group = new ServiceGroup(invoker(ServiceType.CLUSTER, "a"));
		group.registService(invoker(ServiceType.CLUSTER, "b"));
		// Re-registering id "a" leaves the size at 2.
		group.registService(invoker(ServiceType.CLUSTER, "a"));
		assertEquals(2, group.getServices().size());
		assertTrue(group.hasServiceId("b"));
		assertTrue(group.unregistServiceByServiceId("b"));
		assertFalse(group.hasServiceId("b"));
		// A second removal of "b" returns false, as nothing with that id is left.
		assertFalse(group.unregistServiceByServiceId("b"));
		assertEquals("a", ((ServiceIdentifier) group.getService().getTarget()).getId());
	}
}
