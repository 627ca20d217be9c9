/*
 * Stand-in for TFS's Java client (com.taobao.common.tfs), which no registry serves.
 * Each nameserver address (setMasterIP) has a store: the folder
 * <synevex.stubs.dir, default java.io.tmpdir>/tfs/<host_port>, made by the hosts' launcher.
 * Saved files go there under TFS-style names; fetch, stat and unlink work on them.
 * A nameserver address with no store folder is unreachable, and so is any store once the manager is destroyed.
 */
package com.taobao.common.tfs;

import com.taobao.common.tfs.impl.TfsSession;
import com.taobao.common.tfs.packet.FileInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class DefaultTfsManager {

	private String masterIP;

	private char tfsClusterIndex = '1';

	private boolean destroyed;

	public DefaultTfsManager() {
	}

	public DefaultTfsManager(boolean init) {
	}

	/** @return the store folder of a nameserver address */
	public static Path storeOf(String masterIP) {
		return Paths.get(System.getProperty("synevex.stubs.dir", System.getProperty("java.io.tmpdir")), "tfs",
				masterIP.replace(':', '_'));
	}

	private Path store() {
		Path store = storeOf(masterIP);
		return Files.isDirectory(store) && !destroyed ? store : null;
	}

	private Path file(String tfsFileName) {
		Path store = store();
		if (store == null || tfsFileName == null || !tfsFileName.matches("[TL][0-9A-Za-z]+")) {
			return null;
		}
		Path file = store.resolve(tfsFileName);
		return Files.isRegularFile(file) ? file : null;
	}

	private String newName() {
		return "T" + tfsClusterIndex + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	}

	public void setMasterIP(String masterIP) {
		this.masterIP = masterIP;
	}

	public void setMaxCacheItemCount(int maxCacheItemCount) {
	}

	public void setMaxCacheTime(int maxCacheTime) {
	}

	public void setMaxWaitThread(int maxWaitThread) {
	}

	public void setTfsClusterIndex(char tfsClusterIndex) {
		this.tfsClusterIndex = tfsClusterIndex;
	}

	public void setTimeout(int timeout) {
	}

	/** @return the new file's TFS name, null when the store can't be reached */
	public String saveFile(byte[] data, String tfsFileName, String tfsSuffix) {
		Path store = store();
		if (store == null) {
			return null;
		}
		try {
			String name = newName();
			Files.write(store.resolve(name), data);
			return name;
		} catch (IOException e) {
			return null;
		}
	}

	public String saveFile(String localFileName, String tfsFileName, String tfsSuffix) {
		try {
			return saveFile(Files.readAllBytes(Paths.get(localFileName)), tfsFileName, tfsSuffix);
		} catch (IOException e) {
			return null;
		}
	}

	public boolean fetchFile(String tfsFileName, String tfsSuffix, OutputStream output) {
		Path file = file(tfsFileName);
		if (file == null) {
			return false;
		}
		try {
			Files.copy(file, output);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean fetchFile(String tfsFileName, String tfsSuffix, String localFileName) {
		Path file = file(tfsFileName);
		if (file == null) {
			return false;
		}
		try {
			Files.copy(file, new File(localFileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** @return the file's information, null when it isn't there */
	public FileInfo statFile(String tfsFileName, String tfsSuffix) {
		return file(tfsFileName) == null ? null : new FileInfo();
	}

	public boolean unlinkFile(String tfsFileName, String tfsSuffix) {
		Path file = file(tfsFileName);
		try {
			return file != null && Files.deleteIfExists(file);
		} catch (IOException e) {
			return false;
		}
	}

	/** @return the session with the nameserver: cluster index '0' when it can't be reached */
	public TfsSession getTfsSession() {
		return new TfsSession(store() == null ? '0' : tfsClusterIndex);
	}

	public void destroy() {
		destroyed = true;
	}
}
