/*
 * Stand-in for the maker's multi-master fork of the Alluxio 1.x client, which no registry serves
 * and whose master does not run here: each master host:port has a store, the local folder
 * <synevex.stubs.dir, default java.io.tmpdir>/alluxio/<host_port>, made by the hosts' launcher.
 */
package alluxio.client.file;

import alluxio.exception.ConnectionFailedException;

import java.nio.file.Files;

import org.apache.thrift.TException;

/**
 * The client of the master's file system service.
 */
public class FileSystemMasterClient {

	private final FileSystemContextMulti context;

	FileSystemMasterClient(FileSystemContextMulti context) {
		this.context = context;
	}

	public void connect() throws ConnectionFailedException {
		if (!Files.isDirectory(context.getStore())) {
			throw new ConnectionFailedException("failed to connect to master " + context.getMaster());
		}
	}

	/** @return the under file system's address: the store folder as a file: URI */
	public String getUfsAddress() throws TException {
		return context.getStore().toUri().toString();
	}

	public void disconnect() {
	}
}
