/*
 * Exercises the big-file client flavour whose directories exist only as parts of file paths in the
 * index. It covers saving, lookups, listing, renames, deletes, reset and an error-file import. The
 * config comes from BigFsClient4ProductionTest.config. The ids from TestHosts.saveTree are read in
 * the order a.txt, sub/b.txt, sub/deep/c.txt, then the extra file d.txt.
 */
package com.synevex.sdk.cloudfs.bigfile;

import static com.synevex.sdk.TestHosts.bytes;
import static com.synevex.sdk.TestHosts.fetchTree;
import static com.synevex.sdk.cloudfs.bigfile.BigFsClient4ProductionTest.config;
import static com.synevex.sdk.TestHosts.paths;
import static com.synevex.sdk.TestHosts.saveTree;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.synevex.sdk.TestHosts;
import com.synevex.sdk.cloudfs.ExportAndImport;
import com.synevex.sdk.cloudfs.ExportAndImportTest;
import com.synevex.sdk.cloudfs.FsClientFactory;
import com.synevex.sdk.cloudfs.ICloudFsClient;
import com.synevex.sdk.cloudfs.exception.UndoExcpetion;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class BigFsClient4ProductionNoDirTest {

	@Test
	public void roundTripWithPathsOnlyInTheIndex() throws Exception {
		ICloudFsClient client = FsClientFactory.getClient(FsClientFactory.TYPE_BIG4PRODUCTIONNODIR);
		client.setConfig(config("big4"));
		// This flavour refuses explicit directory creation.
		assertThrows(UndoExcpetion.class, () -> client.mkDir("/b4"));

		String[] ids = saveTree(client, "/b4", "/b4/d.txt");
		String a = ids[0], b = ids[1], c = ids[2], d = ids[3];
		// Saving a second a.txt into /b4 throws, so duplicate names are refused.
		assertThrows(RuntimeException.class, () -> client.saveFile(new ByteArrayInputStream(bytes("x")), "a.txt", "/b4"));
		TestHosts.refresh();

		// /b4/sub/deep was never created, yet it exists because a saved file's path runs through
		// it.
		assertTrue(client.exist("/b4/sub/deep"));
		assertEquals(c, client.getFileId("/b4/sub/deep/c.txt"));
		assertEquals("a.txt", client.getFile("/b4", "a.txt").getName());
		assertEquals(6, client.getFileById(b).getLength());

		fetchTree(client, "/b4", ids);
		assertNull(client.getInputStream("/b4/none.txt"));

		assertEquals(Arrays.asList("/b4/a.txt", "/b4/d.txt", "/b4/sub/b.txt", "/b4/sub/deep/c.txt"),
				paths(client.listFiles("txt")));
		assertEquals(Arrays.asList("/b4/a.txt", "/b4/d.txt"), paths(client.listFiles("/b4", null)));
		// Of the two files directly in /b4, sorted a.txt then d.txt, arguments 1 and 5 leave only
		// d.txt. Of all four sorted files, arguments 2 and 1 below pick the third, sub/b.txt.
		assertEquals(Collections.singletonList("/b4/d.txt"), paths(client.listFiles("/b4", "txt", 1, 5)));
		assertEquals(Collections.singletonList("/b4/sub/b.txt"), paths(client.listFiles("txt", 2, 1)));
		assertEquals(1, client.countFiles("/b4/sub", "b"));
		// count covers direct files and directories: a.txt, d.txt and sub make 3.
		assertEquals(3, client.count("/b4", null));
		assertEquals(Collections.singletonList("/b4/sub"), paths(client.listDir("/b4")));
		// directories have no record in this flavour's index
		assertTrue(client.listDirById(client.getFileId("/b4/sub")).isEmpty());
		assertEquals(Arrays.asList("/b4/a.txt", "/b4/d.txt", "/b4/sub"), paths(client.listFileAndDir("/b4")));
		assertEquals(4, client.listAllFiles().size());

		assertTrue(client.rename("/b4/a.txt", "a1.txt"));
		assertArrayEquals(bytes("alpha"), client.fetchFileContent("/b4/a1.txt"));
		// The id survives a rename and now resolves to the new path.
		assertEquals("/b4/a1.txt", client.getFileById(a).getPath());
		assertTrue(client.renameById(d, "d1.txt"));
		assertTrue(client.exist("/b4/d1.txt"));
		TestHosts.refresh();
		assertTrue(client.deleteFile("/b4/a1.txt"));
		assertFalse(client.exist("/b4/a1.txt"));
		assertTrue(client.deleteFileById(b));
		assertNull(client.getFileById(b));
		// Removing the directory also removes the file below it, so c no longer resolves.
		client.rmDir("/b4/sub");
		assertFalse(client.exist("/b4/sub"));
		assertNull(client.getFileById(c));

		assertTrue(client.getStatus().getCapacity() > 0);
		// Resetting with the same config keeps the stored data.
		client.reset(config("big4"));
		assertTrue(client.exist("/b4/d1.txt"));
		// an import writes each file under its directory
		((ExportAndImport) client).setSleepTime(50);
		// No mkDir is needed for /b4redo, which this flavour would refuse; the import creates
		// h.txt by its path.
		assertEquals(0, client.importErrors("/b4redo", ExportAndImportTest.failedImport().toString()).getError());
		TestHosts.refresh();
		assertEquals(Collections.singletonList("/b4redo/h.txt"), paths(client.listFiles("/b4redo", null)));
		client.close();

		// a client without the index resets and closes
		BigFileConfig plainConfig = config("big4");
		plainConfig.setUseEs(false);
		ICloudFsClient plain = FsClientFactory.getClient(FsClientFactory.TYPE_BIG4PRODUCTIONNODIR);
		plain.setConfig(plainConfig);
		plain.reset(plainConfig);
		plain.close();
	}
}
