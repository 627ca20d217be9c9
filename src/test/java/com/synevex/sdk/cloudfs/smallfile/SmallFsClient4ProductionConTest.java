/*
 * Exercises the small-file client flavour in which a record's id is its path. It covers directory
 * and file creation, duplicate refusals, lookups, listing, copies, renames, deletes and reset. It
 * reuses SmallFsClient4ProductionTest's config and statusOverSsh, and calls TestHosts.refresh()
 * between writes and the reads that must see them.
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
import com.synevex.sdk.cloudfs.exception.DirExistException;
import com.synevex.sdk.cloudfs.exception.FileExistException;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class SmallFsClient4ProductionConTest {

	@Test
	public void roundTripWithPathsAsIds() throws Exception {
		ICloudFsClient client = FsClientFactory.getClient(FsClientFactory.TYPE_SMALL4PRODUCTIONCON);
		client.setConfig(config("small6"));

		String docs = client.mkDir("/s6docs");
		String sub = client.mkDir("/s6docs/sub");
		String deep = client.mkDir(sub, "deep");
		client.mkDirs("/s6docs/sub/deep/er");
		// Duplicate directories are refused with DirExistException, and a duplicate file name
		// below is refused with FileExistException.
		assertThrows(DirExistException.class, () -> client.mkDir("/s6docs"));

		String[] ids = saveTree(client, "/s6docs", "/s6new/d.txt");
		String a = ids[0], b = ids[1], c = ids[2], d = ids[3];
		assertThrows(RuntimeException.class, () -> client.saveFile(new ByteArrayInputStream(bytes("x")), "x.txt", "/s6none"));
		assertThrows(FileExistException.class, () -> client.saveFile(new ByteArrayInputStream(bytes("x")), "a.txt", "/s6docs"));
		TestHosts.refresh();

		assertTrue(client.exist("/s6docs/a.txt"));
		assertFalse(client.exist("/s6docs/none.txt"));
		// getFileId returns null in this flavour, while getFile still yields the id.
		assertNull(client.getFileId("/s6docs/a.txt"));
		assertEquals(a, client.getFile("/s6docs", "a.txt").getId());
		assertEquals(6, client.getFileById(b).getLength());
		assertEquals("/s6docs/sub/deep", client.getFileById(deep).getPath());

		fetchTree(client, "/s6docs", ids);

		assertEquals(Collections.singletonList("/s6docs/a.txt"), paths(client.listFiles("a.t")));
		// Without paging, listFiles here also returns the subdirectory deep; the paged call below
		// returns only b.txt.
		assertEquals(Arrays.asList("/s6docs/sub/b.txt", "/s6docs/sub/deep"), paths(client.listFiles("/s6docs/sub", null)));
		assertEquals(Collections.singletonList("/s6docs/sub/b.txt"), paths(client.listFiles("/s6docs/sub", null, 0, 5)));
		assertEquals(Collections.singletonList("/s6docs/sub/b.txt"), paths(client.listFiles("txt", 1, 1)));
		assertEquals(1, client.countFiles("/s6docs/sub", null));
		assertEquals(2, client.count("/s6docs/sub", null));
		// A directory that does not exist counts 0 rather than throwing.
		assertEquals(0, client.count("/s6none", null));
		assertEquals(Collections.singletonList("/s6docs/sub"), paths(client.listDir("/s6docs")));
		assertEquals(Collections.singletonList("/s6docs/sub/deep"), paths(client.listDirById(sub)));
		assertEquals(Arrays.asList("/s6docs/a.txt", "/s6docs/sub"), paths(client.listFileAndDir("/s6docs")));
		assertEquals(Arrays.asList("/s6docs/sub/b.txt", "/s6docs/sub/deep"), paths(client.listFileAndDirById(sub)));
		assertEquals(Arrays.asList("/s6docs", "/s6docs/sub", "/s6docs/sub/deep", "/s6docs/sub/deep/er", "/s6new"),
				paths(client.listAllDir()));
		assertEquals(4, client.listAllFiles().size());

		assertTrue(client.cpFile("/s6docs/a.txt", "/s6new/a2.txt"));
		assertTrue(client.rename("/s6docs/a.txt", "a1.txt"));
		assertTrue(client.renameById(d, "d1.txt"));
		assertTrue(client.renameDir("/s6docs/sub", "sub2"));
		TestHosts.refresh();
		assertArrayEquals(bytes("alpha"), client.fetchFileContent("/s6new/a2.txt"));
		assertArrayEquals(bytes("alpha"), client.fetchFileContent("/s6docs/a1.txt"));
		assertTrue(client.exist("/s6new/d1.txt"));
		assertArrayEquals(bytes("charlie"), client.fetchFileContent("/s6docs/sub2/deep/c.txt"));
		assertEquals(Arrays.asList("/s6docs/sub2/deep/c.txt", "/s6docs/sub2/deep/er"), paths(client.listFiles("/s6docs/sub2/deep", null)));
		// a record's id is its path
		assertNull(client.getFileById(b));
		// renameDirById takes the directory's current path as its id.
		assertTrue(client.renameDirById("/s6docs/sub2", "sub3"));
		TestHosts.refresh();
		assertEquals("/s6docs/sub3/b.txt", client.getFileById("/s6docs/sub3/b.txt").getPath());

		assertTrue(client.deleteFile("/s6docs/a1.txt"));
		// the copy keeps its own content
		assertArrayEquals(bytes("alpha"), client.fetchFileContent("/s6new/a2.txt"));
		assertTrue(client.deleteFileById("/s6docs/sub3/b.txt"));
		client.rmDir("/s6docs/sub3/deep");
		TestHosts.refresh();
		assertFalse(client.exist("/s6docs/a1.txt"));
		assertNull(client.getFileById("/s6docs/sub3/b.txt"));
		assertFalse(client.exist("/s6docs/sub3/deep/c.txt"));
		// a copy over a removed file takes its place
		client.mkDir("/s6docs/sub3/deep");
		// The copy reuses the path that c.txt had before its directory was removed.
		assertTrue(client.cpFile("/s6new/a2.txt", "/s6docs/sub3/deep/c.txt"));
		assertArrayEquals(bytes("alpha"), client.fetchFileContent("/s6docs/sub3/deep/c.txt"));
		client.rmDirById(docs);
		TestHosts.refresh();
		assertFalse(client.exist("/s6docs"));

		// a rename moves only the renamed directory's part of the paths beneath it
		client.mkDirs("/s6r/a/a");
		// f.txt sits in /s6r/a/a, where the renamed name a occurs twice; only the last segment
		// changes, giving /s6r/a/b/f.txt.
		client.saveFile(new ByteArrayInputStream(bytes("f")), "f.txt", "/s6r/a/a");
		TestHosts.refresh();
		assertTrue(client.renameDir("/s6r/a/a", "b"));
		TestHosts.refresh();
		assertArrayEquals(bytes("f"), client.fetchFileContent("/s6r/a/b/f.txt"));
		// a dot in a renamed or removed directory's name matches only itself
		client.mkDir("/s6.d");
		client.mkDir("/s6xd");
		// The name s6xd would match "s6.d" if the dot matched any character; its file survives the
		// rename and removal of /s6.d.
		client.saveFile(new ByteArrayInputStream(bytes("x")), "x.txt", "/s6xd");
		TestHosts.refresh();
		assertTrue(client.renameDir("/s6.d", "s6.e"));
		client.mkDir("/s6.d");
		TestHosts.refresh();
		client.rmDir("/s6.d");
		TestHosts.refresh();
		assertTrue(client.exist("/s6.e"));
		assertFalse(client.exist("/s6.d"));
		assertTrue(client.exist("/s6xd/x.txt"));

		FSStatus status = statusOverSsh(client);
		assertTrue(status.getCapacity() > status.getUsed() && status.getUsed() > 0);
		client.reset(config("small6"));
		// Resetting with the same config keeps the files, and d1.txt keeps its content "bravo!".
		assertTrue(client.exist("/s6new/d1.txt"));
		assertArrayEquals(bytes("bravo!"), client.fetchFileContent("/s6new/d1.txt"));
		client.close();
	}
}
