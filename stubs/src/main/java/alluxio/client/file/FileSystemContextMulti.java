/*
 * Stand-in for the maker's multi-master fork of the Alluxio 1.x client, which no registry serves
 * and whose master does not run here: each master host:port has a store, the local folder
 * <synevex.stubs.dir, default java.io.tmpdir>/alluxio/<host_port>, made by the hosts' launcher.
 */
package alluxio.client.file;

import alluxio.client.ClientContextMulti;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The client's link to one master: its store folder.
 */
public class FileSystemContextMulti {

	private final String master;

	private final Path store;

	public FileSystemContextMulti(ClientContextMulti context) {
		master = context.getConf().get("alluxio.master.hostname") + ":" + context.getConf().get("alluxio.master.port");
		store = storeOf(master);
	}

	/** @return the store folder of a master host:port */
	public static Path storeOf(String master) {
		return Paths.get(System.getProperty("synevex.stubs.dir", System.getProperty("java.io.tmpdir")), "alluxio",
				master.replace(':', '_'));
	}

	String getMaster() {
		return master;
	}

	Path getStore() {
		return store;
	}

	public FileSystemMasterClient acquireMasterClient() {
		return new FileSystemMasterClient(this);
	}

	/** Hands a master client back: here each is made on demand and holds nothing. */
	public void releaseMasterClient(FileSystemMasterClient masterClient) {
	}

	public void close() {
	}
}
