package com.synevex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.synevex.hosts.Hosts;
import com.synevex.sdk.cloudfs.smallfile.IndexClientUtil;
import com.synevex.sdk.cloudindexdb.CloudIndexClient;

import com.synevex.sdk.cloudfs.AbstractFsConfig;
import com.synevex.sdk.cloudfs.CloudFile;
import com.synevex.sdk.cloudfs.ICloudFsClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts the hosts once per test run, with new stand-in stores; they stop when the run's JVM exits.
 */
public final class TestHosts {

	/**
	 * This is shared by every test class in the run and is started lazily by get().
	 */
	private static Hosts hosts;

	private static IndexClientUtil index;

	private TestHosts() {
	}

	public static synchronized Hosts get() throws Exception {
		if (hosts == null) {
			// This is set before start() so the hosts are launched against a new, empty temp
			// directory each run.
			System.setProperty("synevex.stubs.dir", Files.createTempDirectory("synevex-stubs").toString());
			hosts = new Hosts().start();
		}
		return hosts;
	}

	/** Makes all that was indexed searchable, as Elasticsearch does within a second by itself. */
	public static synchronized void refresh() throws Exception {
		// The index client is built once and reused by every later refresh.
		if (index == null) {
			index = new IndexClientUtil();
			index.connection(get().esAddress(), get().esCluster);
		}
		((CloudIndexClient) index.getClient()).getClient().admin().indices().prepareRefresh().get();
	}

	public static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** @return the files' paths, sorted */
	public static List<String> paths(List<CloudFile> files) {
		List<String> paths = new ArrayList<String>();
		for (CloudFile f : files) {
			paths.add(f.getPath());
		}
		// Sorting makes assertions independent of the order the store returns files in.
		Collections.sort(paths);
		return paths;
	}

	/** Points a config's index settings at the Elasticsearch node, with an index of its own. */
	public static <T extends AbstractFsConfig> T index(T config, String index) throws Exception {
		config.setEsHosts(get().esAddress());
		config.setEsClusterName(get().esCluster);
		config.setEsIndex(index);
		// One shard and no replicas let a single Elasticsearch node hold the whole index, with
		// nothing left unassigned.
		config.setShardsNumber(1);
		config.setReplicasNumber(0);
		config.setUseEs(true);
		return config;
	}

	/**
	 * This is read and written only under the class lock, through database().
	 */
	private static boolean emptied;

	/** Points a config at the PostgreSQL database that .ci/run sets up (emptied once a run), through Greenplum's driver. */
	public static synchronized void database(AbstractFsConfig config) throws Exception {
		// Only the first call empties the table, so rows from earlier tests in the same run
		// remain. Tests stay apart by using distinct path prefixes.
		if (!emptied) {
			try (Connection con = connect()) {
				con.createStatement().executeUpdate("delete from files");
			}
			emptied = true;
		}
		config.setDbHosts(Hosts.HOST);
		config.setDbPort(5432);
		config.setDbName("synevex");
		config.setDbUser("synevex");
		config.setDbPwd("synevex");
	}

	private static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://" + Hosts.HOST + ":5432/synevex", "synevex", "synevex");
	}

	/** @return the paths of the database's rows that start with a prefix, sorted */
	public static List<String> rows(String prefix) throws Exception {
		return rows("path", prefix);
	}

	/** @return a column of the database's rows whose path starts with a prefix, sorted by path */
	public static List<String> rows(String column, String prefix) throws Exception {
		List<String> paths = new ArrayList<String>();
		try (Connection con = connect(); PreparedStatement st = con
				.prepareStatement("select " + column + " from files where path like ? order by path")) {
			// The prefix matches any continuation, so "/b1" returns rows of both "/b1docs" and
			// "/b1new". A % or _ in the prefix also acts as a wildcard.
			st.setString(1, prefix + "%");
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					paths.add(rs.getString(1));
				}
			}
		}
		return paths;
	}

	/**
	 * Saves under dir a.txt ("alpha", from a stream), sub/b.txt ("bravo!", from a local file),
	 * sub/deep/c.txt ("charlie", from a stream, with its directories) and, at dPath, "bravo!" from a
	 * local file, with its directories.
	 * @return the ids of the four files
	 */
	public static String[] saveTree(ICloudFsClient client, String dir, String dPath) throws Exception {
		// One local file feeds both sub/b.txt and dPath, so both hold "bravo!" (6 bytes).
		File local = Files.createTempFile("b", ".txt").toFile();
		Files.write(local.toPath(), bytes("bravo!"));
		// The order of the ids is a, b, c, d; callers index the result by it.
		return new String[] { client.saveFile(new ByteArrayInputStream(bytes("alpha")), "a.txt", dir),
				client.saveFile(local.getPath(), dir + "/sub/b.txt"),
				client.saveFileWithDir(new ByteArrayInputStream(bytes("charlie")), dir + "/sub/deep/c.txt"),
				client.saveFileWithDir(local.getPath(), dPath) };
	}

	/** Fetches the files of saveTree in every form, and a file that isn't there. */
	public static void fetchTree(ICloudFsClient client, String dir, String[] ids) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(client.fetchFile(dir + "/a.txt", out));
		assertEquals("alpha", out.toString("UTF-8"));
		File back = Files.createTempFile("back", ".txt").toFile();
		assertTrue(client.fetchFile(dir + "/sub/deep/c.txt", back.getPath()));
		assertArrayEquals(bytes("charlie"), Files.readAllBytes(back.toPath()));
		// The same local file is overwritten, first with c's content, then with d's.
		assertTrue(client.fetchFileById(ids[3], back.getPath()));
		assertArrayEquals(bytes("bravo!"), Files.readAllBytes(back.toPath()));
		// Resetting the stream keeps "charlie" from being appended after "alpha".
		out.reset();
		assertTrue(client.fetchFileById(ids[2], out));
		assertEquals("charlie", out.toString("UTF-8"));
		assertArrayEquals(bytes("bravo!"), client.fetchFileContent(dir + "/sub/b.txt"));
		assertArrayEquals(bytes("alpha"), client.fetchFileContentById(ids[0]));
		try (InputStream in = client.getInputStream(dir + "/a.txt")) {
			assertEquals('a', in.read());
		}
		// A missing path answers false rather than throwing.
		assertFalse(client.fetchFile(dir + "/none.txt", new ByteArrayOutputStream()));
	}
}
