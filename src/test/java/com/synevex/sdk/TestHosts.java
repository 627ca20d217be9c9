package com.synevex.sdk;

import com.synevex.hosts.Hosts;

/**
 * Starts the hosts once per test run; they stop when the run's JVM exits.
 */
public final class TestHosts {

	private static Hosts hosts;

	private TestHosts() {
	}

	public static synchronized Hosts get() throws Exception {
		if (hosts == null) {
			hosts = new Hosts().start();
		}
		return hosts;
	}
}
