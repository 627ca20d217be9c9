package com.synevex.sdk;

import com.synevex.hosts.Hosts;
import com.synevex.sdk.cloudfs.smallfile.IndexClientUtil;
import com.synevex.sdk.cloudindexdb.CloudIndexClient;

import java.nio.file.Files;

/**
 * Starts the hosts once per test run, with new stand-in stores; they stop when the run's JVM exits.
 */
public final class TestHosts {

	private static Hosts hosts;

	private static IndexClientUtil index;

	private TestHosts() {
	}

	public static synchronized Hosts get() throws Exception {
		if (hosts == null) {
			System.setProperty("synevex.stubs.dir", Files.createTempDirectory("synevex-stubs").toString());
			hosts = new Hosts().start();
		}
		return hosts;
	}

	/** Makes all that was indexed searchable, as Elasticsearch does within a second by itself. */
	public static synchronized void refresh() throws Exception {
		if (index == null) {
			index = new IndexClientUtil();
			index.connection(get().esAddress(), get().esCluster);
		}
		((CloudIndexClient) index.getClient()).getClient().admin().indices().prepareRefresh().get();
	}
}
