/*
 * Tests the TYPE_SMALL client, which records every directory and file as a database row in
 * addition to the index entries. The client reaches the test through a proxy, so its exceptions
 * come wrapped in InvocationTargetException; thrown unwraps them. config extends the production
 * configuration with database settings. The three tests cover the full round trip with row checks,
 * a failed write that must leave no rows, and the import tool run through system properties.
 */
package com.synevex.sdk.cloudfs.smallfile;

import static com.synevex.sdk.TestHosts.bytes;
import static com.synevex.sdk.TestHosts.fetchTree;
import static com.synevex.sdk.TestHosts.paths;
import static com.synevex.sdk.TestHosts.saveTree;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.synevex.sdk.TestHosts;
import com.synevex.sdk.cloudfs.FsClientFactory;
import com.synevex.sdk.cloudfs.ICloudFsClient;
import com.synevex.sdk.cloudfs.exception.DirNotExistException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class SmallFsClientTest {

	public static SmallFileConfig config(String index) throws Exception {
		// Builds on the production settings, then adds the database connection through
		// TestHosts.database.
		SmallFileConfig config = SmallFsClient4ProductionTest.config(index);
		TestHosts.database(config);
		return config;
	}

	/**
	 * Fails the test unless the call throws InvocationTargetException, and returns its cause, the
	 * exception the client itself raised.
	 */
	public static Throwable thrown(ThrowingRunnable call) {
		return assertThrows(InvocationTargetException.class, call).getCause();
	}

	@Test
	public void roundTripThroughTheProxyWithRowsAndIndexEntries() throws Exception {
		ICloudFsClient client = FsClientFactory.getClient(FsClientFactory.TYPE_SMALL);
		client.setConfig(config("small0"));

		String docs = client.mkDir("/s0docs");
		String sub = client.mkDir("/s0docs/sub");
		String deep = client.mkDir(sub, "deep");
		client.mkDirs("/s0docs/sub/deep/er/est");
		// the proxy hands on what the client throws wrapped in an InvocationTargetException
		assertEquals("the dir /s0docs has exist!", thrown(() -> client.mkDir("/s0docs")).getMessage());

		String[] ids = saveTree(client, "/s0docs", "/s0new/d.txt");
		String a = ids[0], b = ids[1], c = ids[2], d = ids[3];
		// A save into a missing directory surfaces, once unwrapped, as DirNotExistException.
		assertTrue(thrown(() -> client.saveFile(new ByteArrayInputStream(bytes("x")), "x.txt", "/s0none")) instanceof DirNotExistException);
		TestHosts.refresh();
		// One row per directory and per file under the prefix, sorted by path; the er and est
		// levels come from mkDirs, and /s0new from saving d.txt.
		assertEquals(Arrays.asList("/s0docs", "/s0docs/a.txt", "/s0docs/sub", "/s0docs/sub/b.txt", "/s0docs/sub/deep",
				"/s0docs/sub/deep/c.txt", "/s0docs/sub/deep/er", "/s0docs/sub/deep/er/est", "/s0new", "/s0new/d.txt"),
				TestHosts.rows("/s0"));

		assertTrue(client.exist("/s0docs/a.txt"));
		assertFalse(client.exist("/s0docs/none.txt"));
		assertEquals(a, client.getFile("/s0docs", "a.txt").getId());
		assertEquals(6, client.getFileById(b).getLength());
		assertEquals("/s0docs/sub/deep", client.getFileById(deep).getPath());

		fetchTree(client, "/s0docs", ids);

		assertEquals(Collections.singletonList("/s0docs/a.txt"), paths(client.listFiles("a.txt")));
		// Unlike the small5 client, this listing holds only the file b.txt, not the subdirectory
		// deep.
		assertEquals(Collections.singletonList("/s0docs/sub/b.txt"), paths(client.listFiles("/s0docs/sub", null)));
		// Here the offset is 0 and the name filter is the full file name.
		assertEquals(Collections.singletonList("/s0docs/sub/b.txt"), paths(client.listFiles("/s0docs/sub", "b.txt", 0, 5)));
		assertEquals(Collections.singletonList("/s0docs/sub/b.txt"), paths(client.listFiles("b.txt", 0, 1)));
		assertEquals(1, client.countFiles("/s0docs/sub", null));
		assertEquals(2, client.count("/s0docs/sub", null));
		assertEquals(Collections.singletonList("/s0docs/sub"), paths(client.listDir("/s0docs")));
		assertEquals(Collections.singletonList("/s0docs/sub/deep"), paths(client.listDirById(sub)));
		assertEquals(Arrays.asList("/s0docs/a.txt", "/s0docs/sub"), paths(client.listFileAndDir("/s0docs")));
		assertEquals(Arrays.asList("/s0docs/sub/b.txt", "/s0docs/sub/deep"), paths(client.listFileAndDirById(sub)));
		// Only containment is checked, not the full list or its order.
		assertTrue(paths(client.listAllDir()).containsAll(Arrays.asList("/s0docs", "/s0docs/sub/deep/er", "/s0new")));
		assertEquals(4, client.listAllFiles().size());

		assertTrue(client.cpFile("/s0docs/a.txt", "/s0new/a2.txt"));
		assertTrue(client.rename("/s0docs/a.txt", "a1.txt"));
		assertTrue(client.renameById(d, "d1.txt"));
		assertTrue(client.renameDir("/s0docs/sub", "sub2"));
		TestHosts.refresh();
		assertArrayEquals(bytes("alpha"), client.fetchFileContent("/s0new/a2.txt"));
		assertArrayEquals(bytes("alpha"), client.fetchFileContent("/s0docs/a1.txt"));
		assertTrue(client.exist("/s0new/d1.txt"));
		assertArrayEquals(bytes("charlie"), client.fetchFileContent("/s0docs/sub2/deep/c.txt"));
		// The id from mkDir still addresses sub after the path rename to sub2.
		assertTrue(client.renameDirById(sub, "sub3"));
		TestHosts.refresh();
		assertEquals("/s0docs/sub3/b.txt", client.getFileById(b).getPath());

		assertTrue(client.deleteFile("/s0docs/a1.txt"));
		assertTrue(client.deleteFileById(b));
		client.rmDir("/s0docs/sub3/deep");
		TestHosts.refresh();
		assertFalse(client.exist("/s0docs/a1.txt"));
		assertNull(client.getFileById(b));
		assertFalse(client.exist("/s0docs/sub3/deep/c.txt"));
		client.rmDirById(docs);
		TestHosts.refresh();
		assertFalse(client.exist("/s0docs"));
		// After the deletes and the removal of /s0docs by id, only /s0new and its copied and
		// renamed files keep rows.
		assertEquals(Arrays.asList("/s0new", "/s0new/a2.txt", "/s0new/d1.txt"), TestHosts.rows("/s0"));

		assertTrue(SmallFsClient4ProductionTest.statusOverSsh(client).getUsed() > 0);
		client.reset(config("small0"));
		assertTrue(client.exist("/s0new/d1.txt"));
		client.close();
	}

	@Test
	public void aFailingWritingCallLeavesNoRowBehind() throws Exception {
		ICloudFsClient client = FsClientFactory.getClient(FsClientFactory.TYPE_SMALL);
		client.setConfig(config("small0"));
		// Throws on the first read, so the file write fails after its directories were already
		// inserted.
		InputStream broken = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("broken stream");
			}
		};
		// the directories are made in the same transaction, before the file fails
		assertTrue(thrown(() -> client.saveFileWithDir(broken, "/rollback/deep/f.txt")) instanceof IOException);
		// Neither /rollback nor /rollback/deep keeps a row: the directory inserts were undone with
		// the failed write.
		assertEquals(Collections.emptyList(), TestHosts.rows("/rollback"));
		client.close();
	}

	@Test
	public void importToolImportsAFolderOfFoldersOfFiles() throws Exception {
		Path root = Files.createTempDirectory("import");
		// Two folders under group, with the content of each file set to its own relative path so
		// it can be checked after import.
		for (String name : Arrays.asList("group/one/f1.txt", "group/one/f2.txt", "group/two/f3.txt")) {
			Files.createDirectories(root.resolve(name).getParent());
			Files.write(root.resolve(name), bytes(name));
		}
		// a file beside the folders is left out
		Files.write(root.resolve("readme.txt"), bytes("readme"));
		SmallFileConfig config = config("imported0");
		// The tool is configured only through system properties: index imported0, the target
		// directory /imported, the folder to import, and the database login taken from the test
		// config.
		String[][] properties = { { "ESClusterName", config.getEsClusterName() }, { "ESDocType", "smallfile" },
				{ "ESHosts", config.getEsHosts() }, { "ESIndex", "imported0" }, { "RN", "0" }, { "SN", "1" },
				{ "NSIp", config.getNsip() }, { "fsdir", "/imported" }, { "import", root.toString() },
				{ "DBHosts", config.getDbHosts() }, { "DBPort", String.valueOf(config.getDbPort()) },
				{ "DBName", config.getDbName() }, { "DBUser", config.getDbUser() }, { "DBPwd", config.getDbPwd() } };
		for (String[] property : properties) {
			System.setProperty(property[0], property[1]);
		}
		SmallFsImportTool.main(new String[0]);
		// Files from both folders land directly in /imported; the folder names group, one and two
		// are not kept.
		List<String> expected = Arrays.asList("/imported", "/imported/f1.txt", "/imported/f2.txt", "/imported/f3.txt");
		// Polls at most 100 times, 100 ms apart (about 10 seconds), for the rows to match before
		// the final assert.
		for (int i = 0; i < 100 && !expected.equals(TestHosts.rows("/imported")); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, TestHosts.rows("/imported"));

		ICloudFsClient client = FsClientFactory.getClient(FsClientFactory.TYPE_SMALL);
		client.setConfig(config("imported0"));
		// f3.txt came from group/two, so its content is that relative path.
		assertArrayEquals(bytes("group/two/f3.txt"), client.fetchFileContent("/imported/f3.txt"));
		client.close();
	}
}
