/*
 * Stand-in for the maker's multi-master fork of the Alluxio 1.x client, which no registry serves
 * and whose master does not run here: each master host:port has a store, the local folder
 * <synevex.stubs.dir, default java.io.tmpdir>/alluxio/<host_port>, made by the hosts' launcher.
 */
package alluxio.client.file.options;

import alluxio.client.WriteType;

public class CreateFileOptions {

	private boolean recursive;

	public static CreateFileOptions defaults() {
		return new CreateFileOptions();
	}

	public boolean isRecursive() {
		return recursive;
	}

	public CreateFileOptions setRecursive(boolean recursive) {
		this.recursive = recursive;
		return this;
	}

	public CreateFileOptions setWriteType(WriteType writeType) {
		return this;
	}
}
