/*
 * Exercises the big-file client that keeps its entries in an index beside the store at the test
 * host's Alluxio address. It covers directory creation, saving, lookups by path and id, listing,
 * copying, renames, deletes, a second client without the index, and reset. config here is also the
 * base for the configs of the index-only and database-backed big-file tests.
 */
package com.synevex.sdk.cloudfs.bigfile;

import static com.synevex.sdk.TestHosts.bytes;
import static com.synevex.sdk.TestHosts.fetchTree;
import static com.synevex.sdk.TestHosts.paths;
import static com.synevex.sdk.TestHosts.saveTree;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.synevex.hosts.Hosts;
import com.synevex.sdk.TestHosts;
import com.synevex.sdk.cloudfs.CloudFile;
import com.synevex.sdk.cloudfs.FSStatus;
import com.synevex.sdk.cloudfs.FsClientFactory;
import com.synevex.sdk.cloudfs.ICloudFsClient;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class BigFsClient4ProductionTest {

	public static BigFileConfig config(String index) throws Exception {
		Hosts hosts = TestHosts.get();
		// Builds a config for the given index name through TestHosts.index and points it at the
		// store's address.
		BigFileConfig config = TestHosts.index(new BigFileConfig(), index);
		config.setHost(hosts.alluxioAddress());
		return config;
	}

	@Test
	public void roundTripThroughTheAlluxioStoreAndTheIndex() throws Exception {
		ICloudFsClient client = FsClientFactory.getClient(FsClientFactory.TYPE_BIG4PRODUCTION);
		client.setConfig(config("big3"));

		String docs = client.mkDir("/b3docs");
		assertNotNull(docs);
		String sub = client.mkDir("/b3docs/sub");
		assertNotNull(client.mkDirs("/b3docs/sub/deep/er"));
		// mkDir on an existing directory returns its existing id rather than failing.
		assertEquals(docs, client.mkDir("/b3docs"));

		// d.txt goes under /b3new, which no mkDir call made; listAllDir below shows that the
		// directory was created.
		String[] ids = saveTree(client, "/b3docs", "/b3new/d.txt");
		String a = ids[0], b = ids[1], c = ids[2], d = ids[3];
		// Saving into a directory that does not exist throws.
		assertThrows(Exception.class, () -> client.saveFile(new ByteArrayInputStream(bytes("x")), "x.txt", "/b3none"));
		TestHosts.refresh();

		assertTrue(client.exist("/b3docs/a.txt"));
		assertFalse(client.exist("/b3docs/none.txt"));
		assertEquals(a, client.getFileId("/b3docs/a.txt"));
		assertEquals("a.txt", client.getFile("/b3docs", "a.txt").getName());
		CloudFile fb = client.getFileById(b);
		assertEquals("/b3docs/sub/b.txt", fb.getPath());
		assertEquals(6, fb.getLength());

		fetchTree(client, "/b3docs", ids);

		assertEquals(Collections.singletonList("/b3docs/a.txt"), paths(client.listFiles("a.txt")));
		assertEquals(Collections.singletonList("/b3docs/sub/b.txt"), paths(client.listFiles("/b3docs/sub", null)));
		assertEquals(Collections.singletonList("/b3docs/sub/b.txt"), paths(client.listFiles("/b3docs/sub", "b", 0, 10)));
		assertEquals(1, client.listFiles("txt", 1, 1).size());
		assertEquals(1, client.countFiles("/b3docs/sub", null));
		// count covers the direct file b.txt and the directory deep, giving 2, while countFiles
		// counts only b.txt.
		assertEquals(2, client.count("/b3docs/sub", null));
		assertEquals(Arrays.asList("/b3docs/sub"), paths(client.listDir("/b3docs")));
		assertEquals(Arrays.asList("/b3docs/sub"), paths(client.listDirById(docs)));
		assertEquals(Arrays.asList("/b3docs/a.txt", "/b3docs/sub"), paths(client.listFileAndDir("/b3docs")));
		assertEquals(Arrays.asList("/b3docs/sub/b.txt", "/b3docs/sub/deep"), paths(client.listFileAndDirById(sub)));
		assertTrue(paths(client.listAllDir()).containsAll(Arrays.asList("/b3docs", "/b3docs/sub", "/b3new")));
		assertTrue(paths(client.listAllFiles()).containsAll(Arrays.asList("/b3docs/a.txt", "/b3new/d.txt")));

		assertTrue(client.cpFile("/b3docs/a.txt", "/b3new/a2.txt"));
		assertArrayEquals(bytes("alpha"), client.fetchFileContent("/b3new/a2.txt"));
		assertTrue(client.rename("/b3docs/a.txt", "a1.txt"));
		assertArrayEquals(bytes("alpha"), client.fetchFileContent("/b3docs/a1.txt"));
		assertFalse(client.exist("/b3docs/a.txt"));
		assertTrue(client.renameById(d, "d1.txt"));
		assertTrue(client.exist("/b3new/d1.txt"));
		// The directory rename moves the files below it and keeps their ids, as getFileById(b)
		// then shows.
		assertTrue(client.renameDir("/b3docs/sub", "sub2"));
		assertArrayEquals(bytes("charlie"), client.fetchFileContent("/b3docs/sub2/deep/c.txt"));
		assertEquals("/b3docs/sub2/b.txt", client.getFileById(b).getPath());
		// sub's id still addresses the renamed directory sub2.
		assertTrue(client.renameDirById(sub, "sub3"));
		assertTrue(client.exist("/b3docs/sub3/b.txt"));

		assertTrue(client.deleteFile("/b3docs/a1.txt"));
		assertFalse(client.exist("/b3docs/a1.txt"));
		assertTrue(client.deleteFileById(b));
		assertNull(client.getFileById(b));
		client.rmDir("/b3docs/sub3");
		assertFalse(client.exist("/b3docs/sub3/deep/c.txt"));
		// a1.txt was deleted and sub3 removed with its contents, which leaves nothing directly in
		// /b3docs.
		assertEquals(0, client.count("/b3docs", null));
		// a rename leaves the siblings whose names the directory's name begins
		client.mkDir("/b3docs/s");
		client.mkDir("/b3docs/sx");
		// Renaming s to t leaves sx alone, although sx begins with s.
		assertTrue(client.renameDir("/b3docs/s", "t"));
		assertEquals(Arrays.asList("/b3docs/sx", "/b3docs/t"), paths(client.listDir("/b3docs")));
		client.rmDirById(docs);
		assertFalse(client.exist("/b3docs"));

		// a client without the index lists from the store; the index-keeping client refuses its
		// directories, and keeps them
		client.saveFileWithDir(new ByteArrayInputStream(bytes("p")), "/b3new/p3.txt");
		BigFileConfig plainConfig = config("big3");
		plainConfig.setUseEs(false);
		ICloudFsClient plain = FsClientFactory.getClient(FsClientFactory.TYPE_BIG4PRODUCTION);
		plain.setConfig(plainConfig);
		// The plain client finds p3.txt, which the index-keeping client saved, by looking in the
		// store.
		assertEquals(Collections.singletonList("/b3new/p3.txt"), paths(plain.listFiles("p3.txt", 0, 10)));
		plain.mkDir("/b3plain");
		plain.mkDir("/b3plain/sub");
		plain.mkDir("/b3plain/sub/deep");
		plain.reset(plainConfig);
		plain.close();
		// After the plain client has closed, the index-keeping client refuses to make /b3plain/sub
		// again but still reports its deep subdirectory as existing.
		assertThrows(RuntimeException.class, () -> client.mkDir("/b3plain/sub"));
		assertTrue(client.exist("/b3plain/sub/deep"));

		FSStatus status = client.getStatus();
		// Both capacity and used space are positive once files have been written.
		assertTrue(status.getCapacity() > 0 && status.getUsed() > 0);
		client.reset(config("big3"));
		assertTrue(client.exist("/b3new/d1.txt"));
		client.close();
	}
}
