/*
 * Builds the configuration and the SSH status check that the other small-file tests reuse, then
 * runs a round trip on the directory-aware production client against the "small5" index. config
 * points a SmallFileConfig at the test index, the TFS name server, the SSH login and the stub
 * install directory. statusOverSsh swaps user.home so the first getStatus finds no known_hosts
 * entry, then writes one and retries. The test makes directories, saves a tree and checks lookups,
 * listings and counts. It then copies, renames and deletes, and covers two path-matching edge
 * cases: renaming a nested directory with a repeated name, and removing a directory whose name
 * holds a dot.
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

import com.synevex.hosts.Hosts;
import com.synevex.sdk.TestHosts;
import com.synevex.sdk.cloudfs.FSStatus;
import com.synevex.sdk.cloudfs.FsClientFactory;
import com.synevex.sdk.cloudfs.ICloudFsClient;
import com.synevex.sdk.cloudfs.exception.DirExistException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class SmallFsClient4ProductionTest {

	/**
	 * Shared by SmallFsClient4ProductionNoDirTest and by SmallFsClientTest, which adds database
	 * settings on top; the install directory is made absolute from the working directory.
	 */
	public static SmallFileConfig config(String index) throws Exception {
		Hosts hosts = TestHosts.get();
		SmallFileConfig config = TestHosts.index(new SmallFileConfig(), index);
		config.setNsip(hosts.tfsAddress());
		config.setSshServer(Hosts.HOST);
		config.setSshPort(hosts.sshPort);
		config.setSshUser(hosts.sshUser);
		config.setSshPwd(hosts.sshPassword);
		config.setInstallDir(new File("stubs/tfs").getAbsolutePath());
		return config;
	}

	/** getStatus through SSH: refused until known_hosts names the SSH host's key; it leaves no session open */
	public static FSStatus statusOverSsh(ICloudFsClient client) throws Exception {
		// A fresh home with an empty .ssh directory, so only the known_hosts line written below
		// can make the host key accepted.
		Path home = Files.createTempDirectory("home");
		Files.createDirectory(home.resolve(".ssh"));
		String userHome = System.getProperty("user.home");
		// Points the client's SSH layer at the temporary home; the finally block restores the old
		// value even when an assertion fails.
		System.setProperty("user.home", home.toString());
		try {
			assertThrows(RuntimeException.class, client::getStatus);
			Files.write(home.resolve(".ssh/known_hosts"), bytes(TestHosts.get().knownHostsLine() + "\n"));
			FSStatus status = client.getStatus();
			// Polls at most 50 times, 100 ms apart (about 5 seconds), for the server to report no
			// open session before asserting zero.
			for (int i = 0; i < 50 && TestHosts.get().sshSessions() > 0; i++) {
				Thread.sleep(100);
			}
			assertEquals(0, TestHosts.get().sshSessions());
			return status;
		} finally {
			System.setProperty("user.home", userHome);
		}
	}

	@Test
	public void roundTripThroughTheTfsStoreAndTheIndex() throws Exception {
		// Unlike the no-directory type, this client accepts mkDir and lists directories as entries
		// of their own.
		ICloudFsClient client = FsClientFactory.getClient(FsClientFactory.TYPE_SMALL4PRODUCTIONWITHDIR);
		client.setConfig(config("small5"));

		String docs = client.mkDir("/s5docs");
		String sub = client.mkDir("/s5docs/sub");
		// This overload takes the parent directory's id, not its path, plus the new name.
		String deep = client.mkDir(sub, "deep");
		// mkDirs creates the missing levels "er" under the existing deep directory in one call.
		client.mkDirs("/s5docs/sub/deep/er");
		assertThrows(DirExistException.class, () -> client.mkDir("/s5docs"));

		// d.txt goes into /s5new, which no mkDir above created, yet /s5new shows up later in
		// listAllDir.
		String[] ids = saveTree(client, "/s5docs", "/s5new/d.txt");
		String a = ids[0], b = ids[1], c = ids[2], d = ids[3];
		// Saving into a directory that was never made fails.
		assertThrows(RuntimeException.class, () -> client.saveFile(new ByteArrayInputStream(bytes("x")), "x.txt", "/s5none"));
		TestHosts.refresh();

		assertTrue(client.exist("/s5docs/a.txt"));
		assertFalse(client.exist("/s5docs/none.txt"));
		assertNull(client.getFileId("/s5docs/a.txt"));
		assertEquals(a, client.getFile("/s5docs", "a.txt").getId());
		assertEquals(6, client.getFileById(b).getLength());
		// Directory ids work with getFileById too, and give back the full path.
		assertEquals("/s5docs/sub/deep", client.getFileById(deep).getPath());

		fetchTree(client, "/s5docs", ids);

		assertEquals(Collections.singletonList("/s5docs/a.txt"), paths(client.listFiles("a.t")));
		// Here a directory listing includes the subdirectory deep beside the file b.txt, both
		// sorted by path.
		assertEquals(Arrays.asList("/s5docs/sub/b.txt", "/s5docs/sub/deep"), paths(client.listFiles("/s5docs/sub", null)));
		assertEquals(Collections.singletonList("/s5docs/sub/deep"), paths(client.listFiles("/s5docs/sub", null, 1, 5)));
		// Sorted txt paths are a.txt, sub/b.txt, sub/deep/c.txt, /s5new/d.txt; skipping 1 and
		// taking 1 gives sub/b.txt.
		assertEquals(Collections.singletonList("/s5docs/sub/b.txt"), paths(client.listFiles("txt", 1, 1)));
		assertEquals(1, client.countFiles("/s5docs/sub", null));
		// countFiles counts only b.txt (1), while count also counts the directory deep (2).
		assertEquals(2, client.count("/s5docs/sub", null));
		assertEquals(0, client.count("/s5none", null));
		// a directory has no content to fetch
		assertFalse(client.fetchFile("/s5docs/sub", new ByteArrayOutputStream()));
		assertEquals(Collections.singletonList("/s5docs/sub"), paths(client.listDir("/s5docs")));
		assertEquals(Collections.singletonList("/s5docs/sub/deep"), paths(client.listDirById(sub)));
		assertEquals(Arrays.asList("/s5docs/a.txt", "/s5docs/sub"), paths(client.listFileAndDir("/s5docs")));
		assertEquals(Arrays.asList("/s5docs/sub/b.txt", "/s5docs/sub/deep"), paths(client.listFileAndDirById(sub)));
		// Sorted by path, including the er level from mkDirs and /s5new, which came from saving
		// d.txt.
		assertEquals(Arrays.asList("/s5docs", "/s5docs/sub", "/s5docs/sub/deep", "/s5docs/sub/deep/er", "/s5new"),
				paths(client.listAllDir()));
		assertEquals(4, client.listAllFiles().size());

		assertTrue(client.cpFile("/s5docs/a.txt", "/s5new/a2.txt"));
		assertTrue(client.rename("/s5docs/a.txt", "a1.txt"));
		assertTrue(client.renameById(d, "d1.txt"));
		// Renaming sub carries deep/c.txt along, so it is read back below from
		// /s5docs/sub2/deep/c.txt.
		assertTrue(client.renameDir("/s5docs/sub", "sub2"));
		TestHosts.refresh();
		assertArrayEquals(bytes("alpha"), client.fetchFileContent("/s5new/a2.txt"));
		assertArrayEquals(bytes("alpha"), client.fetchFileContent("/s5docs/a1.txt"));
		assertTrue(client.exist("/s5new/d1.txt"));
		assertArrayEquals(bytes("charlie"), client.fetchFileContent("/s5docs/sub2/deep/c.txt"));
		// The id taken when sub was made still works after the path rename; the directory moves to
		// sub3 and b.txt with it.
		assertTrue(client.renameDirById(sub, "sub3"));
		TestHosts.refresh();
		assertEquals("/s5docs/sub3/b.txt", client.getFileById(b).getPath());

		assertTrue(client.deleteFile("/s5docs/a1.txt"));
		// the copy keeps its own content
		assertArrayEquals(bytes("alpha"), client.fetchFileContent("/s5new/a2.txt"));
		assertTrue(client.deleteFileById(b));
		// A second delete of the same id reports false instead of throwing.
		assertFalse(client.deleteFileById(b));
		client.rmDir("/s5docs/sub3/deep");
		TestHosts.refresh();
		assertFalse(client.exist("/s5docs/a1.txt"));
		assertNull(client.getFileById(b));
		assertFalse(client.exist("/s5docs/sub3/deep/c.txt"));
		assertEquals(Collections.emptyList(), paths(client.listDir("/s5docs/sub3")));
		assertEquals(Collections.emptyList(), paths(client.listFileAndDir("/s5docs/sub3")));
		// Removing /s5docs by id takes everything left beneath it.
		client.rmDirById(docs);
		TestHosts.refresh();
		assertFalse(client.exist("/s5docs"));

		// a rename moves only the renamed directory's part of the paths beneath it
		client.mkDirs("/s5r/a/a");
		client.saveFile(new ByteArrayInputStream(bytes("f")), "f.txt", "/s5r/a/a");
		TestHosts.refresh();
		// Only the last segment changes: /s5r/a/a becomes /s5r/a/b, so the file is found under
		// /s5r/a/b and the parent a is untouched.
		assertTrue(client.renameDir("/s5r/a/a", "b"));
		TestHosts.refresh();
		assertArrayEquals(bytes("f"), client.fetchFileContent("/s5r/a/b/f.txt"));
		// a dot in a removed directory's name matches only itself
		String dotted = client.mkDir("/s5.d");
		// /s5xd differs from /s5.d only where the dot stands, so if the dot were matched as any
		// character, x.txt below would be removed too.
		client.mkDir("/s5xd");
		client.saveFile(new ByteArrayInputStream(bytes("x")), "x.txt", "/s5xd");
		TestHosts.refresh();
		client.rmDir("/s5.d");
		// Removing the same directory again by id after rmDir does not throw.
		client.rmDirById(dotted);
		TestHosts.refresh();
		assertFalse(client.exist("/s5.d"));
		assertTrue(client.exist("/s5xd/x.txt"));

		FSStatus status = statusOverSsh(client);
		assertTrue(status.getCapacity() > status.getUsed() && status.getUsed() > 0);
		// Reconnecting with the same index still finds d1.txt in /s5new with its original content.
		client.reset(config("small5"));
		assertTrue(client.exist("/s5new/d1.txt"));
		assertArrayEquals(bytes("bravo!"), client.fetchFileContent("/s5new/d1.txt"));
		client.close();
	}
}
