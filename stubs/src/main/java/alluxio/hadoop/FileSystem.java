/*
 * Stand-in for the Hadoop file system (scheme alluxio://host:port) of the maker's Alluxio client
 * fork, registered for that scheme like the real one: it answers the status of the master's store
 * folder (see alluxio.client.file.FileSystemContextMulti); the file operations, which no job
 * calls through it, are not served.
 */
package alluxio.hadoop;

import alluxio.client.file.FileSystemContextMulti;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Progressable;

public class FileSystem extends org.apache.hadoop.fs.FileSystem {

	private URI uri;

	private File store;

	@Override
	public String getScheme() {
		return "alluxio";
	}

	@Override
	public void initialize(URI name, Configuration conf) throws IOException {
		super.initialize(name, conf);
		uri = URI.create(getScheme() + "://" + name.getAuthority());
		store = FileSystemContextMulti.storeOf(name.getAuthority()).toFile();
		if (!store.isDirectory()) {
			throw new IOException("failed to connect to master " + name.getAuthority());
		}
	}

	@Override
	public URI getUri() {
		return uri;
	}

	/** @return the capacity, used and remaining bytes of the store's disk */
	@Override
	public FsStatus getStatus(Path p) {
		return new FsStatus(store.getTotalSpace(), store.getTotalSpace() - store.getFreeSpace(), store.getFreeSpace());
	}

	private IOException unserved() {
		return new IOException("only the status is served");
	}

	@Override
	public FSDataInputStream open(Path f, int bufferSize) throws IOException {
		throw unserved();
	}

	@Override
	public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite, int bufferSize,
			short replication, long blockSize, Progressable progress) throws IOException {
		throw unserved();
	}

	@Override
	public FSDataOutputStream append(Path f, int bufferSize, Progressable progress) throws IOException {
		throw unserved();
	}

	@Override
	public boolean rename(Path src, Path dst) throws IOException {
		throw unserved();
	}

	@Override
	public boolean delete(Path f, boolean recursive) throws IOException {
		throw unserved();
	}

	@Override
	public FileStatus[] listStatus(Path f) throws IOException {
		throw unserved();
	}

	@Override
	public void setWorkingDirectory(Path dir) {
	}

	@Override
	public Path getWorkingDirectory() {
		return new Path(uri);
	}

	@Override
	public boolean mkdirs(Path f, FsPermission permission) throws IOException {
		throw unserved();
	}

	@Override
	public FileStatus getFileStatus(Path f) throws IOException {
		throw unserved();
	}
}
