/*
 * Maps the file-store API inherited from ExportAndImport onto Apache Ignite's IGFS. Each operation
 * turns its string argument into an IgfsPath and calls the shared igfs handle. setConfig must run
 * first: it stops any earlier node, starts an Ignite client node, and opens the named file system.
 * The node is configured either from a Spring XML bean (IgfsConfig) or from settings assembled in
 * code (IgfsApiConfig). File ids are the same strings as paths, so each ById method delegates to
 * its path counterpart. createCloudFile turns IGFS entries into the CloudFile records returned by
 * the lookup and listing methods.
 */
package com.synevex.sdk.cloudfs.ignite;

import com.google.common.collect.Lists;
import com.synevex.sdk.cloudfs.CloudFile;
import com.synevex.sdk.cloudfs.ExportAndImport;
import com.synevex.sdk.cloudfs.FSStatus;
import com.synevex.sdk.cloudfs.IFsConfig;
import com.synevex.sdk.cloudfs.ScrollFiles;
import com.synevex.sdk.cloudindexdb.ICloudIndexClient;
import com.synevex.sdk.cloudindexdb.exception.InitException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.curator.retry.RetryNTimes;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteFileSystem;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.eviction.igfs.IgfsPerBlockLruEvictionPolicy;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.FileSystemConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.hadoop.fs.CachingHadoopFileSystemFactory;
import org.apache.ignite.hadoop.fs.IgniteHadoopIgfsSecondaryFileSystem;
import org.apache.ignite.igfs.IgfsFile;
import org.apache.ignite.igfs.IgfsPath;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.zk.TcpDiscoveryZookeeperIpFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IgfsClient extends ExportAndImport {
	
	private static Logger log = LoggerFactory.getLogger(IgfsClient.class);
	
	/**
	 * Both fields are assigned by setConfig; every file method dereferences igfs, so none of them
	 * work before setConfig succeeds.
	 */
	private Ignite ignite = null;
	private IgniteFileSystem igfs = null;
	/**
	 * The last config given to setConfig. It is stored before the node starts, so it is kept even
	 * when startup throws.
	 */
	private IFsConfig config;
	
	/**
	 * The id, path and tfsname fields all hold the full path string, and parent holds the parent
	 * path string. The date is the time of this call, not a time read from IGFS. Callers supply
	 * length and isFile; directories get 0.
	 */
	private CloudFile createCloudFile(IgfsPath path, long length, boolean isFile) throws IOException {
		CloudFile file = new CloudFile();
		file.setDate(new Date());
		file.setName(path.name());
		file.setDelflag(false);
		file.setFile(isFile);
		file.setId(path.toString());
		file.setLength(length);
		file.setParent(path.parent().toString());
		file.setPath(path.toString());
		file.setTfsname(path.toString());
		file.setToken("");
		return file;
	}
	
	/**
	 * Seeks only when offset is non-zero and then copies exactly length bytes through a 1 KB
	 * buffer. readFully throws EOFException if the file ends first, so on success the returned
	 * total equals length.
	 */
	private long write(RandomAccessFile file, long offset, long length, OutputStream os) throws IOException {
		if (offset != 0) {
			file.seek(offset);
		}

		long total = 0;
		byte[] bs = new byte[1024];
		long len = length;
		// For example, length 2500 copies 1024, then 1024, then the last 452 bytes, for a total of
		// 2500.
		while (len > 0) {
			if (len > 1024) {
				file.readFully(bs);
				os.write(bs);
				total += 1024;
				len -= 1024;
			} else {
				file.readFully(bs, 0, (int) len);
				os.write(bs, 0, (int) len);
				total += len;
				len = 0;
			}
		}
		return total;
	}

	/**
	 * Unlike getFile, this passes igfs.size for directories as well as for files, rather than 0.
	 */
	@Override
	public CloudFile getFileById(String id) throws Exception {
		IgfsPath path = new IgfsPath(id);
		IgfsFile file = igfs.info(path);
		return createCloudFile(path, igfs.size(path), file.isFile());
	}

	@Override
	public CloudFile getFile(String path, String name) throws Exception {
		IgfsPath file = new IgfsPath(new IgfsPath(path), name);
		IgfsFile f = igfs.info(file);
		if (f.isFile()) {
			return createCloudFile(file, igfs.size(file), true);
		} else {
			return createCloudFile(file, 0, false);
		}
	}

	/**
	 * Creates dst with overwrite enabled, replacing any existing file, and copies the stream in 2
	 * KB chunks. The input stream is not closed here; the caller owns it. The returned id is dst
	 * unchanged.
	 */
	@Override
	public String saveFileWithDir(InputStream in, String dst)
			throws Exception {
		final IgfsPath path = new IgfsPath(dst);
		try (OutputStream os = igfs.create(path, true);) {
			byte[] buf = new byte[1024 * 2];
			int len = -1;
			while((len = in.read(buf)) != -1) {
				os.write(buf, 0, len);
			}
		}
		return dst;
	}

	/**
	 * Opens the local file and closes it in the finally block, even when the upload throws.
	 */
	@Override
	public String saveFileWithDir(String local, String dst) throws Exception {
		InputStream in = null;
		try {
			in = new FileInputStream(local);
			return saveFileWithDir(in, dst);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Joins dir and name with a slash, so dir "/a" and name "b.txt" are written to "/a/b.txt".
	 */
	@Override
	public String saveFile(InputStream in, String name, String dir)
			throws Exception {
		return saveFileWithDir(in, dir + "/" + name);
	}

	@Override
	public String saveFile(String local, String dst) throws Exception {
		return saveFileWithDir(local, dst);
	}

	/**
	 * The delete is recursive, so a directory is removed with all its contents.
	 */
	@Override
	public boolean deleteFile(String tfsName) throws Exception {
		return igfs.delete(new IgfsPath(tfsName), true);
	}

	@Override
	public boolean deleteFileById(String id) throws Exception {
		return igfs.delete(new IgfsPath(id), true);
	}

	/**
	 * Keeps the parent and replaces only the last name, so "/a/b.txt" renamed to "c.txt" becomes
	 * "/a/c.txt". It always returns true; failures come back as exceptions.
	 */
	@Override
	public boolean rename(String filePath, String fileName) throws Exception {
		final IgfsPath src = new IgfsPath(filePath);
		igfs.rename(src, new IgfsPath(src.parent(), fileName));
		return true;
	}

	@Override
	public boolean renameById(String id, String fileName) throws Exception {
		final IgfsPath src = new IgfsPath(id);
		igfs.rename(src, new IgfsPath(src.parent(), fileName));
		return true;
	}

	/**
	 * Copies the file into os in 2 KB chunks without closing os. Any exception is logged and
	 * turned into a false result, and bytes already written to os stay there.
	 */
	@Override
	public boolean fetchFile(String tfsName, OutputStream os) throws Exception {
		try(InputStream is = igfs.open(new IgfsPath(tfsName));) {
			byte[] buf = new byte[1024 * 2];
			int len = -1;
			while((len = is.read(buf)) != -1) {
				os.write(buf, 0, len);
			}
			return true;
		} catch (Exception e) {
			log.error("failed to fetch file: " + tfsName, e);
			return false;
		}
	}

	/**
	 * The local file is created or truncated before the fetch starts and is not removed when the
	 * fetch returns false.
	 */
	@Override
	public boolean fetchFile(String filePath, String localFile)
			throws Exception {
		final OutputStream os = new FileOutputStream(localFile);
		boolean flag = false;
		try {
			flag = fetchFile(filePath, os);
		} finally {
			os.close();
		}
		return flag;
	}

	@Override
	public boolean fetchFileById(String id, String localFile) throws Exception {
		return fetchFile(id, localFile);
	}

	@Override
	public boolean fetchFileById(String id, OutputStream fos) throws Exception {
		return fetchFile(id, fos);
	}

	/**
	 * Buffers the whole file in memory and returns null when fetchFile reports failure.
	 */
	@Override
	public byte[] fetchFileContent(String path) throws Exception {
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		if (!fetchFile(path, os)) {
			return null;
		}
		byte[] bs = os.toByteArray();
		os.close();
		return bs;
	}

	@Override
	public byte[] fetchFileContentById(String id) throws Exception {
		return fetchFileContent(id);
	}

	/**
	 * Lists only the direct children of the directory that are regular files; subdirectories are
	 * skipped.
	 */
	@Override
	public List<CloudFile> listFiles(String file) throws Exception {
		Collection<IgfsFile> files = igfs.listFiles(new IgfsPath(file));
		List<CloudFile> list = Lists.newArrayList();
		if (files != null && !files.isEmpty()) {
			files.stream().filter(IgfsFile::isFile).
				forEach(igfsFile -> {
					IgfsPath path = igfsFile.path();
					try {
						list.add(createCloudFile(path, igfs.size(path), igfs.info(path).isFile()));
					} catch (IOException e) {
						// The lambda cannot throw a checked IOException, so it is wrapped. The
						// wrapped exception leaves listFiles and drops the whole list.
						throw new UncheckedIOException(e);
					}
			});
		}
		return list;
	}

	@Override
	public List<CloudFile> listFiles(String path, String file) throws Exception {
		Collection<IgfsFile> files = igfs.listFiles(new IgfsPath(path));
		List<CloudFile> list = Lists.newArrayList();
		if (files != null && !files.isEmpty()) {
			files.stream().filter(IgfsFile::isFile).
				forEach(igfsFile -> {
					IgfsPath p = igfsFile.path();
					// This is a case-sensitive substring match: "log" matches both "app.log" and
					// "login.txt", and an empty string matches every file.
					if (p.name().contains(file)) {
						try {
							list.add(createCloudFile(p, igfs.size(p), igfsFile.isFile()));
						} catch (IOException e) {
							throw new UncheckedIOException(e);
						}
					}
			});
		}
		return list;
	}

	/**
	 * Pages over the full listing. When from + size reaches past the end, the page is cut at the
	 * list end. The result is a subList view of a new list.
	 */
	@Override
	public List<CloudFile> listFiles(String file, int from, int size)
			throws Exception {
		List<CloudFile> list = listFiles(file);
		// With 10 entries, from 8 and size 5 give 13, which is not below 10, so entries 8 and 9
		// are returned. From 12 gives subList(10, 10), which is empty.
		if ((from + size) < list.size()) {
			return list.subList(from, from + size);
		} else {
			return list.subList(Math.min(from, list.size()), list.size());
		}
	}

	@Override
	public List<CloudFile> listFiles(String path, String file, int from,
			int size) throws Exception {
		List<CloudFile> list = listFiles(path, file);
		if ((from + size) < list.size()) {
			return list.subList(from, from + size);
		} else {
			return list.subList(Math.min(from, list.size()), list.size());
		}
	}

	/**
	 * Uses the same filter as listFiles(path, file) without building CloudFile records, so it
	 * counts only regular files whose names contain file.
	 */
	@Override
	public long countFiles(String path, String file) throws Exception {
		Collection<IgfsFile> files = igfs.listFiles(new IgfsPath(path));
		long count = 0;
		if (files != null && !files.isEmpty()) {
			count = files.stream().filter(IgfsFile::isFile).
				filter(igfsFile -> {
					IgfsPath p = igfsFile.path();
					return p.name().contains(file);
			}).count();
		}
		return count;
	}

	/**
	 * Unlike countFiles, this has no isFile filter, so matching directories are counted too.
	 */
	@Override
	public long count(String path, String file) throws Exception {
		Collection<IgfsFile> files = igfs.listFiles(new IgfsPath(path));
		long count = 0;
		if (files != null && !files.isEmpty()) {
			count = files.stream().
				filter(igfsFile -> {
					IgfsPath p = igfsFile.path();
					return p.name().contains(file);
			}).count();
		}
		return count;
	}

	/**
	 * Streams src into dst through saveFileWithDir, overwriting dst, and closes the source stream
	 * in the finally block.
	 */
	@Override
	public boolean cpFile(String src, String dst) throws Exception {
		final InputStream is = igfs.open(new IgfsPath(src));
		try {
			saveFileWithDir(is, dst);
		} finally {
			is.close();
		}
		return true;
	}

	/**
	 * Creates missing parent directories as well, and returns the given path unchanged.
	 */
	@Override
	public String mkDirs(String path) throws IOException {
		IgfsPath p = new IgfsPath(path);
		if (!igfs.exists(p)) {
			igfs.mkdirs(p);
		}
		return path;
	}

	@Override
	public String mkDir(String path) throws IOException {
		return mkDirs(path);
	}

	/**
	 * Joins with a slash, so parent "/a" and dir "b" create "/a/b".
	 */
	@Override
	public String mkDir(String parentId, String dir) throws Exception {
		return mkDir(parentId + "/" + dir);
	}

	/**
	 * The delete is recursive, and its boolean result is dropped.
	 */
	@Override
	public void rmDir(String path) throws IOException {
		igfs.delete(new IgfsPath(path), true);
	}

	@Override
	public void rmDirById(String id) throws Exception {
		rmDir(id);
	}

	/**
	 * Lists only the root's immediate subdirectories, with length 0.
	 */
	@Override
	public List<CloudFile> listAllDir() throws Exception {
		Collection<IgfsFile> files = igfs.listFiles(new IgfsPath("/"));
		List<CloudFile> list = Lists.newArrayList();
		if (files != null && !files.isEmpty()) {
			files.stream().filter(IgfsFile::isDirectory).
				forEach(igfsFile -> {
					IgfsPath p = igfsFile.path();
					try {
						list.add(createCloudFile(p, 0, false));
					} catch (IOException e) {
						// An IOException is printed and that entry is skipped, while the rest of
						// the listing continues, unlike the file listings, which throw.
						e.printStackTrace();
					}
			});
		}
		return list;
	}

	/**
	 * Returns only the files sitting directly under the root; nested files are not included.
	 */
	@Override
	public List<CloudFile> listAllFiles() throws Exception {
		Collection<IgfsFile> files = igfs.listFiles(new IgfsPath("/"));
		List<CloudFile> list = Lists.newArrayList();
		if (files != null && !files.isEmpty()) {
			files.stream().filter(IgfsFile::isFile).
				forEach(igfsFile -> {
					IgfsPath p = igfsFile.path();
					try {
						list.add(createCloudFile(p, igfs.size(p), true));
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
			});
		}
		return list;
	}

	/**
	 * Returns the direct subdirectories of path, each with length 0.
	 */
	@Override
	public List<CloudFile> listDir(String path) throws Exception {
		Collection<IgfsFile> files = igfs.listFiles(new IgfsPath(path));
		List<CloudFile> list = Lists.newArrayList();
		if (files != null && !files.isEmpty()) {
			files.stream().filter(IgfsFile::isDirectory).
				forEach(igfsFile -> {
					IgfsPath p = igfsFile.path();
					try {
						list.add(createCloudFile(p, 0, false));
					} catch (IOException e) {
						e.printStackTrace();
					}
			});
		}
		return list;
	}

	@Override
	public List<CloudFile> listDirById(String id) throws Exception {
		return listDir(id);
	}

	/**
	 * Returns files with their sizes and directories with length 0 in one list; an entry that
	 * fails is printed and skipped.
	 */
	@Override
	public List<CloudFile> listFileAndDir(String path) throws Exception {
		Collection<IgfsFile> files = igfs.listFiles(new IgfsPath(path));
		List<CloudFile> list = Lists.newArrayList();
		if (files != null && !files.isEmpty()) {
			files.stream().
				forEach(igfsFile -> {
					IgfsPath p = igfsFile.path();
					try {
						if (igfsFile.isFile()) {
							list.add(createCloudFile(p, igfs.size(p), true));
						} else {
							list.add(createCloudFile(p, 0, false));
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
			});
		}
		return list;
	}

	@Override
	public List<CloudFile> listFileAndDirById(String id) throws Exception {
		return listFileAndDir(id);
	}

	@Override
	public boolean renameDir(String path, String name) throws Exception {
		return rename(path, name);
	}

	@Override
	public boolean renameDirById(String id, String name) throws Exception {
		return rename(id, name);
	}

	/**
	 * Closes the running node before setConfig starts a node from the new settings.
	 */
	@Override
	public void reset(IFsConfig config) throws InitException {
		ignite.close();
		setConfig(config);
	}

	/**
	 * Replaces the current node: the old one is stopped first, then a new client node is started
	 * from either config type. The igfs handle is taken from that node by file-system name. Any
	 * failure is logged and rethrown as InitException with the cause attached.
	 */
	@Override
	public void setConfig(IFsConfig config) throws InitException {
		if (ignite != null) {
			// The false argument lets jobs that are still running finish instead of being
			// cancelled.
			Ignition.stop(ignite.name(), false);
			ignite.close();
		}
		if (config instanceof IgfsConfig) {
			this.config = config;
			IgfsConfig conf = (IgfsConfig)config;
			try {
				// Loads a complete IgniteConfiguration bean from the Spring XML file and forces
				// client mode on it.
				IgniteConfiguration cfg = Ignition.loadSpringBean(conf.getSpringXmlPath(), conf.getBeanName());
				cfg.setClientMode(true);
				Ignition.setClientMode(true);
				ignite = Ignition.start(cfg);
				igfs = ignite.fileSystem(conf.getIgfsName());
			} catch (Exception e) {
				log.error("failed to init Igfs Client with sping xml file: " + conf.getSpringXmlPath(), e);
				throw new InitException("failed to init Igfs Client with sping xml file: " + conf.getSpringXmlPath(), e);
			}
		} else if (config instanceof IgfsApiConfig) {
			this.config = config;
			IgfsApiConfig conf = (IgfsApiConfig)config;
			try {
				IgniteConfiguration cfg = new IgniteConfiguration();
				cfg.setClientMode(true);
				// A random instance name lets several clients run in one JVM, since Ignition needs
				// a distinct name for each node it starts.
				cfg.setGridName(UUID.randomUUID().toString());
				TcpDiscoveryZookeeperIpFinder finder = new TcpDiscoveryZookeeperIpFinder();
				finder.setZkConnectionString(conf.getZkConnectionString());
				// The Curator policy retries a ZooKeeper connection 3 times, waiting 1000 ms
				// between tries.
				finder.setRetryPolicy(new RetryNTimes(3, 1000));
				cfg.setDiscoverySpi(new TcpDiscoverySpi().setIpFinder(finder));

				CacheConfiguration metaCache = new CacheConfiguration();
				metaCache.setAtomicityMode(conf.getMetaCacheAtomicityMode());
				metaCache.setCacheMode(conf.getMetaCacheMode());
				metaCache.setName(conf.getMetaCacheName());

				CacheConfiguration dataCache = new CacheConfiguration();
				dataCache.setAtomicityMode(conf.getDataCacheAtomicityMode());
				// Evicts data blocks least recently used first once either the byte limit or the
				// block-count limit from the config is exceeded.
				IgfsPerBlockLruEvictionPolicy policy = new IgfsPerBlockLruEvictionPolicy(conf.getDataCacheMaxSize(), conf.getDataCacheMaxBlocks());
				dataCache.setEvictionPolicy(policy);
				// Eviction policies act on the on-heap layer, so on-heap caching is turned on for
				// the data cache.
				dataCache.setOnheapCacheEnabled(true);
				dataCache.setName(conf.getDataCacheName());

				FileSystemConfiguration fileSystemCfg = new FileSystemConfiguration();
				fileSystemCfg.setName(conf.getIgfsName());
				fileSystemCfg.setMetaCacheConfiguration(metaCache);
				fileSystemCfg.setDataCacheConfiguration(dataCache);
				fileSystemCfg.setBlockSize(conf.getBlockSize());

				// Puts a Hadoop file system at the configured URI behind IGFS as its secondary
				// file system.
				CachingHadoopFileSystemFactory fac = new CachingHadoopFileSystemFactory();
				fac.setUri(conf.getHdfsUri());

				IgniteHadoopIgfsSecondaryFileSystem secondaryFileSystem = new IgniteHadoopIgfsSecondaryFileSystem();
				secondaryFileSystem.setFileSystemFactory(fac);
				fileSystemCfg.setSecondaryFileSystem(secondaryFileSystem);

				cfg.setFileSystemConfiguration(new FileSystemConfiguration[]{ fileSystemCfg });

				Ignition.setClientMode(true);
				ignite = Ignition.start(cfg);

				igfs = ignite.fileSystem(conf.getIgfsName());
			} catch (Exception e) {
				log.error("failed to init Igfs Client with config: " + conf, e);
				throw new InitException("failed to init Igfs Client with config: " + conf, e);
			}
		} else {
			// Any other IFsConfig type is rejected. The old node has already been stopped by this
			// point.
			throw new InitException("the given config is not instance of IgfsConfig but is instance of " + config.getClass());
		}
	}

	@Override
	public boolean exist(String path) throws Exception {
		return igfs.exists(new IgfsPath(path));
	}

	/**
	 * Returns an open IGFS stream, which the caller must close.
	 */
	@Override
	public InputStream getInputStream(String tfsName) throws Exception {
		return igfs.open(new IgfsPath(tfsName));
	}

	/**
	 * Closes the node if one was started; the igfs field keeps its reference.
	 */
	@Override
	public void close() throws IOException {
		if (ignite != null) {
			ignite.close();
		}
	}

	/**
	 * Used space comes from igfs.usedSpaceSize(), and capacity is the size that IGFS reports for
	 * the root path.
	 */
	@Override
	public FSStatus getStatus() throws IOException {
		FSStatus status = new FSStatus();
		status.setUsed(igfs.usedSpaceSize());
		status.setCapacity(igfs.size(new IgfsPath("/")));
		return status;
	}

	@Override
	public ICloudIndexClient getCloudIndexClient() {
		return null;
	}

	@Override
	public String getCloudIndexName() {
		return null;
	}

	@Override
	public String getCloudIndexDocType() {
		return null;
	}

	@Override
	public InputStream getInputStreamFromFs(String tfsName) throws Exception {
		return getInputStream(tfsName);
	}

	/**
	 * Creates or overwrites path + "/" + name and fills it with length bytes starting at offset in
	 * the local file. For example, offset 4096 and length 2500 copy bytes 4096 to 6595. Returns
	 * true, or throws on failure.
	 */
	@Override
	public boolean write2Fs(RandomAccessFile file, long offset, long length,
			String name, String path) throws Exception {
		try (OutputStream os = igfs.create(new IgfsPath(path + "/" + name), true);) {
			write(file, offset, length, os);
		}
		return true;
	}

	@Override
	public List<CloudFile> getDirs(String path) throws Exception {
		return listDir(path);
	}

	@Override
	public ScrollFiles scroll(String path, long timeout, int pageSize)
			throws Exception {
		return null;
	}

	@Override
	public ScrollFiles scrollDel(long timeout, int pageSize)
			throws Exception {
		return null;
	}

	@Override
	public Map<String, Boolean> bulkSave(String localPath, String targetPath,
			boolean useDir) throws Exception {
		return null;
	}

	/**
	 * Ids and paths are the same strings here, so the path is returned unchanged.
	 */
	@Override
	public String getFileId(String path) throws Exception {
		return path;
	}

	@Override
	public IFsConfig getConfig() {
		return config;
	}

}
