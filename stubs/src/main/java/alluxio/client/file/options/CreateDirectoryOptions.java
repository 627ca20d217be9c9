/*
 * Stand-in for the maker's multi-master fork of the Alluxio 1.x client, which no registry serves
 * and whose master does not run here: each master host:port has a store, the local folder
 * <synevex.stubs.dir, default java.io.tmpdir>/alluxio/<host_port>, made by the hosts' launcher.
 */
package alluxio.client.file.options;

import alluxio.client.WriteType;

public class CreateDirectoryOptions {

	private boolean recursive;

	private boolean allowExists;

	public static CreateDirectoryOptions defaults() {
		return new CreateDirectoryOptions();
	}

	public boolean isRecursive() {
		return recursive;
	}

	public CreateDirectoryOptions setRecursive(boolean recursive) {
		this.recursive = recursive;
		return this;
	}

	public boolean isAllowExists() {
		return allowExists;
	}

	public CreateDirectoryOptions setAllowExists(boolean allowExists) {
		this.allowExists = allowExists;
		return this;
	}

	public CreateDirectoryOptions setWriteType(WriteType writeType) {
		return this;
	}
}
