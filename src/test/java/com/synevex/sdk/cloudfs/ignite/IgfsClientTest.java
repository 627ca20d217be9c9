/*
 * Runs one shared round trip over the TYPE_IGFS client for any config, and checks that a config of
 * another class is refused. roundTrip also serves the API-config test. In it, ids are paths, so
 * mkDir returns the path it made and the ById methods take paths.
 */
package com.synevex.sdk.cloudfs.ignite;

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
import com.synevex.sdk.cloudfs.FSStatus;
import com.synevex.sdk.cloudfs.FsClientFactory;
import com.synevex.sdk.cloudfs.ICloudFsClient;
import com.synevex.sdk.cloudfs.IFsConfig;
import com.synevex.sdk.cloudfs.bigfile.BigFileConfig;
import com.synevex.sdk.cloudindexdb.exception.InitException;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class IgfsClientTest {

	static void roundTrip(IFsConfig config, String root) throws Exception {
		ICloudFsClient client = FsClientFactory.getClient(FsClientFactory.TYPE_IGFS);
		client.setConfig(config);

		// mkDir returns the directory's path; mkDir(parent, name) returns parent + "/" + name.
		assertEquals(root, client.mkDir(root));
		assertEquals(root + "/sub", client.mkDir(root, "sub"));
		client.mkDirs(root + "/sub/deep/er");
		String[] ids = saveTree(client, root, root + "/d.txt");
		assertTrue(client.exist(root + "/a.txt"));
		assertFalse(client.exist(root + "/none.txt"));
		assertEquals(6, client.getFileById(ids[1]).getLength());
		assertEquals("a.txt", client.getFile(root, "a.txt").getName());
		fetchTree(client, root, ids);
		assertNull(client.fetchFileContent(root + "/none.txt"));

		assertEquals(Arrays.asList(root + "/a.txt", root + "/d.txt"), paths(client.listFiles(root)));
		assertEquals(Collections.singletonList(root + "/d.txt"), paths(client.listFiles(root, "d")));
		// Of the two direct files a.txt and d.txt, arguments 1 and 5 leave one, and arguments 5
		// and 2 leave none.
		assertEquals(1, client.listFiles(root, 1, 5).size());
		assertEquals(0, client.listFiles(root, 5, 2).size());
		assertEquals(1, client.countFiles(root, "a"));
		// count with an empty filter takes a.txt, d.txt and sub, giving 3.
		assertEquals(3, client.count(root, ""));
		assertEquals(Collections.singletonList(root + "/sub"), paths(client.listDir(root)));
		assertEquals(Collections.singletonList(root + "/sub/deep"), paths(client.listDirById(root + "/sub")));
		assertEquals(Arrays.asList(root + "/a.txt", root + "/d.txt", root + "/sub"), paths(client.listFileAndDir(root)));
		assertTrue(paths(client.listAllDir()).contains(root));

		assertTrue(client.cpFile(root + "/a.txt", root + "/a2.txt"));
		assertArrayEquals(bytes("alpha"), client.fetchFileContent(root + "/a2.txt"));
		assertTrue(client.rename(root + "/a2.txt", "a3.txt"));
		// The ById methods receive paths, since this client's ids are paths.
		assertTrue(client.renameById(root + "/d.txt", "d1.txt"));
		assertTrue(client.renameDir(root + "/sub", "sub2"));
		assertTrue(client.renameDirById(root + "/sub2", "sub3"));
		assertArrayEquals(bytes("charlie"), client.fetchFileContent(root + "/sub3/deep/c.txt"));
		assertTrue(client.deleteFile(root + "/a3.txt"));
		assertTrue(client.deleteFileById(root + "/d1.txt"));
		client.rmDir(root + "/sub3/deep");
		assertFalse(client.exist(root + "/sub3/deep"));
		client.rmDirById(root + "/sub3");
		// After the deletes and removals, only a.txt is left in the root.
		assertEquals(Collections.singletonList(root + "/a.txt"), paths(client.listFileAndDirById(root)));

		FSStatus status = client.getStatus();
		assertEquals(5, status.getCapacity());
		// This client gives no scroll at all.
		assertNull(client.scroll(root, 1000, 10));
		client.reset(config);
		assertTrue(client.exist(root + "/a.txt"));
		client.close();
	}

	@Test
	public void roundTripWithASpringFile() throws Exception {
		TestHosts.get();
		IgfsConfig config = new IgfsConfig();
		config.setSpringXmlPath(new File("stubs/ignite/igfs-client.xml").getAbsolutePath());
		config.setBeanName("igfsClient");
		config.setIgfsName("igfs");
		roundTrip(config, "/spring");
	}

	@Test
	public void aConfigOfAnotherClassIsRefused() {
		// setConfig refuses a BigFileConfig with InitException.
		assertThrows(InitException.class,
				() -> FsClientFactory.getClient(FsClientFactory.TYPE_IGFS).setConfig(new BigFileConfig()));
	}
}
