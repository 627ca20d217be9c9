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
import alluxio.exception.ConnectionFailedException;
import alluxio.exception.FileAlreadyExistsException;
import alluxio.exception.FileDoesNotExistException;
import alluxio.exception.InvalidPathException;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * The file system of one master, kept in its store folder.
 */
public class BaseFileSystemMulti implements FileSystemMulti {

	/**
	 * Serves every call from the master's store folder on local disk instead of asking an Alluxio
	 * master: paths resolve under that folder and each operation maps onto a java.nio.file call.
	 */
	private final FileSystemContextMulti context;

	private BaseFileSystemMulti(FileSystemContextMulti context) {
		this.context = context;
	}

	public static class Factory {
		/** @return the file system of the context's master; fails when the master can't be reached */
		public static BaseFileSystemMulti get(FileSystemContextMulti context) throws ConnectionFailedException {
			context.acquireMasterClient().connect();
			return new BaseFileSystemMulti(context);
		}
	}

	private Path local(AlluxioURI uri) throws InvalidPathException {
		String path = uri.getPath();
		if (!path.startsWith("/")) {
			throw new InvalidPathException("path " + path + " is invalid.");
		}
		Path local = context.getStore().resolve(path.substring(1)).normalize();
		if (!local.startsWith(context.getStore())) {
			throw new InvalidPathException("path " + path + " is invalid.");
		}
		return local;
	}

	private Path existing(AlluxioURI uri) throws InvalidPathException, FileDoesNotExistException {
		Path local = local(uri);
		if (!Files.exists(local)) {
			throw new FileDoesNotExistException("path " + uri.getPath() + " does not exist.");
		}
		return local;
	}

	private void parentOf(AlluxioURI uri, Path local, boolean recursive) throws IOException, AlluxioException {
		Path parent = local.getParent();
		if (recursive) {
			Files.createDirectories(parent);
		} else if (!Files.isDirectory(parent)) {
			throw new FileDoesNotExistException("parent of " + uri.getPath() + " does not exist.");
		}
	}

	private static String childPath(String dir, String name) {
		return dir.endsWith("/") ? dir + name : dir + "/" + name;
	}

	@Override
	public FileOutStreamMulti createFile(AlluxioURI path) throws IOException, AlluxioException {
		return createFile(path, CreateFileOptions.defaults());
	}

	@Override
	public FileOutStreamMulti createFile(AlluxioURI path, CreateFileOptions options)
			throws IOException, AlluxioException {
		Path local = local(path);
		if (Files.exists(local)) {
			throw new FileAlreadyExistsException("path " + path.getPath() + " already exists.");
		}
		parentOf(path, local, options.isRecursive());
		return new FileOutStreamMulti(local);
	}

	@Override
	public void createDirectory(AlluxioURI path) throws IOException, AlluxioException {
		createDirectory(path, CreateDirectoryOptions.defaults());
	}

	@Override
	public void createDirectory(AlluxioURI path, CreateDirectoryOptions options)
			throws IOException, AlluxioException {
		Path local = local(path);
		if (Files.exists(local)) {
			if (options.isAllowExists() && Files.isDirectory(local)) {
				return;
			}
			throw new FileAlreadyExistsException("path " + path.getPath() + " already exists.");
		}
		parentOf(path, local, options.isRecursive());
		Files.createDirectory(local);
	}

	@Override
	public void delete(AlluxioURI path) throws IOException, AlluxioException {
		delete(path, DeleteOptions.defaults());
	}

	@Override
	public void delete(AlluxioURI path, DeleteOptions options) throws IOException, AlluxioException {
		Path local = existing(path);
		if (Files.isDirectory(local)) {
			try (Stream<Path> children = Files.list(local)) {
				// A non-empty directory without recursive fails here with plain AlluxioException,
				// where Alluxio throws its DirectoryNotEmptyException subtype.
				if (children.findAny().isPresent() && !options.isRecursive()) {
					throw new AlluxioException("directory " + path.getPath() + " is not empty.");
				}
			}
			try (Stream<Path> all = Files.walk(local)) {
				for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(p);
				}
			}
		} else {
			Files.delete(local);
		}
	}

	@Override
	public URIStatus getStatus(AlluxioURI path) throws IOException, AlluxioException {
		return new URIStatus(path.getPath(), existing(path));
	}

	@Override
	public List<URIStatus> listStatus(AlluxioURI path) throws IOException, AlluxioException {
		return listStatus(path, ListStatusOptions.defaults());
	}

	@Override
	public List<URIStatus> listStatus(AlluxioURI path, ListStatusOptions options)
			throws IOException, AlluxioException {
		Path local = existing(path);
		if (!Files.isDirectory(local)) {
			return Collections.singletonList(new URIStatus(path.getPath(), local));
		}
		List<URIStatus> list = new ArrayList<URIStatus>();
		try (DirectoryStream<Path> children = Files.newDirectoryStream(local)) {
			for (Path child : children) {
				list.add(new URIStatus(childPath(path.getPath(), child.getFileName().toString()), child));
			}
		}
		return list;
	}

	@Override
	public FileInStreamMulti openFile(AlluxioURI path) throws IOException, AlluxioException {
		return openFile(path, OpenFileOptions.defaults());
	}

	@Override
	public FileInStreamMulti openFile(AlluxioURI path, OpenFileOptions options)
			throws IOException, AlluxioException {
		Path local = existing(path);
		if (Files.isDirectory(local)) {
			throw new FileDoesNotExistException("path " + path.getPath() + " is a directory.");
		}
		return new FileInStreamMulti(local);
	}

	@Override
	public void rename(AlluxioURI src, AlluxioURI dst) throws IOException, AlluxioException {
		Path from = existing(src);
		Path to = local(dst);
		if (Files.exists(to)) {
			throw new FileAlreadyExistsException("path " + dst.getPath() + " already exists.");
		}
		parentOf(dst, to, false);
		Files.move(from, to);
	}
}
