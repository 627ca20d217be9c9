/*
 * Checks that checkConn reports whether a port on the test host answers, for the store kind picked
 * by its last argument, and that getClient refuses an unknown type code.
 */
package com.synevex.sdk.cloudfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.synevex.hosts.Hosts;
import com.synevex.sdk.TestHosts;

import org.junit.Test;

public class FsClientFactoryTest {

	@Test
	public void checkConnAnswersWhetherTheStoreIsUp() throws Exception {
		Hosts hosts = TestHosts.get();
		assertTrue(FsClientFactory.checkConn(Hosts.HOST, String.valueOf(hosts.tfsPort), 0));
		// Nothing is expected to listen on port "1", so the check returns false.
		assertFalse(FsClientFactory.checkConn(Hosts.HOST, "1", 0));
		assertTrue(FsClientFactory.checkConn(Hosts.HOST, String.valueOf(hosts.alluxioPort), 1));
		assertFalse(FsClientFactory.checkConn(Hosts.HOST, "1", 1));
	}

	@Test
	public void anUnknownTypeIsRefused() {
		RuntimeException e = assertThrows(RuntimeException.class, () -> FsClientFactory.getClient(99));
		assertEquals("fs client type invalid.", e.getMessage());
	}
}
