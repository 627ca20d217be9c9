/*
 * Runs documents through a live search cluster found by TestHosts: it saves, reads back, searches,
 * counts, updates and deletes under one index and type, then closes the client. Each assertion
 * relies on the state left by the calls before it, and a second test expects connection to refuse
 * an address that has no port.
 */
package com.synevex.sdk.cloudindexdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.synevex.hosts.Hosts;
import com.synevex.sdk.TestHosts;
import com.synevex.sdk.cloudfs.smallfile.IndexClientUtil;
import com.synevex.sdk.cloudindexdb.exception.InitException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.QueryBuilders;
import org.junit.Test;

public class IndexClientUtilTest {

	private static final String INDEX = "index_job";

	private static final String TYPE = "doc";

	private static Map<String, Object> doc(String name, int size) {
		Map<String, Object> doc = new HashMap<String, Object>();
		doc.put("name", name);
		doc.put("size", size);
		return doc;
	}

	@Test
	public void documentsRoundTripThroughTheIndexClient() throws Exception {
		Hosts hosts = TestHosts.get();
		IndexClientUtil util = new IndexClientUtil();
		util.connection(hosts.esAddress(), hosts.esCluster);
		ICloudIndexClient client = util.getClient();

		// Without an explicit id, the generated id comes back as the return value, and the later
		// get and delete use it.
		String a = client.saveDoc(INDEX, TYPE, doc("alpha", 1), true);
		client.saveDoc(INDEX, TYPE, "b", doc("beta", 2), true);

		Map<String, Object> got = client.getDocByID(INDEX, TYPE, a);
		assertEquals("alpha", got.get("name"));
		assertEquals(1, got.get("size"));

		List<Map<String, Object>> found = client.searchByQuery(INDEX, TYPE, QueryBuilders.termQuery("size", 2));
		assertEquals(1, found.size());
		assertEquals("beta", found.get(0).get("name"));
		assertEquals("b", found.get(0).get("_index_id"));
		// Two matches holds only if index_job held no documents before the test, so a leftover
		// from an earlier run breaks this count and the count of 1 below.
		assertEquals(2, client.countByQuery(INDEX, TYPE, QueryBuilders.matchAllQuery()));

		Map<String, Object> change = new HashMap<String, Object>();
		change.put("size", 20);
		// Only size is sent, and the name check below shows the update merges into the stored
		// document rather than replacing it.
		assertTrue(client.updateDoc(INDEX, TYPE, "b", change, true));
		assertEquals(20, client.getDocByID(INDEX, TYPE, "b").get("size"));
		assertEquals("beta", client.getDocByID(INDEX, TYPE, "b").get("name"));

		assertTrue(client.deleteDoc(INDEX, TYPE, a, true));
		// A deleted id reads back as null rather than throwing.
		assertNull(client.getDocByID(INDEX, TYPE, a));
		assertEquals(1, client.countByQuery(INDEX, TYPE, QueryBuilders.matchAllQuery()));
		client.close();
	}

	@Test(expected = InitException.class)
	public void anAddressWithoutAPortIsRefused() throws Exception {
		new IndexClientUtil().connection(Hosts.HOST, "synevex");
	}
}
