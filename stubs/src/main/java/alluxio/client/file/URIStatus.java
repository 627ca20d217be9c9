/*
 * Stand-in for the maker's multi-master fork of the Alluxio 1.x client, which no registry serves
 * and whose master does not run here: each master host:port has a store, the local folder
 * <synevex.stubs.dir, default java.io.tmpdir>/alluxio/<host_port>, made by the hosts' launcher.
 */
package alluxio.client.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * The status of a file or directory of the store.
 */
public class URIStatus {

	private final String path;

	private final String name;

	private final long length;

	private final long creationTimeMs;

	private final boolean folder;

	private final long fileId;

	URIStatus(String path, Path file) throws IOException {
		BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
		this.path = path;
		this.name = path.substring(path.lastIndexOf('/') + 1);
		this.folder = attributes.isDirectory();
		this.length = folder ? 0 : attributes.size();
		this.creationTimeMs = attributes.creationTime().toMillis();
		this.fileId = ((Number) Files.getAttribute(file, "unix:ino")).longValue();
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public long getLength() {
		return length;
	}

	public long getCreationTimeMs() {
		return creationTimeMs;
	}

	public boolean isFolder() {
		return folder;
	}

	public long getFileId() {
		return fileId;
	}

	/** @return the time to live: -1, none */
	public long getTtl() {
		return -1;
	}
}
