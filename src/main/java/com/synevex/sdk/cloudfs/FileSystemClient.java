/*
 * Keeps files and directories in three backends: a storage client holds the content, and a
 * database client and an index client each hold a metadata record. Lookups by path or id ask the
 * index first and fall back to the database. Creating anything writes storage first, then the
 * database row, then the index entry, and removes the stored content or directory if a metadata
 * write fails. Deletes and renames run database, index, storage in that order, and put the old
 * index entry back if the storage step fails. Records are plain maps that BeanUtils copies into
 * CloudFile objects.
 */
package com.synevex.sdk.cloudfs;

import com.synevex.sdk.cloudfs.bigfile.BigFileConfig;
import com.synevex.sdk.cloudfs.bigfile.BigFileSystemClient;
import com.synevex.sdk.cloudfs.exception.DeleteFileException;
import com.synevex.sdk.cloudfs.exception.DirExistException;
import com.synevex.sdk.cloudfs.exception.DirNotExistException;
import com.synevex.sdk.cloudfs.exception.FileExistException;
import com.synevex.sdk.cloudfs.exception.FileNotExistException;
import com.synevex.sdk.cloudfs.exception.SaveDirException;
import com.synevex.sdk.cloudfs.exception.SaveFileException;
import com.synevex.sdk.cloudfs.smallfile.SmallFileConfig;
import com.synevex.sdk.cloudfs.smallfile.SmallFileSystemClient;
import com.synevex.sdk.cloudindexdb.ICloudIndexClient;
import com.synevex.sdk.cloudindexdb.ScrollResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FileSystemClient extends ExportAndImport{
	
	static{
		 // Registered once, at class load, so that every BeanUtils.populate call in map2CloudFile
		 // can turn a record's date value into a Date property; the registration is global to
		 // ConvertUtils.
		 ConvertUtils.register(new DateTimeConverter(), Date.class);
	}
	
	private static final Logger log = LoggerFactory.getLogger(FileSystemClient.class);
	
	/**
	 * Asked first in every lookup; list, count and scroll calls use it alone, with no database
	 * fallback.
	 */
	private IIndexClient indexClient;
	
	private IFileSystemClient fileSystemClient;
	
	private IDatabaseClient databaseClient;
	
	/**
	 * Set only by init and only returned by getConfig.
	 */
	private IFsConfig config;
	
	/**
	 * Leaves all three clients null, so init or the three setters must run before any other
	 * method.
	 */
	public FileSystemClient() {
	}
	
	public FileSystemClient(IIndexClient indexClient, IFileSystemClient fileSystemClient, IDatabaseClient databaseClient){
		this.indexClient = indexClient;
		this.fileSystemClient = fileSystemClient;
		this.databaseClient = databaseClient;
		
	}
	
	@Override
	public CloudFile getFileById(String id) throws Exception{
		
		Map<String, Object> map = findById(id);
		if(map != null){
			return map2CloudFile(map);
		}
		return null;
	}
	
	@Override
	public CloudFile getFile(String path, String name) throws Exception{
		
		// Only the index is asked here, so a record that exists only in the database gives null,
		// unlike getFileById.
		String filePath = path + "/" + name;
		Map<String, Object> dirMap = indexClient.getByPath(filePath);
		if (dirMap != null) {
			return map2CloudFile(dirMap);
		}
		return null;
	}
	
	@Override
	public String saveFileWithDir(InputStream in, String dst) throws Exception{
		// Adds a leading slash so lookups match stored absolute paths, e.g. "a/b.txt" becomes
		// "/a/b.txt".
		if(!dst.startsWith("/"))
			dst="/"+dst;
		// fp[0] is the parent directory and fp[1] the name, as saveFile(String, String) shows by
		// passing them as dir and name.
		String[] fp = FileUtil.splitFilePath(dst);
		Map<String, Object> map = indexClient.getByPath(dst);
		if(map == null)
			map = databaseClient.findByPath(dst);
		String parentId = null;
		// Goes on only when neither the index nor the database has a record at dst; otherwise
		// FileExistException.
		if(map == null){
			map = indexClient.getByPath(fp[0]);
			if(map == null)
				map = databaseClient.findByPath(fp[0]);
			if(map == null){
				// A missing parent chain is created by mkDirs, which returns the id of the deepest
				// new directory.
				parentId = mkDirs(fp[0]);
			}else{
				parentId = map.get("id").toString();
			}
			// Content is stored before any metadata; the returned map becomes the database and
			// index record once parent is added.
			Map<String, Object> file = fileSystemClient.saveFile(in, dst);
			if(file != null){
				// parentId is a String here, so it is parsed to keep the parent value a Long, as
				// the other save paths store it.
				file.put("parent", Long.parseLong(parentId));
				String id = null;
				try{
					// If the database save throws, the stored content is deleted by its tfsname so
					// no content is left without a record.
					id = databaseClient.saveFile(file);
				}catch(Exception e){
					fileSystemClient.deleteFile((String) file.get("tfsname"));
					throw new SaveFileException("save file metadata failed.", e);
				}
				try{
					indexClient.saveFile(id, file);
				}catch(Exception e){
					fileSystemClient.deleteFile((String) file.get("tfsname"));
					throw new SaveFileException("save file metadata failed.", e);
				}
				return id;
			}else{
				throw new SaveFileException("save file failed.");
			}
		}else{
			throw new FileExistException("file has exist.");
		}
	}
	
	@Override
	public String saveFileWithDir(String local, String dst) throws Exception{
		// The stream is closed in finally even when the save throws.
		FileInputStream fileInputStream = new FileInputStream(new File(local));
		try{
			return saveFileWithDir(fileInputStream, dst);
		}finally{
			fileInputStream.close();
		}
	}
	
	@Override
	public String saveFile(InputStream in, String name, String dir) throws Exception{
		// dir is used as given, with no leading-slash fix, so it must match the stored path form
		// exactly.
		String dst = dir + "/" + name;
		Map<String, Object> map = indexClient.getByPath(dir);
		if(map == null)
			map = databaseClient.findByPath(dir);
		if(map == null){
			throw new DirNotExistException("dir not exist.");
		}else{
			// The cast needs the record's id to be a Long, as the database and index clients
			// return it.
			Long parentId = (Long) map.get("id");
			map = indexClient.getByPath(dst);
			if(map == null)
				map = databaseClient.findByPath(dst);
			if(map == null){
				Map<String, Object> file = fileSystemClient.saveFile(in, dst);
				if(file != null){
					file.put("parent", parentId);
					String id = null;
					try{
						id = databaseClient.saveFile(file);
					}catch(Exception e){
						fileSystemClient.deleteFile((String) file.get("tfsname"));
						throw new SaveFileException("save file metadata failed.", e);
					}
					try{
						indexClient.saveFile(id, file);
					}catch(Exception e){
						fileSystemClient.deleteFile((String) file.get("tfsname"));
						throw new SaveFileException("save file metadata failed.", e);
					}
					return id;
				}else{
					throw new SaveFileException("save file failed.");
				}
			}else{
				throw new FileExistException("file has exist.");
			}
		}
	}
	
	@Override
	public String saveFile(String local, String dst) throws Exception{
		// Splits dst into directory and name so the existing directory can be checked by
		// saveFile(InputStream, String, String).
		String[] fp = FileUtil.splitFilePath(dst);
		FileInputStream fileInputStream = null;
		try{
			fileInputStream = new FileInputStream(new File(local));
			return saveFile(fileInputStream, fp[1], fp[0]);
		}finally{
			if(fileInputStream != null)
				fileInputStream.close();
		}
	}
	
	@Override
	public boolean deleteFile(String filePath) throws Exception{
		// The index entry acts as a gate: with no index entry this returns false even if the
		// database still has the row; the record used after that is re-read from the database.
		Map<String, Object> map = indexClient.getByPath(filePath);
		if(map != null){
			map = databaseClient.findByPath(filePath);
			if(map == null)
				throw new FileNotExistException("file not exist.");
			// Directory records are refused here; rmDir removes directories.
			if(map.get("file").equals(CloudFile.FILE_ISDIR))
				throw new DeleteFileException("is dir.");
			boolean flag = false;
			String id = map.get("id").toString();
			try{
				// A false result from the database or the index stops the delete and throws
				// DeleteFileException.
				flag = databaseClient.deleteFile(id);
			}catch(Exception e){
				throw new DeleteFileException("delete file failed.", e);
			}
			if(flag){
				try{
					flag = indexClient.deleteFile(id);
				}catch(Exception e){
					throw new DeleteFileException("delete file failed.", e);
				}
			}
			if(flag){
				try{
					fileSystemClient.deleteFile((String) map.get("tfsname"));
					return true;
				}catch(Exception e){
					// If storage deletion fails, the index entry is put back so the file stays
					// listed; the database row is already gone.
					indexClient.saveFile(map.get("id").toString(), map);
					throw new DeleteFileException("delete file failed.", e);
				}
			}else{
				throw new DeleteFileException("delete file failed.");
			}
		}
		return false;
	}
	
	@Override
	public boolean deleteFileById(String id) throws Exception{
		// Unlike deleteFile(String), this deletes whatever record either backend returns, through
		// the shared map-based delete.
		Map<String, Object> map = indexClient.getById(id);
		if(map == null)
			map = databaseClient.findById(id);
		if(map != null){
			return deleteFile(map);
		}
		return false;
	}
	
	@Override
	public ScrollFiles scrollDel(long timeout, int pageSize) throws Exception{
		// Scrolls over index documents whose delflag matches CloudFile.DELFLAG_TRUE; pageSize and
		// timeout go straight to scrollResult, and ScrollFiles wraps the result for paging.
		QueryBuilder qb = QueryBuilders.matchQuery("delflag", CloudFile.DELFLAG_TRUE);
		String index = getIndexClient().getIndex();
		String docType = getIndexClient().getDocType();
		ScrollResult scrollResult = getIndexClient().getCloudIndexClient().scrollResult(index, docType, qb, pageSize, timeout);
		return new ScrollFiles(scrollResult);
	}
	
	
	/**
	 * Shared by deleteFileById and rmDir; a null record throws FileNotExistException instead of
	 * returning false.
	 */
	private boolean deleteFile(Map<String, Object> map) throws Exception{
		if(map == null)
			throw new FileNotExistException("file not exist.");
		String id = map.get("id").toString();
		if(map.get("file").equals(CloudFile.FILE_ISDIR))
			throw new DeleteFileException("is dir.");
		boolean flag = false;
		try{
			flag = databaseClient.deleteFile(id);
		}catch(Exception e){
			throw new DeleteFileException("delete file failed.", e);
		}
		if(flag){
			try{
				flag = indexClient.deleteFile(id);
			}catch(Exception e){
				throw new DeleteFileException("delete file failed.", e);
			}
		}
		if(flag){
			try{
				fileSystemClient.deleteFile((String) map.get("tfsname"));
				return true;
			}catch(Exception e){
				indexClient.saveFile(map.get("id").toString(), map);
				throw new DeleteFileException("delete file failed.", e);
			}
		}else{
			throw new DeleteFileException("delete file failed.");
		}
	}
	
	@Override
	public boolean rename(String filePath, String fileName) throws Exception{
		Map<String, Object> map = indexClient.getByPath(filePath);
		if(map == null)
			map = databaseClient.findByPath(filePath);
		if(map != null){
			return rename(map, fileName);
		}
		return false;
	}
	
	@Override
	public boolean renameById(String id, String fileName) throws Exception{
		Map<String, Object> map = indexClient.getById(id);
		if(map == null)
			map = databaseClient.findById(id);
		if(map != null){
			return rename(map, fileName);
		}
		return false;
	}
	
	/**
	 * Builds a partial record with only id, name, path and tfsname, e.g. path "/docs/a.txt" and
	 * fileName "b.txt" give dstPath "/docs/b.txt".
	 */
	private boolean rename(Map<String, Object> map, String fileName) throws Exception{
		Long id = (Long) map.get("id");
		String path = (String)map.get("path");
		String[] fp = FileUtil.splitFilePath(path);
		String dstPath = fp[0] + "/" + fileName;
		Map<String, Object> file = new HashMap();
		file.put("id", id);
		file.put("name", fileName);
		file.put("path", dstPath);
		// tfsname follows the new path only when it equalled the old path; otherwise the stored
		// name is kept unchanged.
		file.put("tfsname", path.equals(map.get("tfsname")) ? dstPath : map.get("tfsname"));
		try{
			databaseClient.updateFile(file);
		}catch(Exception e){
			throw e;
		}
		try{
			indexClient.updateFile(file);
		}catch(Exception e){
			throw e;
		}
		try{
			// Storage is renamed by the old tfsname; if that fails, the index gets the original
			// record back while the database keeps the new values.
			fileSystemClient.renameFile((String)map.get("tfsname"), fileName);
			return true;
		}catch(Exception e){
			indexClient.updateFile(map);
			throw e;
		}
	}
	
	public boolean fetchFile(Map<String, Object> map, OutputStream os) throws Exception{
		// An empty file record writes nothing and reports success without touching storage; length
		// must be a Long and file a Boolean for these casts.
		if((Long)map.get("length") == 0 && ((Boolean)map.get("file")).booleanValue()){
			return true;
		}
		String tfsName = (String)map.get("tfsname");
		return fileSystemClient.fetchFile(tfsName, os);
	}
	
	@Override
	public boolean fetchFile(String filePath, OutputStream os) throws Exception{
		Map<String, Object> map = findByPath(filePath);
		if(map != null){
			return fetchFile(map, os);
		}
		return false;
	}
	
	@Override
    public boolean fetchFile(String filePath, String localFile) throws Exception{
            // The local file is created or truncated before the lookup, so a path that is not
            // found still leaves an empty local file and returns false.
            boolean falg = false;
            FileOutputStream fout = new FileOutputStream(new File(localFile));
            try{
                    falg = fetchFile(filePath, fout);
            }finally{
                    fout.close();
            }
            return falg;
    }

	@Override
	public boolean fetchFileById(String id, String localFile) throws Exception {
		
		boolean falg = false;
		// As with the path version, the local file is opened before the id is looked up.
		FileOutputStream fout = new FileOutputStream(new File(localFile));
		try{
			falg = fetchFileById(id, fout);
		}finally{
			fout.close();
		}
		return falg;
	}
	
	@Override
	public boolean fetchFileById(String id, OutputStream os) throws Exception{
		Map<String, Object> map = findById(id);
		if(map != null){
			return fetchFile(map, os);
		}
		return false;
	}
	
	/**
	 * A null record gives null bytes, so a missing path or id returns null rather than throwing.
	 */
	private byte[] fetchFileContent(Map<String, Object> map) throws Exception{
		if(map != null){
			String tfsName = (String)map.get("tfsname");
			return fileSystemClient.fetchFileContent(tfsName);
		}
		return null;
	}
	
	@Override
	public byte[] fetchFileContent(String path) throws Exception{
		Map<String, Object> map = findByPath(path);
		return fetchFileContent(map);
	}
	
	@Override
	public byte[] fetchFileContentById(String id) throws Exception{
		Map<String, Object> map = findById(id);
		return fetchFileContent(map);
	}
	
	@Override
	public List<CloudFile> listFiles(String file) throws Exception{
		// The listing overloads all read from the index only and convert each record in list
		// order.
		List<Map<String, Object>> list = indexClient.listFiles(file);
		return map2CloudFile(list);
	}
	
	@Override
	public List<CloudFile> listFiles(String path, String file) throws Exception{
		
		List<Map<String,Object>>list = indexClient.listFiles(path,file);
		return map2CloudFile(list);
	}

	@Override
	public List<CloudFile> listFiles(String file, int from, int size) throws Exception{
		List<Map<String, Object>> list = indexClient.listFiles(file, from, size);
		return map2CloudFile(list);
	}

	@Override
	public List<CloudFile> listFiles(String path, String file, int from,
			int size) throws Exception {
		List<Map<String,Object>>list = indexClient.listFiles(path,file,from,size);
		return map2CloudFile(list);
	}

	@Override
	public long countFiles(String path, String file) throws Exception {
		return indexClient.countFiles(path, file);
	}

	@Override
	public long count(String path, String file) throws Exception {
		return indexClient.count(path, file);
	}
	
	@Override
	public boolean cpFile(String src, String dst) throws Exception {
		// Copies by streaming the source content into saveFileWithDir, which creates missing
		// parents of dst and throws FileExistException if dst exists.
		Map<String, Object> map = findByPath(src);
		if(map != null){
			InputStream in = getInputStream(src);
			String id;
			try{
				id = saveFileWithDir(in, dst);
			}finally{
				// The source stream is closed even if the save throws.
				in.close();
			}
			if(id != null){
				return true;
			}
		}
		// Reached when src has no record, and also if the save returned a null id.
		throw new FileNotExistException("file not exist.");
	}
	
	@Override
	public String mkDirs(String path) throws Exception{
		String id = null;
		if(!path.startsWith("/"))
			path = "/" + path;
		// An existing path throws DirExistException rather than returning its id.
		if(exist(path))
			throw new DirExistException("the dir " + path + " has exist!");
		int splen = path.split("/").length;
		if(splen == 2){
			return mkDir(null, path);
		}else if(splen > 2){
			String[] fp = FileUtil.splitFilePath(path);
			Map<String, Object> parent = findByPath(path);
			String parentId = "";
			if(parent != null){
				parentId = parent.get("id").toString();
			}else{
				// Ancestors are created recursively when absent, e.g. "/a/b/c" with nothing
				// present creates "/a", then "/a/b", then "/a/b/c".
				Map<String, Object> map = findByPath(fp[0]);
				if(map != null){
					parentId = map.get("id").toString();
				}else{
					parentId = mkDirs(fp[0]);
				}
			}
			// The storage directory is made before any metadata, so each later failure removes it
			// with rmDir.
			String tfs = fileSystemClient.mkDir(path);
			Map<String, Object> doc = new HashMap();
			doc.put("parent", Long.parseLong(parentId));
			doc.put("path", path);
			doc.put("length", 0L);
			doc.put("date", new Date());
			doc.put("file", false);
			doc.put("name", fp[1]);
			doc.put("tfsname", tfs);
			doc.put("token", "");
			try{
				id = databaseClient.saveFile(doc);
			}catch(Exception e){
				// A DirExistException from the database save returns the id of the row found by
				// path, leaving the storage directory in place.
				if(e instanceof DirExistException){
					Map<String, Object> m = databaseClient.findByPath(path);
					return m.get("id").toString();
				}else{
					fileSystemClient.rmDir(path);
					throw new SaveDirException("db save dir fail.", e);
				}
			}
			try{
				indexClient.saveFile(id, doc);
			}catch(Exception e){
				fileSystemClient.rmDir(path);
				throw new SaveDirException("index save dir fail.", e);
			}
			return id;
		}
		return null;
	}
	
	
	@Override
	public String mkDir(String path) throws Exception{
		String id = null;
		if(!path.startsWith("/"))
			path = "/" + path;
		if(exist(path))
			throw new RuntimeException("the dir " + path + " has exist!");
		int splen = path.split("/").length;
		if(splen == 2){
			return mkDir(null, path);
		}else{
			String[] fp = FileUtil.splitFilePath(path);
			Map<String, Object> parent = findByPath(fp[0]);
			if(parent != null){
				String tfs = fileSystemClient.mkDir(path);
				Long parentId = (Long) parent.get("id");
				Map<String, Object> doc = new HashMap();
				doc.put("parent", parentId);
				doc.put("path", path);
				doc.put("length", 0L);
				doc.put("date", new Date());
				doc.put("file", false);
				doc.put("name", fp[1]);
				doc.put("tfsname", tfs);
				doc.put("token", "");
				try{
					id = databaseClient.saveFile(doc);
				}catch(Exception e){
					fileSystemClient.rmDir(path);
					throw e;
				}
				try{
					indexClient.saveFile(id, doc);
				}catch(Exception e){
					fileSystemClient.rmDir(path);
					throw e;
				}
				return id;
			}else{
				throw new DirNotExistException(" parent dir not exist.");
			}
		}
	}
	
	@Override
	public String mkDir(String parentId, String dir) throws Exception{
		String id = null;
		Map<String, Object> parent = null;
		if(parentId != null){
			parent = findById(parentId);
			if(parent == null){
				throw new DirNotExistException("parent dir not exist.");
			}
		}else{
			parentId = "0";
		}
		dir = dir.replaceFirst("/*", "");
		// The path comes from the parent's stored path, e.g. parent "/a" and dir "b" give "/a/b".
		String path = parent == null?"/"+dir:parent.get("path") + "/" + dir;
		String tfs = fileSystemClient.mkDir(path);
		Map<String, Object> doc = new HashMap();
		doc.put("parent", Long.parseLong(parentId));
		doc.put("path", path);
		doc.put("length", 0L);
		doc.put("date", new Date());
		doc.put("file", false);
		doc.put("name", dir);
		doc.put("tfsname", tfs);
		doc.put("token", "");
		try{
			id = databaseClient.saveFile(doc);
		}catch(Exception e){
			fileSystemClient.rmDir(path);
			throw e;
		}
		try{
			indexClient.saveFile(id, doc);
		}catch(Exception e){
			fileSystemClient.rmDir(path);
			throw e;
		}
		return id;
	}
	
	@Override
	public void rmDir(String path) throws Exception{
		Map<String, Object> map = findByPath(path);
		rmDir(map);
	}

	@Override
	public void rmDirById(String id) throws Exception{
		Map<String, Object> map = findById(id);
		rmDir(map);
	}
	
	/**
	 * Removes depth first: children are read from the index by parent id, files go through the
	 * map-based deleteFile and subdirectories recurse, then the directory's own database row,
	 * index entry and storage directory are removed.
	 */
	private void rmDir(Map<String, Object> dir) throws Exception{
		
		if(dir != null){
			Long dt = System.currentTimeMillis();
			List<Map<String, Object>> list = indexClient.getByParent(dir.get("id").toString());
			for(Map<String, Object> map : list){
				if((Boolean)map.get("file")){
					deleteFile(map);
				}else{
					rmDir(map);
				}
			}
			String id = dir.get("id").toString();
			databaseClient.deleteFile(id);
			indexClient.deleteFile(id);
			try{
				fileSystemClient.rmDir((String)dir.get("path"));
			}catch(Exception e){
				// Only this directory's index entry is restored; children already deleted stay
				// deleted.
				indexClient.saveFile(id, dir);
				throw new DeleteFileException("message", e);
			}
		}else{
			// A missing directory throws, so rmDir and rmDirById never pass silently on an unknown
			// target.
			throw new DirNotExistException("dir not exist.");
		}
	}
	
	@Override
	public List<CloudFile> listAllDir() throws Exception{
		List<Map<String, Object>> list = indexClient.listAllDir();
		return map2CloudFile(list);
	}
	
	@Override
	public List<CloudFile> listAllFiles() throws Exception{
		List<Map<String, Object>> list = indexClient.listAllFiles();
		return map2CloudFile(list);
	}

	@Override
	public List<CloudFile> listDir(String path) throws Exception{
		List<Map<String, Object>> list = indexClient.listDir(path);
		return map2CloudFile(list);
	}
	
	@Override
	public List<CloudFile> listDirById(String id) throws Exception{
		List<Map<String, Object>> list = indexClient.listDirById(id);
		return map2CloudFile(list);
	}
	
	@Override
	public List<CloudFile> listFileAndDir(String path) throws Exception{
		List<Map<String, Object>> list = indexClient.listFileAndDir(path);
		return map2CloudFile(list);
	}
	
	@Override
	public List<CloudFile> listFileAndDirById(String id) throws Exception{
		List<Map<String, Object>> list = indexClient.listFileAndDirById(id);
		return map2CloudFile(list);
	}
	
	@Override
	public boolean renameDir(String path, String name) throws Exception{
		Map<String, Object> map = findByPath(path);
		return renameDir(map, name);
	}
	
	@Override
	public boolean renameDirById(String id, String name) throws Exception{
		Map<String, Object> map = findById(id);
		return renameDir(map, name);
	}
	
	/**
	 * Database and index are updated from the old path and new name before storage is renamed.
	 */
	private boolean renameDir(Map<String, Object> map, String name) throws Exception{
		if(map != null){
			// A record marked as a file is refused with DirNotExistException.
			if(map.get("file").equals(CloudFile.FILE_ISFILE))
				throw new DirNotExistException("dir not exist.");
			String path = (String) map.get("path");
			databaseClient.updateDir(path, name);
			indexClient.updateDir(path, name);
			try{
				fileSystemClient.renameDir(path, name);
				return true;
			}catch(Exception e){
				// Undoes the index change by renaming the new path back, e.g. "/a/old" renamed to
				// "new" is restored by updateDir("/a/new", "old"); the database keeps the new
				// name.
				String[] fp = FileUtil.splitFilePath(path);
				indexClient.updateDir(fp[0] + "/" + name, fp[1]);
				throw new RuntimeException("dir rename fail.");
			}
		}else{
			throw new DirNotExistException("dir not exist.");
		}
	}

	@Override
	public boolean exist(String path) throws Exception{
		return findByPath(path) != null;
	}
	
	@Override
	public InputStream getInputStream(String path) throws Exception{
		// The path must exist, since the record's tfsname is read directly.
		Map<String, Object> map = findByPath(path);
		return fileSystemClient.getInputStream((String) map.get("tfsname"));
	}
	
	@Override
	public void close() throws IOException{
		// Closes storage, then index, then database; an IOException from one stops the later
		// closes.
		fileSystemClient.close();
		indexClient.close();
		databaseClient.close();
	}
	
	@Override
	public FSStatus getStatus() throws IOException{
		return fileSystemClient.getStatus();
	}
	
	
	protected List<CloudFile> map2CloudFile(List<Map<String, Object>> maps) throws Exception{
		List<CloudFile> list = new ArrayList();
		for(Map<String, Object> map : maps){
			list.add(map2CloudFile(map));
		}
		return list;
	}
	
	protected CloudFile map2CloudFile(Map<String, Object> map) throws Exception{
		CloudFile cf = new CloudFile();
		// Copies every map key that matches a CloudFile property, converting values with the
		// registered converters, such as the Date one.
		BeanUtils.populate(cf, map);
		return cf;
	}
	
	/**
	 * Reads the whole stream into memory in 1024-byte chunks until read returns -1.
	 */
	private byte[] readBytes(InputStream in) throws IOException{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] bs = new byte[1024];
		int len = -1;
		while((len=in.read(bs)) != -1){
			bos.write(bs, 0, len);
		}
		bs = bos.toByteArray();
		return bs;
	}
	
	/**
	 * Token is the MD5 hex digest of the whole file content, read into memory first.
	 */
	private String buildToken(File file) throws IOException{
		FileInputStream fin = new FileInputStream(file);
		return DigestUtils.md5DigestAsHex(readBytes(fin));
	}
	
	private String buildToken(byte[] bs) throws IOException{
		return DigestUtils.md5DigestAsHex(bs);
	}
	
	protected Map<String, Object> findByPath(String filePath) throws Exception{
		Map<String, Object> map = indexClient.getByPath(filePath);
		if(map == null){
			map = databaseClient.findByPath(filePath);
		}
		return map;
	}
	
	protected Map<String, Object> findById(String id) throws Exception{
		Map<String, Object> map = indexClient.getById(id);
		if(map == null){
			map = databaseClient.findById(id);
		}
		return map;
	}
	
	/**
	 * The flag decides how config is cast, so passing the other config type throws
	 * ClassCastException; both branches build the same index and database clients and differ only
	 * in the storage client.
	 */
	public void init(IFsConfig config, boolean small) throws Exception{
		this.config = config;
		if(small){
			SmallFileConfig sc = (SmallFileConfig)config;
			indexClient = new IndexClientImpl(sc.getEsHosts(), sc.getEsClusterName(),
					sc.getEsIndex(), sc.getEsDocType(), sc.getShardsNumber(), sc.getReplicasNumber());
			databaseClient = new DatabaseClient(sc.getDbHosts(), sc.getDbPort(), sc.getDbName(), sc.getDbUser(), sc.getDbPwd());
			SmallFileSystemClient sfsc = new SmallFileSystemClient(sc.getNsip(), sc.getMaxCacheItemCount(), 
					sc.getMaxCacheTime(), sc.getMaxWaitThread(), sc.getTfsClusterIndex(), sc.getTimeout());
			// SSH settings are applied only when all four values are present.
			if(sc.getSshPort() != null && sc.getSshPwd() != null && sc.getSshServer() != null && sc.getSshUser() != null){
				sfsc.setSSH(sc.getSshUser(), sc.getSshPwd(), sc.getSshServer(), sc.getSshPort());
			}
			sfsc.setInstallPath(sc.getInstallDir());
			fileSystemClient = sfsc;
		}else{
			BigFileConfig bc = (BigFileConfig)config;
			indexClient = new IndexClientImpl(bc.getEsHosts(), bc.getEsClusterName(),
					bc.getEsIndex(), bc.getEsDocType(), bc.getShardsNumber(), bc.getReplicasNumber());
			databaseClient = new DatabaseClient(bc.getDbHosts(), bc.getDbPort(), bc.getDbName(), bc.getDbUser(), bc.getDbPwd());
			fileSystemClient = new BigFileSystemClient(bc.getMasteruri());
		}
	}
	
	@Override
	public boolean write2Fs(RandomAccessFile rf, long offset, long length, String name, String dir) throws Exception {
		// an import runs this in its own threads, which have no connection of their own: take one for the file
		boolean own = databaseClient.getConnection() == null;
		// The connection is opened only when none exists, and own records that so finally closes
		// only a connection this call opened.
		if(own)
			databaseClient.newConnection();
		try{
			String dst = dir + "/" + name;
			Map<String, Object> map = indexClient.getByPath(dir);
			if(map == null)
				map = databaseClient.findByPath(dir);
			if(map == null){
				throw new DirNotExistException("dir not exist.");
			}else{
				Long parentId = (Long) map.get("id");
				map = indexClient.getByPath(dst);
				if(map == null)
					map = databaseClient.findByPath(dst);
				if(map == null){
					// Stores length bytes of rf starting at offset as the content for dst.
					Map<String, Object> file = fileSystemClient.saveFile(rf, offset, length, dst);
					if(file != null){
						file.put("parent", parentId);
						String id = null;
						try{
							id = databaseClient.saveFile(file);
						}catch(Exception e){
							fileSystemClient.deleteFile((String) file.get("tfsname"));
							throw new SaveFileException("save file metadata failed.", e);
						}
						try{
							indexClient.saveFile(id, file);
						}catch(Exception e){
							fileSystemClient.deleteFile((String) file.get("tfsname"));
							throw new SaveFileException("save file metadata failed.", e);
						}
					}else{
						throw new SaveFileException("save file failed.");
					}
				}else{
					throw new FileExistException("file has exist.");
				}
			}
			// Success is the only way to reach true; every failure throws.
			return true;
		}finally{
			if(own){
				// Closing and clearing the connection here leaves a connection that was already
				// present open for its owner.
				databaseClient.getConnection().close();
				databaseClient.setConnection(null);
			}
		}
	}

	@Override
	public ICloudIndexClient getCloudIndexClient() {
		return getIndexClient().getCloudIndexClient();
	}

	@Override
	public String getCloudIndexName() {
		return getIndexClient().getIndex();
	}

	@Override
	public String getCloudIndexDocType() {
		return getIndexClient().getDocType();
	}

	@Override
	public InputStream getInputStreamFromFs(String tfsName) throws Exception {
		return getFileSystemClient().getInputStream(tfsName);
	}
	
	@Override
	public ScrollFiles scroll(String path, long timeout, int pageSize) throws Exception{
		BoolQueryBuilder bqb = QueryBuilders.boolQuery();
		// Matches paths strictly below path at any depth, e.g. "/a" gives the escaped pattern for
		// "/a/" followed by ".+", so "/a" itself and "/ab/x" are excluded while "/a/b/c" matches.
		bqb.must(QueryBuilders.regexpQuery("path", IndexClientImpl.escapeRegexp(path.endsWith("/") ? path : path+"/")+".+"));
		// Restricts the scroll to file records, leaving directories out.
		bqb.must(QueryBuilders.matchQuery("file", true));
		ScrollResult sr = getCloudIndexClient().scrollResult(getCloudIndexName(), getCloudIndexDocType(), bqb, pageSize, timeout);
		return new ScrollFiles(sr);
	}
	
	@Override
	public Map<String, Boolean> bulkSave(String localPath, String targetPath, boolean useDir) throws Exception {
		// Results are keyed by local file path, true for saved and false for failed; a failed file
		// does not stop the rest.
		Map<String, Boolean> map = new HashMap<>();
		File fp = new File(localPath);
		// A localPath that is not a readable directory gives null here, and an empty map is
		// returned.
		File[] files = fp.listFiles();
		if(files != null && files.length > 0){
			for(File file : files){
				if(file.isFile()){
					String filePath = file.getPath();
					try(FileInputStream in = new FileInputStream(file)){
						// saveFile needs targetPath to exist already, so each file's failure is
						// caught and recorded.
						saveFile(in, file.getName(), targetPath);
						map.put(filePath, true);
					}catch(Exception e){
						e.printStackTrace();
						map.put(filePath, false);
					}
				}else{
					String dir = targetPath;
					// With useDir each local subdirectory gets a matching remote one, e.g. "x"
					// under "/t" becomes "/t/x"; without it nested files are saved flat into
					// targetPath.
					if(useDir){
						if(targetPath.endsWith("/")){
							dir = targetPath + file.getName();
						}else{
							dir = targetPath + "/" + file.getName();
						}
						// mkDir throws if the directory already exists, and that exception is not
						// caught, ending the whole bulk save.
						mkDir(dir);
					}
					map.putAll(bulkSave(file.getPath(), dir, useDir));
				}
			}
		}
		return map;
	}
	
	@Override
	public List<CloudFile> getDirs(String path) throws Exception{
		List<CloudFile> resList = new ArrayList<>();
		List<CloudFile> list = listDir(path);
		if(list != null && list.size() > 0){
			resList.addAll(list);
			for(CloudFile cf : list){
				resList.addAll(getDirs(cf.getPath()));
			}
		}
		return resList;
	}

	public IDatabaseClient getDatabaseClient() {
		return databaseClient;
	}
	
	public void setDatabaseClient(IDatabaseClient databaseClient) {
		this.databaseClient = databaseClient;
	}

	public IIndexClient getIndexClient() {
		return indexClient;
	}

	public void setIndexClient(IIndexClient indexClient) {
		this.indexClient = indexClient;
	}

	public IFileSystemClient getFileSystemClient() {
		return fileSystemClient;
	}

	public void setFileSystemClient(IFileSystemClient fileSystemClient) {
		this.fileSystemClient = fileSystemClient;
	}

	@Override
	public IFsConfig getConfig() {
		return config;
	}
}
