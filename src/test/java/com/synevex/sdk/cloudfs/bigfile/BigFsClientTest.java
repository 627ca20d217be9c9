/*
 * Exercises the big-file client reached through a proxy, whose writes leave both database rows and
 * index entries. Directories and files are created, saved, listed, copied, renamed and deleted.
 * After each change, the rows under a path prefix, read with TestHosts.rows, are compared with an
 * expected sorted list. Errors are read through SmallFsClientTest.thrown, since the proxy wraps
 * what the client throws.
 */
package com.synevex.sdk.cloudfs.bigfile;

import static com.synevex.sdk.TestHosts.bytes;
import static com.synevex.sdk.TestHosts.fetchTree;
import static com.synevex.sdk.TestHosts.paths;
import static com.synevex.sdk.TestHosts.saveTree;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.synevex.sdk.TestHosts;
import com.synevex.sdk.cloudfs.FsClientFactory;
import com.synevex.sdk.cloudfs.ICloudFsClient;
import com.synevex.sdk.cloudfs.exception.DirNotExistException;
import com.synevex.sdk.cloudfs.smallfile.SmallFsClientTest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class BigFsClientTest {

	static BigFileConfig config(String index) throws Exception {
		BigFileConfig config = BigFsClient4ProductionTest.config(index);
		// Adds the test database settings to the store-and-index config of the production client.
		TestHosts.database(config);
		return config;
	}

	@Test
	public void roundTripThroughTheProxyWithRowsAndIndexEntries() throws Exception {
		ICloudFsClient client = FsClientFactory.getClient(FsClientFactory.TYPE_BIG);
		client.setConfig(config("big1"));

		String docs = client.mkDir("/b1docs");
		String sub = client.mkDir("/b1docs/sub");
		// mkDir with a parent id and a name returns the new directory's id, which getFileById
		// resolves to /b1docs/sub/deep below.
		String deep = client.mkDir(sub, "deep");
		client.mkDirs("/b1docs/sub/deep/er/est");
		// the proxy hands on what the client throws wrapped in an InvocationTargetException
		assertEquals("the dir /b1docs has exist!", SmallFsClientTest.thrown(() -> client.mkDir("/b1docs")).getMessage());

		String[] ids = saveTree(client, "/b1docs", "/b1new/d.txt");
		String a = ids[0], b = ids[1], c = ids[2], d = ids[3];
		assertTrue(SmallFsClientTest.thrown(() -> client.saveFile(new ByteArrayInputStream(bytes("x")), "x.txt", "/b1none")) instanceof DirNotExistException);
		// a stream that fails partway leaves no file
		InputStream failing = new SequenceInputStream(new ByteArrayInputStream(bytes("part")), new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("read failed");
			}
		});
		SmallFsClientTest.thrown(() -> client.saveFile(failing, "f.txt", "/b1new"));
		TestHosts.refresh();
		// No row exists for /b1new/f.txt after the failed save; the rows list every directory and
		// file whose path starts with /b1.
		assertEquals(Arrays.asList("/b1docs", "/b1docs/a.txt", "/b1docs/sub", "/b1docs/sub/b.txt", "/b1docs/sub/deep",
				"/b1docs/sub/deep/c.txt", "/b1docs/sub/deep/er", "/b1docs/sub/deep/er/est", "/b1new", "/b1new/d.txt"),
				TestHosts.rows("/b1"));

		assertTrue(client.exist("/b1docs/a.txt"));
		assertFalse(client.exist("/b1docs/none.txt"));
		assertEquals(a, client.getFile("/b1docs", "a.txt").getId());
		assertEquals(6, client.getFileById(b).getLength());
		assertEquals("/b1docs/sub/deep", client.getFileById(deep).getPath());

		fetchTree(client, "/b1docs", ids);

		assertEquals(Collections.singletonList("/b1docs/a.txt"), paths(client.listFiles("a.txt")));
		assertEquals(Collections.singletonList("/b1docs/sub/b.txt"), paths(client.listFiles("/b1docs/sub", null)));
		assertEquals(Collections.singletonList("/b1docs/sub/b.txt"), paths(client.listFiles("/b1docs/sub", "b.txt", 0, 5)));
		assertEquals(Collections.singletonList("/b1docs/sub/b.txt"), paths(client.listFiles("b.txt", 0, 1)));
		assertEquals(1, client.countFiles("/b1docs/sub", null));
		assertEquals(2, client.count("/b1docs/sub", null));
		assertEquals(Collections.singletonList("/b1docs/sub"), paths(client.listDir("/b1docs")));
		assertEquals(Collections.singletonList("/b1docs/sub/deep"), paths(client.listDirById(sub)));
		assertEquals(Arrays.asList("/b1docs/a.txt", "/b1docs/sub"), paths(client.listFileAndDir("/b1docs")));
		assertEquals(Arrays.asList("/b1docs/sub/b.txt", "/b1docs/sub/deep"), paths(client.listFileAndDirById(sub)));
		assertTrue(paths(client.listAllDir()).containsAll(Arrays.asList("/b1docs", "/b1docs/sub/deep/er", "/b1new")));
		assertEquals(4, client.listAllFiles().size());

		assertTrue(client.cpFile("/b1docs/a.txt", "/b1new/a2.txt"));
		// The copy is read back only after a refresh.
		TestHosts.refresh();
		assertArrayEquals(bytes("alpha"), client.fetchFileContent("/b1new/a2.txt"));
		assertTrue(client.deleteFile("/b1new/a2.txt"));
		assertTrue(client.deleteFileById(b));
		assertNull(client.getFileById(b));

		assertTrue(client.rename("/b1docs/a.txt", "a1.txt"));
		assertTrue(client.renameById(d, "d1.txt"));
		// Both renames act on one directory: sub becomes sub2 by path, then sub3 by its unchanged
		// id.
		assertTrue(client.renameDir("/b1docs/sub", "sub2"));
		assertTrue(client.renameDirById(sub, "sub3"));
		TestHosts.refresh();
		assertEquals(Arrays.asList("/b1docs", "/b1docs/a1.txt", "/b1docs/sub3", "/b1docs/sub3/deep",
				"/b1docs/sub3/deep/c.txt", "/b1docs/sub3/deep/er", "/b1docs/sub3/deep/er/est", "/b1new", "/b1new/d1.txt"),
				TestHosts.rows("/b1"));
		assertEquals("/b1docs/sub3/deep/c.txt", client.getFileById(c).getPath());
		assertTrue(client.exist("/b1new/d1.txt"));
		// rows and index entries name the stored objects where the renames moved them
		assertEquals(Collections.singletonList("/b1docs/a1.txt"), TestHosts.rows("tfsname", "/b1docs/a1.txt"));
		assertEquals(Collections.singletonList("/b1docs/sub3/deep/c.txt"), TestHosts.rows("tfsname", "/b1docs/sub3/deep/c.txt"));
		assertArrayEquals(bytes("alpha"), client.fetchFileContent("/b1docs/a1.txt"));
		assertArrayEquals(bytes("charlie"), client.fetchFileContent("/b1docs/sub3/deep/c.txt"));
		try (InputStream in = client.getInputStream("/b1new/d1.txt")) {
			// The first byte read is 'b', the start of the extra file's content.
			assertEquals('b', in.read());
		}
		assertTrue(client.deleteFile("/b1docs/a1.txt"));
		TestHosts.refresh();
		assertFalse(client.exist("/b1docs/a1.txt"));

		client.rmDir("/b1docs/sub3/deep");
		TestHosts.refresh();
		assertFalse(client.exist("/b1docs/sub3/deep/c.txt"));
		// Removing /b1docs by id takes every row below it, which leaves only /b1new and its file.
		client.rmDirById(docs);
		TestHosts.refresh();
		assertFalse(client.exist("/b1docs"));
		assertEquals(Arrays.asList("/b1new", "/b1new/d1.txt"), TestHosts.rows("/b1"));

		// a rename moves only the leading directory of the paths beneath it
		client.mkDirs("/rep1/a/rep1");
		client.saveFile(new ByteArrayInputStream(bytes("x")), "x.txt", "/rep1/a/rep1");
		TestHosts.refresh();
		// The inner segment that is also named rep1 stays: /rep1/a/rep1/x.txt becomes
		// /rep2/a/rep1/x.txt.
		assertTrue(client.renameDir("/rep1", "rep2"));
		TestHosts.refresh();
		assertEquals(Arrays.asList("/rep2", "/rep2/a", "/rep2/a/rep1", "/rep2/a/rep1/x.txt"), TestHosts.rows("/rep"));
		assertEquals(Collections.singletonList("/rep2/a/rep1/x.txt"), paths(client.listFiles("/rep2/a/rep1", null)));
		assertArrayEquals(bytes("x"), client.fetchFileContent("/rep2/a/rep1/x.txt"));

		assertTrue(client.getStatus().getCapacity() > 0);
		// Resetting with the same config keeps the stored files.
		client.reset(config("big1"));
		assertTrue(client.exist("/b1new/d1.txt"));
		client.close();
	}
}
