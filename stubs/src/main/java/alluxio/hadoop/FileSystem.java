/*
 * Stand-in for the Hadoop file system (scheme alluxio://host:port) of the maker's Alluxio client
 * fork, registered for that scheme like the real one: Hadoop's local file system with the
 * master's store folder as its root (see alluxio.client.file.FileSystemContextMulti), so that
 * its status is the store's disk and its paths are the master's files (its own URI stays file:///,
 * which the local file statuses are read through).
 */
package alluxio.hadoop;

import alluxio.client.file.FileSystemContextMulti;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;

public class FileSystem extends RawLocalFileSystem {

	private File store;

	@Override
	public String getScheme() {
		return "alluxio";
	}

	@Override
	public void initialize(URI name, Configuration conf) throws IOException {
		super.initialize(name, conf);
		store = FileSystemContextMulti.storeOf(name.getAuthority()).toFile();
		if (!store.isDirectory()) {
			throw new IOException("failed to connect to master " + name.getAuthority());
		}
	}

	@Override
	protected Path getInitialWorkingDirectory() {
		return new Path("/");
	}

	/** @return the file of a path under the store folder */
	@Override
	public File pathToFile(Path path) {
		// Unlike Alluxio's, which asks the master, this maps a path into the store: /a/b becomes
		// <store>/a/b.
		return new File(store, super.pathToFile(path).getPath());
	}
}
