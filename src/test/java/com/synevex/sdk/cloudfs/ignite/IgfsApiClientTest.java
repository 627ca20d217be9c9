package com.synevex.sdk.cloudfs.ignite;

import com.synevex.sdk.TestHosts;

import org.junit.Test;

/** Runs on Java 11 (pom.xml): the client starts Ignite's Hadoop class loader for its secondary file system. */
public class IgfsApiClientTest {

	@Test
	public void roundTripWithAnApiConfig() throws Exception {
		IgfsApiConfig config = new IgfsApiConfig();
		config.setZkConnectionString(TestHosts.get().zkAddress());
		config.setIgfsName(TestHosts.get().igfsApiName);
		config.setHdfsUri("alluxio://" + TestHosts.get().alluxioAddress() + "/");
		// Runs under /api so its paths never meet the Spring-file test's /spring tree.
		IgfsClientTest.roundTrip(config, "/api");
	}
}
