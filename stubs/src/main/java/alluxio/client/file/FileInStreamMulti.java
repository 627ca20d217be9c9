/*
 * Stand-in for the maker's multi-master fork of the Alluxio 1.x client, which no registry serves
 * and whose master does not run here: each master host:port has a store, the local folder
 * <synevex.stubs.dir, default java.io.tmpdir>/alluxio/<host_port>, made by the hosts' launcher.
 */
package alluxio.client.file;

import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads a file of the store.
 */
public class FileInStreamMulti extends FilterInputStream {

	FileInStreamMulti(Path file) throws IOException {
		super(Files.newInputStream(file));
	}
}
