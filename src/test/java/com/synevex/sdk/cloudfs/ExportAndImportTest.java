/*
 * Checks the export and import paths of the small-file clients, the bulk save of a local folder,
 * and the paged scrolls over stored and deleted entries. Each test builds a client of one type
 * against its own index name, writes through bulkSave or saveFileWithDir, calls
 * TestHosts.refresh() before reading back, and closes the client at the end. An export's target
 * directory holds a root.path file, numbered page directories and an export.error file. The tests
 * read and rewrite these files to drive exportErrorFiles and importErrors. failedImport builds
 * such a directory by hand and is shared with another test class.
 */
package com.synevex.sdk.cloudfs;

import static com.synevex.sdk.TestHosts.bytes;
import static com.synevex.sdk.TestHosts.paths;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.synevex.sdk.TestHosts;
import com.synevex.sdk.cloudfs.exception.ImportErrorCheckException;
import com.synevex.sdk.cloudfs.smallfile.SmallFsClient4ProductionTest;
import com.synevex.sdk.cloudfs.smallfile.SmallFsClientTest;
import com.taobao.common.tfs.DefaultTfsManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ExportAndImportTest {

	private static final List<String> TREE = Arrays.asList("a.txt", "sub/b.txt", "sub/deep/c.txt");

	/**
	 * Builds a configured client of the given type: TYPE_SMALL takes its settings from
	 * SmallFsClientTest.config, every other type from SmallFsClient4ProductionTest.config, both
	 * keyed by the index string (such as "export5") so that tests keep their data apart.
	 */
	private static ICloudFsClient client(int type, String index) throws Exception {
		ICloudFsClient client = FsClientFactory.getClient(type);
		client.setConfig(type == FsClientFactory.TYPE_SMALL ? SmallFsClientTest.config(index)
				: SmallFsClient4ProductionTest.config(index));
		return client;
	}

	/** a local folder holding TREE, each file's content its own name */
	private static Path localTree() throws Exception {
		Path root = Files.createTempDirectory("tree");
		for (String name : TREE) {
			// Parents must exist before Files.write; for "sub/deep/c.txt" this creates sub and
			// sub/deep under the temporary root.
			Files.createDirectories(root.resolve(name).getParent());
			Files.write(root.resolve(name), bytes(name));
		}
		return root;
	}

	/** @return the sizes of the scroll's pages, and in all the pages' paths, sorted */
	private static List<Integer> pages(ScrollFiles scroll, List<String> all) throws Exception {
		List<Integer> sizes = new ArrayList<Integer>();
		// Drains the scroll until next() returns null, so five entries paged by two give sizes [2,
		// 2, 1].
		for (List<CloudFile> page = scroll.next(); page != null; page = scroll.next()) {
			sizes.add(page.size());
			all.addAll(paths(page));
		}
		// Sorting makes the path comparison independent of the order in which pages arrive.
		Collections.sort(all);
		return sizes;
	}

	@Test
	public void exportedTreeIsImportedIntoAnotherDirectory() throws Exception {
		ICloudFsClient client = client(FsClientFactory.TYPE_SMALL4PRODUCTIONWITHDIR, "export5");
		((ExportAndImport) client).setSleepTime(50);
		// The true flag keeps the local subfolders, in contrast to false in the bulk-save test
		// below; every value in the returned map must be true.
		assertTrue(client.bulkSave(localTree().toString(), "/src", true).values().stream().allMatch(ok -> ok));
		// a sibling whose name begins with the exported directory's is not exported
		client.saveFileWithDir(new ByteArrayInputStream(bytes("x")), "/srcx/x.txt");
		TestHosts.refresh();
		Path out = Files.createTempDirectory("export");
		Result exported = client.exportFiles("/src", out.toString());
		assertEquals(3, exported.getTotal());
		assertEquals(0, exported.getError());
		String path = exported.getTargetPath();
		// root.path lists the exported directory and each directory below it, separated by CRLF.
		assertEquals(Arrays.asList("/src", "/src/sub", "/src/sub/deep"),
				Arrays.asList(new String(Files.readAllBytes(new File(path, "root.path").toPath())).split("\r\n")));
		// Page 0's export.csv has one line for each of the three exported files.
		assertEquals(3, Files.readAllLines(new File(path, "0/export.csv").toPath()).size());

		Result imported = client.importFiles("/dst", path);
		assertEquals(3, imported.getTotal());
		assertEquals(0, imported.getError());
		TestHosts.refresh();
		for (String name : TREE) {
			assertArrayEquals(bytes(name), client.fetchFileContent("/dst/" + name));
		}
		// Both the file and the subdirectory were recreated under /dst/sub.
		assertEquals(Arrays.asList("/dst/sub/b.txt", "/dst/sub/deep"), paths(client.listFileAndDir("/dst/sub")));

		// export again only what the error file names; what fails again stays in it
		String a = client.getFile("/src", "a.txt").getId();
		CloudFile b = client.getFile("/src/sub", "b.txt");
		// Removing b's stored object from the test store's folder makes its second export fail,
		// while a's export still succeeds.
		Files.delete(DefaultTfsManager.storeOf(TestHosts.get().tfsAddress()).resolve(b.getTfsname()));
		// Overwrites export.error with two entries, naming a and b by path and id, so only these
		// two are exported again.
		Files.write(new File(path, "export.error").toPath(), bytes("[data]\t/src/a.txt\t" + a + "\t[page]\t0\tfailed\tfalse\n"
				+ "[data]\t/src/sub/b.txt\t" + b.getId() + "\t[page]\t0\tfailed\tfalse\n"));
		Result again = client.exportErrorFiles("/src", path);
		// Two entries are retried and one fails (b). a's content "a.txt" lands in
		// error_0/export.data, and only b's line is left in export.error.
		assertEquals(2, again.getTotal());
		assertEquals(1, again.getError());
		assertArrayEquals(bytes("a.txt"), Files.readAllBytes(new File(path, "error_0/export.data").toPath()));
		List<String> errors = Files.readAllLines(new File(path, "export.error").toPath());
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).startsWith("[data]\t/src/sub/b.txt\t") && errors.get(0).endsWith("\tfalse"));
		client.close();
	}

	/** an export of /gone whose page 0 failed to import h.txt ("hello") */
	public static Path failedImport() throws Exception {
		// importErrors of the big-file index-only client reads this same layout, so a change here
		// reaches that test too.
		Path dir = Files.createTempDirectory("errors");
		Files.write(dir.resolve("root.path"), bytes("/gone"));
		Path page = Files.createDirectory(dir.resolve("0"));
		Files.write(page.resolve("export.data"), bytes("donehello"));
		Files.write(page.resolve("import.error"), bytes(
				"h.txt\tdate\t/gone/h.txt\t\ttrue\tT1\t5\tfalse\t\t4\t5\tfalse\n"));
		return dir;
	}

	@Test
	public void importErrorsRedoesOnlyWhatFailed() throws Exception {
		ICloudFsClient client = client(FsClientFactory.TYPE_SMALL4PRODUCTIONWITHDIR, "errors5");
		((ExportAndImport) client).setSleepTime(50);
		// The target is made first; importErrors writes h.txt under /redo, not under the /gone
		// named in root.path.
		client.mkDir("/redo");
		Path dir = failedImport();
		Path page = dir.resolve("0");
		Result result = client.importErrors("/redo", dir.toString());
		assertEquals(1, result.getTotal());
		assertEquals(0, result.getError());
		TestHosts.refresh();
		assertArrayEquals(bytes("hello"), client.fetchFileContent("/redo/h.txt"));
		// A successful redo empties page 0's import.error.
		assertEquals(0, Files.size(page.resolve("import.error")));

		// Once an empty page directory 1 is added, the same call is refused with
		// ImportErrorCheckException.
		Files.createDirectory(dir.resolve("1"));
		assertThrows(ImportErrorCheckException.class, () -> client.importErrors("/redo", dir.toString()));
		client.close();

		// an import that breaks off midway takes back what it had imported
		ICloudFsClient con = client(FsClientFactory.TYPE_SMALL4PRODUCTIONCON, "errors6");
		((ExportAndImport) con).setSleepTime(50);
		Path broken = Files.createTempDirectory("broken");
		Files.write(broken.resolve("root.path"), bytes("/gone"));
		page = Files.createDirectory(broken.resolve("0"));
		Files.write(page.resolve("export.data"), bytes("hello"));
		// The i.txt row has only three tab-separated fields, unlike the h.txt row. importFiles'
		// result is not checked, only that h.txt is absent afterwards.
		Files.write(page.resolve("export.csv"), bytes("h.txt\tdate\t/gone/h.txt\t\ttrue\tT1\t5\tfalse\t\t0\t5\n"
				+ "i.txt\tdate\t/gone/i.txt\n"));
		con.importFiles("/undo", broken.toString());
		assertFalse(con.exist("/undo/h.txt"));
		con.close();
	}

	@Test
	public void bulkSaveScrollAndScrollDelOfTheIndexOnlyClients() throws Exception {
		ICloudFsClient client = client(FsClientFactory.TYPE_SMALL4PRODUCTIONWITHDIR, "bulk5");
		Path tree = localTree();
		// With false, the subfolders are flattened: sub/b.txt and sub/deep/c.txt are saved
		// straight under /flat.
		Map<String, Boolean> saved = client.bulkSave(tree.toString(), "/flat", false);
		assertEquals(Arrays.asList("/flat/a.txt", "/flat/b.txt", "/flat/c.txt"), sorted(saved));
		saved = client.bulkSave(tree.toString(), "/tree", true);
		assertEquals(Arrays.asList("/tree/a.txt", "/tree/sub/b.txt", "/tree/sub/deep/c.txt"), sorted(saved));
		TestHosts.refresh();
		assertArrayEquals(bytes("sub/deep/c.txt"), client.fetchFileContent("/tree/sub/deep/c.txt"));

		List<String> all = new ArrayList<String>();
		assertEquals(Arrays.asList(2, 2, 1), pages(client.scroll("/tree/", 60000, 2), all));
		assertEquals(Arrays.asList("/tree/a.txt", "/tree/sub", "/tree/sub/b.txt", "/tree/sub/deep", "/tree/sub/deep/c.txt"), all);
		client.rmDir("/flat");
		TestHosts.refresh();
		all.clear();
		// scrollDel returns what rmDir removed: /flat and its three files, four entries paged as
		// [2, 2].
		assertEquals(Arrays.asList(2, 2), pages(client.scrollDel(60000, 2), all));
		assertEquals(Arrays.asList("/flat", "/flat/a.txt", "/flat/b.txt", "/flat/c.txt"), all);
		client.close();
	}

	@Test
	public void bulkSaveAndScrollOfTheDatabaseClients() throws Exception {
		ICloudFsClient client = client(FsClientFactory.TYPE_SMALL, "bulk0");
		// This database client's target is made before bulkSave; the rows below include it and
		// each subdirectory.
		client.mkDir("/bulk0");
		Map<String, Boolean> saved = client.bulkSave(localTree().toString(), "/bulk0", true);
		assertEquals(3, saved.size());
		assertTrue(saved.values().stream().allMatch(ok -> ok));
		TestHosts.refresh();
		assertArrayEquals(bytes("sub/deep/c.txt"), client.fetchFileContent("/bulk0/sub/deep/c.txt"));
		assertEquals(Arrays.asList("/bulk0", "/bulk0/a.txt", "/bulk0/sub", "/bulk0/sub/b.txt", "/bulk0/sub/deep",
				"/bulk0/sub/deep/c.txt"), TestHosts.rows("/bulk0"));

		// a sibling whose name begins with the scrolled directory's is not scrolled
		client.saveFileWithDir(new ByteArrayInputStream(bytes("x")), "/bulk00/x.txt");
		TestHosts.refresh();
		List<String> all = new ArrayList<String>();
		// Only the three files are scrolled, not the directories, so the pages are [2, 1].
		assertEquals(Arrays.asList(2, 1), pages(client.scroll("/bulk0", 60000, 2), all));
		assertEquals(Arrays.asList("/bulk0/a.txt", "/bulk0/sub/b.txt", "/bulk0/sub/deep/c.txt"), all);
		// the database clients mark nothing deleted
		assertNull(client.scrollDel(60000, 2).next());

		Result exported = client.exportFiles("/bulk0", Files.createTempDirectory("export0").toString());
		assertEquals(0, exported.getError());
		// The imported copy has rows for the same directories and files as the source, under
		// /bulk0in.
		Result imported = client.importFiles("/bulk0in", exported.getTargetPath());
		assertEquals(0, imported.getError());
		assertEquals(Arrays.asList("/bulk0in", "/bulk0in/a.txt", "/bulk0in/sub", "/bulk0in/sub/b.txt", "/bulk0in/sub/deep",
				"/bulk0in/sub/deep/c.txt"), TestHosts.rows("/bulk0in"));
		client.close();
	}

	/**
	 * Fails the test if any save reported false, then returns the saved paths sorted for
	 * comparison.
	 */
	private static List<String> sorted(Map<String, Boolean> saved) {
		assertTrue(saved.values().stream().allMatch(ok -> ok));
		List<String> paths = new ArrayList<String>(saved.keySet());
		Collections.sort(paths);
		return paths;
	}
}
