/*
 * Stand-in for the maker's multi-master fork of the Alluxio 1.x client, which no registry serves
 * and whose master does not run here: each master host:port has a store, the local folder
 * <synevex.stubs.dir, default java.io.tmpdir>/alluxio/<host_port>, made by the hosts' launcher.
 */
package alluxio.client.file;

import alluxio.AlluxioURI;
import alluxio.client.file.options.CreateDirectoryOptions;
import alluxio.client.file.options.CreateFileOptions;
import alluxio.client.file.options.DeleteOptions;
import alluxio.client.file.options.ListStatusOptions;
import alluxio.client.file.options.OpenFileOptions;
import alluxio.exception.AlluxioException;

import java.io.IOException;
import java.util.List;

/**
 * The file system of one master.
 */
public interface FileSystemMulti {

	FileOutStreamMulti createFile(AlluxioURI path) throws IOException, AlluxioException;

	FileOutStreamMulti createFile(AlluxioURI path, CreateFileOptions options) throws IOException, AlluxioException;

	void createDirectory(AlluxioURI path) throws IOException, AlluxioException;

	void createDirectory(AlluxioURI path, CreateDirectoryOptions options) throws IOException, AlluxioException;

	void delete(AlluxioURI path) throws IOException, AlluxioException;

	void delete(AlluxioURI path, DeleteOptions options) throws IOException, AlluxioException;

	URIStatus getStatus(AlluxioURI path) throws IOException, AlluxioException;

	List<URIStatus> listStatus(AlluxioURI path) throws IOException, AlluxioException;

	List<URIStatus> listStatus(AlluxioURI path, ListStatusOptions options) throws IOException, AlluxioException;

	FileInStreamMulti openFile(AlluxioURI path) throws IOException, AlluxioException;

	FileInStreamMulti openFile(AlluxioURI path, OpenFileOptions options) throws IOException, AlluxioException;

	void rename(AlluxioURI src, AlluxioURI dst) throws IOException, AlluxioException;
}
