/*
 * Drives the small-file client of type TYPE_SMALL4PRODUCTION, which keeps paths only in the
 * "small2" index and refuses to create directories, through a full round trip. The test saves a
 * small tree and looks files up by path and id. It then lists, counts, renames and deletes them,
 * reads the store status over SSH and reconnects with reset. Each batch of writes is followed by
 * TestHosts.refresh() before the reads that check it.
 */
package com.synevex.sdk.cloudfs.smallfile;

import static com.synevex.sdk.TestHosts.bytes;
import static com.synevex.sdk.TestHosts.fetchTree;
import static com.synevex.sdk.TestHosts.paths;
import static com.synevex.sdk.TestHosts.saveTree;
import static com.synevex.sdk.cloudfs.smallfile.SmallFsClient4ProductionTest.config;
import static com.synevex.sdk.cloudfs.smallfile.SmallFsClient4ProductionTest.statusOverSsh;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.synevex.sdk.TestHosts;
import com.synevex.sdk.cloudfs.FSStatus;
import com.synevex.sdk.cloudfs.FsClientFactory;
import com.synevex.sdk.cloudfs.ICloudFsClient;
import com.synevex.sdk.cloudfs.exception.UndoExcpetion;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class SmallFsClient4ProductionNoDirTest {

	@Test
	public void roundTripWithPathsOnlyInTheIndex() throws Exception {
		ICloudFsClient client = FsClientFactory.getClient(FsClientFactory.TYPE_SMALL4PRODUCTION);
		client.setConfig(config("small2"));
		// This client type cannot make directories: mkDir fails with UndoExcpetion, yet files can
		// still be saved under /s2 and its sub-paths below.
		assertThrows(UndoExcpetion.class, () -> client.mkDir("/s2"));

		// The four ids come back in the order a, b, c, d, for /s2/a.txt, /s2/sub/b.txt,
		// /s2/sub/deep/c.txt and the extra /s2/d.txt.
		String[] ids = saveTree(client, "/s2", "/s2/d.txt");
		String a = ids[0], b = ids[1], c = ids[2], d = ids[3];
		TestHosts.refresh();

		assertTrue(client.exist("/s2/a.txt"));
		assertFalse(client.exist("/s2/none.txt"));
		// getFileId by path gives null even for a file that exists, so the test looks the id up
		// through getFile(dir, name) instead.
		assertNull(client.getFileId("/s2/a.txt"));
		assertEquals(a, client.getFile("/s2", "a.txt").getId());
		assertEquals(6, client.getFileById(b).getLength());

		fetchTree(client, "/s2", ids);

		assertEquals(Arrays.asList("/s2/a.txt", "/s2/d.txt", "/s2/sub/b.txt", "/s2/sub/deep/c.txt"),
				paths(client.listFiles("txt")));
		// With a directory and no name filter, only direct children are listed: a.txt and d.txt,
		// not the files under sub.
		assertEquals(Arrays.asList("/s2/a.txt", "/s2/d.txt"), paths(client.listFiles("/s2", null)));
		// The third argument skips entries: of the two txt files directly under /s2, skipping one
		// leaves only d.txt.
		assertEquals(Collections.singletonList("/s2/d.txt"), paths(client.listFiles("/s2", "txt", 1, 5)));
		// Across all four txt paths sorted (a, d, sub/b, sub/deep/c), skipping 2 and taking 1
		// gives sub/b.txt.
		assertEquals(Collections.singletonList("/s2/sub/b.txt"), paths(client.listFiles("txt", 2, 1)));
		assertEquals(1, client.countFiles("/s2/sub", "b"));
		// Three: a.txt, d.txt and the sub directory implied by the saved paths.
		assertEquals(3, client.count("/s2", null));
		// sub was never made with mkDir; it is listed only because saved file paths run through
		// it.
		assertEquals(Collections.singletonList("/s2/sub"), paths(client.listDir("/s2")));
		assertEquals(Arrays.asList("/s2/a.txt", "/s2/d.txt", "/s2/sub"), paths(client.listFileAndDir("/s2")));
		assertEquals(4, client.listAllFiles().size());

		assertTrue(client.rename("/s2/a.txt", "a1.txt"));
		assertTrue(client.renameById(d, "d1.txt"));
		TestHosts.refresh();
		assertArrayEquals(bytes("alpha"), client.fetchFileContent("/s2/a1.txt"));
		assertTrue(client.exist("/s2/d1.txt"));
		assertTrue(client.deleteFile("/s2/a1.txt"));
		assertTrue(client.deleteFileById(b));
		// The trailing slash is accepted, and the removal reaches c.txt two levels down, as the
		// checks after the refresh show.
		client.rmDir("/s2/sub/");
		TestHosts.refresh();
		assertFalse(client.exist("/s2/a1.txt"));
		assertNull(client.getFileById(b));
		assertNull(client.getFileById(c));
		assertFalse(client.exist("/s2/sub/deep/c.txt"));
		assertNull(client.getInputStream("/s2/sub/deep/c.txt"));
		assertEquals(Collections.singletonList("/s2/d1.txt"), paths(client.listFiles("txt")));

		FSStatus status = statusOverSsh(client);
		assertTrue(status.getCapacity() > status.getUsed() && status.getUsed() > 0);
		// reset with the same index keeps d1.txt, the renamed d.txt, readable with its original
		// content.
		client.reset(config("small2"));
		assertTrue(client.exist("/s2/d1.txt"));
		assertArrayEquals(bytes("bravo!"), client.fetchFileContent("/s2/d1.txt"));
		client.close();
	}
}
