/*
 * Stores and reads files in an Alluxio file system and, when the config enables it, mirrors files
 * and directories as documents in a search index so that listings, counts and id lookups can run
 * as index queries. setConfig must run before anything else: it builds the Alluxio client and,
 * with the index on, connects to the index and creates the index and its mapping if they are
 * missing. Writes go to Alluxio first and the index document is saved afterwards. The file and
 * directory saves here key that document by the Alluxio file id in decimal, store the parent
 * directory's document id in "parent" ("" at top level), and use "file" to tell files from
 * directories. The private getStatus turns a missing path into null, and most methods use that
 * null as their existence test.
 */
package com.synevex.sdk.cloudfs.bigfile;

import static com.synevex.sdk.cloudfs.IndexClientImpl.escapeRegexp;

import alluxio.AlluxioURI;
import alluxio.Configuration;
import alluxio.ConfigurationMutil;
import alluxio.client.ClientContextMulti;
import alluxio.client.ReadType;
import alluxio.client.WriteType;
import alluxio.client.file.BaseFileSystemMulti;
import alluxio.client.file.FileInStreamMulti;
import alluxio.client.file.FileOutStreamMulti;
import alluxio.client.file.FileSystemContextMulti;
import alluxio.client.file.FileSystemMasterClient;
import alluxio.client.file.FileSystemMulti;
import alluxio.client.file.URIStatus;
import alluxio.client.file.options.CreateDirectoryOptions;
import alluxio.client.file.options.CreateFileOptions;
import alluxio.client.file.options.DeleteOptions;
import alluxio.client.file.options.ListStatusOptions;
import alluxio.client.file.options.OpenFileOptions;
import alluxio.exception.AlluxioException;
import alluxio.exception.ConnectionFailedException;
import alluxio.exception.FileDoesNotExistException;
import alluxio.wire.LoadMetadataType;

import com.synevex.sdk.cloudfs.AbsCloudFsClient4Production;
import com.synevex.sdk.cloudfs.AbstractFsConfig;
import com.synevex.sdk.cloudfs.CloudFile;
import com.synevex.sdk.cloudfs.FSStatus;
import com.synevex.sdk.cloudfs.FileUtil;
import com.synevex.sdk.cloudfs.IFsConfig;
import com.synevex.sdk.cloudfs.exception.FileNotExistException;
import com.synevex.sdk.cloudfs.smallfile.IndexClientUtil;
import com.synevex.sdk.cloudindexdb.ICloudIndexClient;
import com.synevex.sdk.cloudindexdb.exception.InitException;

import java.io.ByteArrayOutputStream;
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
import java.util.Properties;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.thrift.TException;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 大文件存储系统访问类
 */
public class BigFsClient4Production extends AbsCloudFsClient4Production
{
    /**
     * Logger registered under the BigFsClient class name; used for debug output in getStatus and
     * for the index connection error in setConfig.
     */
    private static Logger log = LoggerFactory.getLogger(BigFsClient.class);
    /**
     * THROUGH writes the data straight to the under storage, and recursive creation makes missing
     * parent directories, so a file can be written under a directory that does not exist yet.
     */
    private static final CreateFileOptions createOptions = CreateFileOptions.defaults()
                                                 .setWriteType(WriteType.THROUGH)
                                                 .setRecursive(true);
    /**
     * NO_CACHE reads bytes without keeping a copy in Alluxio memory; every stream opened for
     * fetching or copying uses these options, except the one returned by getInputStream.
     */
    private static final OpenFileOptions readFileOptions = OpenFileOptions.defaults()
                                                 .setReadType(ReadType.NO_CACHE);
    /**
     * Metadata is loaded from the under storage once, so the tree walk in searchFiles also sees
     * entries that were not yet known to Alluxio.
     */
    private static final ListStatusOptions listOptions = ListStatusOptions.defaults()
                                                 .setLoadMetadataType(LoadMetadataType.Once);
    /**
     * Recursive delete, so removing a directory also removes everything below it.
     */
    private static final DeleteOptions deleteOptions = DeleteOptions.defaults().setRecursive(true);
    /**
     * Recursive and allow-exists together let mkDirsInFs succeed when the path or any of its
     * ancestors already exists.
     */
    private static final CreateDirectoryOptions mkdirOptions = CreateDirectoryOptions.defaults()
                                                 .setRecursive(true)
                                                 .setAllowExists(true)
                                                 .setWriteType(WriteType.THROUGH);
    /**
     * Set by setConfig, which casts the incoming IFsConfig to BigFileConfig, so any other config
     * type fails there with a ClassCastException.
     */
    private BigFileConfig config;
    /**
     * Built in setConfig from fsc and set back to null by close.
     */
    private BaseFileSystemMulti client;
    /**
     * Created only when the index is enabled; while it stays null, every method that calls
     * getIndexClientUtil().getClient() fails.
     */
    private IndexClientUtil indexClientUtil;
    /**
     * Owns the Alluxio connections; close() closes it and getStatus() borrows a master client from
     * it.
     */
    private FileSystemContextMulti fsc;

    /**
     * Looks up one index document by the exact full path path + "/" + name, e.g. "/docs" and
     * "a.txt" give "/docs/a.txt"; a size argument of 1 is passed, only the first hit is mapped to
     * a CloudFile, and null is returned when nothing matches.
     */
    @Override
    public CloudFile getFile(String path, String name) throws Exception
    {
    	BoolQueryBuilder qb = QueryBuilders.boolQuery();
    	qb.must(QueryBuilders.termQuery("path", path + "/" + name));
    	List<Map<String, Object>> dirsMap = getIndexClientUtil().getClient().searchByQuery(
    			getConfig().getEsIndex(), getConfig().getEsDocType(), qb, 1);
    	if(dirsMap != null && dirsMap.size() > 0){
			return map2CloudFile(dirsMap.get(0));
    	}else{
    		return null;
    	}
    }
    /**
     * 获得特定路径的唯一标识
     * 
     * @param path
     * @return
     * @throws Exception
     */
    @Override
    public String getFileId(String path) throws Exception
    {
		// The result is the Alluxio numeric file id as a decimal string, the same value the save
		// methods use as the index document id.
		AlluxioURI uri = new AlluxioURI(path);
		URIStatus file = getStatus(uri);
		long id = file.getFileId();
		return id + "";
    }

    /**
     * 存储文件
     * 
     * @param in
     * @param dst
     *                如：/aa/bb/cc.txt
     * @return 唯一标识
     */
    @Override
    public String saveFileWithDir(InputStream in, String dst) throws Exception
    {
        String id = null;
        // Element 0 is used as the parent directory and element 1 as the file name.
        String[] fp = splitFilePath(dst);
        if (getConfig().isUseEs())
        {
        	// Checks whether the parent directory already has an index document; only the first
        	// hit matters.
        	BoolQueryBuilder qb = QueryBuilders.boolQuery();
        	qb.must(QueryBuilders.termQuery("path", fp[0]));
        	List<Map<String, Object>> dirsMap = getIndexClientUtil().getClient().searchByQuery(
        			getConfig().getEsIndex(), getConfig().getEsDocType(), qb, 1);
            if(dirsMap != null && dirsMap.size() > 0){
            	// Parent already indexed: saveFile writes the bytes and indexes the file itself,
            	// refusing to overwrite an existing path.
            	id = saveFile(in, fp[1], fp[0]);
            }else{
                // Parent not indexed: mkDirs creates the directory chain in Alluxio and in the
                // index, and its return value becomes this file's "parent" field.
                String parentId = mkDirs(fp[0]);
			    // The private saveFile writes raw bytes without indexing and returns the file id,
			    // or null when no status could be read back.
			    String tfsName = saveFile(in, dst);
			    if(tfsName == null){
			    	throw new RuntimeException("tfs save file error.");
			    }
			    HashMap<String , Object> doc = new HashMap<String ,Object>();
			    doc.put("path", dst);
			    doc.put("file", CloudFile.FILE_ISFILE);
			    doc.put("date", new Date());
			    doc.put("parent", parentId);
			    doc.put("name", fp[1]);
			    // The length is read back from Alluxio after the write so the document holds the
			    // stored size, not an estimate from the stream.
			    doc.put("length", this.getClient().getStatus(new AlluxioURI(dst)).getLength());
			    doc.put("token", "");
			    doc.put("tfsname", tfsName);
			    doc.put("delflag", false);
			    // The document id is tfsName, which is the Alluxio file id, keeping the rule that
			    // a file's document id equals its file id.
			    id = getIndexClientUtil().getClient().saveDoc(config.getEsIndex(), config.getEsDocType(), tfsName, doc);
			    // When the index refuses the document, the written file is removed again so that
			    // no unindexed file is left behind.
			    if(id == null){
					this.rmFile(tfsName);
			    }
            }
        }else{
			URIStatus status = getStatus(new AlluxioURI(dst));
			if (status != null) {
				mkDirs(fp[0]);
			}
			// With the index off, saveFile only writes to Alluxio and returns the file id; it
			// still throws if the path already exists.
			id = saveFile(in, fp[1], fp[0]);
        }
        return id;
    }

    /**
     * 存储文件
     * 
     * @param local
     * @param dst
     *                含路径信息
     * @return 唯一标识
     */
    @Override
	public String saveFileWithDir(String local, String dst) throws Exception {
		// The local stream is opened here and closed in finally whether or not the upload
		// succeeds.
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

    @Override
	public String saveFile(InputStream in, String name, String dir)
			throws Exception {
    	
		// Normalises dir so the file path is built correctly: "aa" becomes "/aa" and then "/aa/",
		// so name "c.txt" yields "/aa/c.txt"; oldDir keeps the form without the added trailing
		// slash.
		if (!dir.startsWith("/")) {
			dir = "/" + dir;
		}
		String oldDir = dir;
		if(!dir.endsWith("/")){
			dir = dir + "/";
		}
		// buildFile prepares the index document; its "path" entry is the duplicate check, and an
		// existing path throws before any byte is written.
		HashMap<String , Object> doc = buildFile(name ,oldDir);
		if(exist((String)doc.get("path"))){
		    throw new RuntimeException((String)doc.get("path") + "file has exist.");
		}else{
			String path = dir + name;
			AlluxioURI tpath = new AlluxioURI(path);
			long id = -1;
			FileOutStreamMulti os = null;
			// If creating or writing fails, the partial file is deleted and the original exception
			// rethrown; errors from that delete are swallowed so they do not hide the first one.
			try {
				os = getClient().createFile(tpath,
						createOptions);
				write(in, os);
			} catch (Exception e) {
				try {
					getClient().delete(tpath);
				} catch (Exception e1) {
				}
				throw e;
			} finally {
				// A failed close also deletes the file and rethrows the close error, since the
				// content may not have been completed.
				if (os != null) {
					try {
						os.close();
					} catch (Exception e1) {
						getClient().delete(tpath);
						throw e1;
					}
				}
			}
			// Status is read only after the stream is closed so the length covers the whole
			// content; a missing status makes the method fall through and return null.
			URIStatus status = getStatus(tpath);
			if (status != null) {
				String idStr = String.valueOf(status.getFileId());
				// The document built by buildFile gets the stored length and file id and is saved
				// with the file id as its document id.
				if(config.isUseEs()){
					doc.put("length", status.getLength());
					doc.put("token", "");
					doc.put("tfsname", status.getFileId());
					getIndexClientUtil()
							.getClient()
							.saveDoc(config.getEsIndex(), config.getEsDocType(),
									idStr, doc);
				}
				return idStr;
			}
		}
		return null;
	}

    /**
     * 存储文件
     * 
     * @param local
     * @param dst
     * @return 在检索系统中的id
     */
    @Override
	public String saveFile(String local, String dst) throws Exception {
		String[] fp = splitFilePath(dst);
		InputStream in = null;
		try {
			in = new FileInputStream(local);
			return saveFile(in, fp[1], fp[0]);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

    @Override
	public boolean write2Fs(RandomAccessFile file, long offset, long length,
			String name, String dir) throws Exception {
		// Same flow as saveFile, except the content is a byte range of a RandomAccessFile and dir
		// is used as given, with the path built as dir + "/" + name.
		HashMap<String, Object> doc = buildFile(name, dir);
		if (exist((String) doc.get("path"))) {
			throw new RuntimeException("file has exist.");
		} else {
			String path = dir + "/" + name;
			AlluxioURI tpath = new AlluxioURI(path);
			long id = -1;
			FileOutStreamMulti os = null;
			try {
				os = getClient().createFile(tpath,
						createOptions);
				// The inherited write overload copies length bytes starting at offset into the
				// Alluxio stream.
				write(file, offset, length, os);
			} catch (Exception e) {
				try {
					getClient().delete(tpath);
				} catch (Exception e1) {
				}
				throw e;
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (Exception e1) {
						getClient().delete(tpath);
						throw e1;
					}
				}
			}
			URIStatus status = getStatus(tpath);
			if (status != null) {
				id = status.getFileId();
			}
			// id stays -1 when no status could be read after the write.
			String idStr = String.valueOf(id);
			if(config.isUseEs()){
				doc.put("length", status.getLength());
				doc.put("token", "");
				doc.put("tfsname", status.getFileId());
				getIndexClientUtil()
						.getClient()
						.saveDoc(config.getEsIndex(), config.getEsDocType(),
								idStr, doc);
			}
		}
		// Reaching this point means the write and any indexing finished; every failure surfaces as
		// an exception instead of false.
		return true;
	}

    /**
     * 遍历所有子目录
     * 
     * @param path
     * @return
     * @throws Exception
     */
    @Override
	public List<CloudFile> getDirs(String path) throws Exception {
		// Collects all descendant directories from the index: first the direct children of path,
		// then each child's subtree appended in turn, e.g. root with A and B, A holding A1, gives
		// [A, B, A1].
		List<CloudFile> resList = new ArrayList<CloudFile>();
		List<CloudFile> list = listDir(path);
		// listDir returns null for a path with no index document, which ends the recursion for
		// that branch.
		if (list != null && list.size() > 0) {
			resList.addAll(list);
			for (CloudFile cf : list) {
				resList.addAll(getDirs(cf.getPath()));
			}
		}
		return resList;
	}

    /**
     * 存储文件
     * 
     * @param in
     * @param dst
     *                如：/aa/bb/cc.txt
     * @return 文件id，失败时为null
     */
    private String saveFile(InputStream in, String dst) throws Exception
    {
        // Writes raw bytes to dst with the same delete-on-failure handling as the public saveFile
        // but with no duplicate check and no indexing.
        AlluxioURI path = new AlluxioURI(dst);
        long id = 0;
    	FileOutStreamMulti os = null;
        try
        {
            os = getClient().createFile(path,createOptions);
            write(in,os);
        }
        catch (Exception e)
        {
            try
            {
                getClient().delete(path);
            }
            catch (Exception e1)
            {
            }
            throw e;
        }
        finally
        {
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (Exception e1)
                {
                    getClient().delete(path);
                    throw e1;
                }
            }
        }
		URIStatus status = getStatus(path);
		if (status != null) {
			id = status.getFileId();
		}
        // An id of 0 means no status was found, so null is returned to signal failure.
        return id == 0 ? null : String.valueOf(id);
    }

    
    /**
     * Copies the stream in 1 KB chunks until read returns -1 (or 0), then closes os; the callers'
     * finally blocks call close on it again.
     */
    private void write(InputStream in ,FileOutStreamMulti os) throws IOException{
        byte[] bs = new byte[1024];
        int len = 0;
        while ((len = in.read(bs)) > 0)
        {
        	os.write(bs, 0, len);
        }
        os.close();
    }
    
    /**
     * 重命名文件
     * 
     * @param filePath
     * @param fileName
     * @return 是否重命名成功
     */
    @Override
    public boolean rename(String filePath, String fileName) throws Exception
    {
        // Renames within the same parent directory; returns false without touching anything if the
        // source is missing.
        AlluxioURI src = new AlluxioURI(filePath);
        URIStatus uriStatus = getStatus(src);
		String[] paths = splitFilePath(filePath);
		if (uriStatus == null) {
			return false;
		}
		// Builds the target from the parent part plus fileName, e.g. parent "/aa" gives
		// "/aa/new.txt", while a parent "/" already ending in a slash gives "/new.txt".
		String dst = paths[0];
		if (!dst.endsWith("/")) {
			dst = dst + "/" + fileName;
		} else {
			dst = dst + fileName;
		}
		if (!dst.startsWith("/")) {
			dst = "/" + dst;
		}
		// Alluxio is renamed first; if the index update afterwards fails, the file has already
		// moved.
		getClient().rename(src, new AlluxioURI(dst));
    	if (config.isUseEs()) {
    		Map<String, Object> map = new HashMap<String, Object>();
    		map.put("name", fileName);
    		map.put("path", dst);
    		
    		// The document is addressed by the source's file id, matching the id used when the
    		// file was saved, and its name and path are replaced.
    		String id = String.valueOf(uriStatus.getFileId());
    		return getIndexClientUtil().getClient().updateDoc(config.getEsIndex(), config.getEsDocType(), id, map,true);
    	}
		return true;
    }
    /**
     * 重命名文件
     * 
     * @param id
     * @param fileName
     * @return 是否重命名成功
     */
    @Override
	public boolean renameById(String id, String fileName) throws Exception {
		// Resolves the index id to a path through getFileById and then renames by path.
		CloudFile cloudFile = getFileById(id);
		return rename(cloudFile.getPath(), fileName);
    }
    /**
     * 获得文件
     * 
     * @param filePath
     *                如/aa.txt
     * @param os
     * @return 文件是否存在
     */
    @Override
	public boolean fetchFile(String filePath, OutputStream os) throws Exception {
		// Streams the file into os in 1 KB chunks; returns false, writing nothing, when the path
		// does not exist; os is left open for the caller.
		AlluxioURI uri = new AlluxioURI(filePath);
		URIStatus status = getStatus(uri);
		if (status == null) {
			return false;
		}
		FileInStreamMulti in = getClient().openFile(uri,
				readFileOptions);
		try {
			int len = 0;
			byte[] bs = new byte[1024];
			// Stops on a read result of -1 (or 0), then the Alluxio stream is closed in finally.
			while ((len = in.read(bs)) > 0) {
				os.write(bs, 0, len);
			}
		} finally {
			in.close();
		}
		return true;
	}
    
    /**
     * 获得文件
     * 
     * @param filePath
     *                如/aa.txt
     * @param localFile
     * @return 文件是否存在
     */
    @Override
	public boolean fetchFile(String filePath, String localFile) throws Exception {
        // The local file is opened, and so created or truncated, before the source is checked, so
        // a false result leaves an empty local file.
        OutputStream os = new FileOutputStream(localFile);
        boolean flag = false;
        try{
        flag = fetchFile(filePath, os);
        }finally{
         os.close();
        }
        return flag;
    }

    /**
     * 获得文件
     * 
     * @param id
     * @param localFile
     * @return 文件是否存在
     */
    @Override
	public boolean fetchFileById(String id, String localFile) throws Exception {
        // Same as the path version, but the source is resolved through its index id; the local
        // stream is closed in finally.
        OutputStream os = new FileOutputStream(localFile);
        boolean flag = false;
        try
        {
            flag = fetchFileById(id, os);
        }
        finally
        {
            os.close();
        }
        return flag;
    }
    
    @Override
	public boolean fetchFileById(String id, OutputStream os) throws Exception {
		// The index id is resolved to a path via getFileById, and the existence check is then made
		// against Alluxio.
		CloudFile cf = getFileById(id);
		AlluxioURI alluxioURI = new AlluxioURI(cf.getPath());
		URIStatus uriStatus = getStatus(alluxioURI);
		if (uriStatus == null) {
			return false;
		}
		FileInStreamMulti in = getClient().openFile(alluxioURI,
				readFileOptions);
		try {
			int len = 0;
			byte[] bs = new byte[1024];
			while ((len = in.read(bs)) > 0) {
				os.write(bs, 0, len);
			}
		} finally {
			in.close();
		}
		return true;
	}
    
    @Override
    public byte[] fetchFileContent(String path) throws Exception
    {
        // A missing file gives an empty array, since the boolean result of fetchFile is not
        // checked.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        fetchFile(path, os);
        byte[] bs = os.toByteArray();
        os.close();
        return bs;
    }

    @Override
    public byte[] fetchFileContentById(String id) throws Exception
    {
        // Same as fetchFileContent but resolved by index id; a missing Alluxio file also gives an
        // empty array.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        fetchFileById(id, os);
        byte[] bs = os.toByteArray();
        os.close();
        return bs;
    }

    /**
     * 获得文件列表
     * 
     * @param file
     * @return
     * @throws Exception
     */
    @Override
    public List<CloudFile> listFiles(String file) throws Exception
    {
        // With the index on, name matching is a substring match ("*file*") over all documents,
        // sorted by path.
        if (getConfig().isUseEs())
        {
        	BoolQueryBuilder qb = QueryBuilders.boolQuery();
        	qb.must(QueryBuilders.wildcardQuery("name", "*" + file + "*"));
        	SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);
        	List<Map<String, Object>> maps = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb, sortBuilder);
        	return map2CloudFile(maps);
        }else{
        	// With the index off, the whole Alluxio tree is walked from "/" and only exact name
        	// matches are returned.
        	return searchFiles(file , "/");
        }
    }

	
	/**
	 * Depth-first walk of the Alluxio tree starting at path; returns an empty list when path does
	 * not exist.
	 */
	private List<CloudFile> searchFiles(String file ,String  path) throws Exception{
		List<CloudFile> cfs = new ArrayList<CloudFile>();
		AlluxioURI uri = new AlluxioURI(path);
		URIStatus status = getStatus(uri);
		if(status != null){
			List<URIStatus> list = getClient().listStatus(uri,listOptions);
			if (list != null && list.size() > 0)
			{
				for (URIStatus fileInfo : list)
				{
					if(fileInfo.isFolder()){
						// Folders are descended into and never added to the result themselves.
						cfs.addAll(searchFiles(file, fileInfo.getPath()));
					}else
					{
						// Exact, case-sensitive name comparison, unlike the substring match of the
						// index branch.
						if(file.equals(fileInfo.getName())){
						    CloudFile cf = new CloudFile();
						    cf.setName(fileInfo.getName());
						    cf.setDate(new Date(fileInfo.getCreationTimeMs()));
						    cf.setFile(true);
						    cf.setLength(fileInfo.getLength());
						    cf.setPath(fileInfo.getPath());
						    // tfsname holds the Alluxio file id, the same value used as the
						    // document id by the indexed saves.
						    cf.setTfsname(String.valueOf(fileInfo.getFileId()));
						    cfs.add(cf);
						}
					}
				}
			}
		}
		return cfs;
	}
	
	/**
     * 获得文件列表
     * 
     * @param path
     * @param file
     * @return
     * @throws Exception
     */
    @Override
    public List<CloudFile> listFiles(String path,String file) throws Exception
    {
    	// An empty id stands for the top level, matching the "" stored in "parent" for top-level
    	// entries; null or "/" keeps it.
    	String id = "";
    	// This method always queries the index, whatever the useEs setting, and first turns the
    	// path into the directory's document id.
    	if(path != null && !"/".equals(path)){
        	BoolQueryBuilder qb = QueryBuilders.boolQuery();
        	qb.must(QueryBuilders.termQuery("path", path));
        	qb.must(QueryBuilders.termQuery("delflag", false));
        	SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);
        	List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb ,1,sortBuilder );
        	if(list != null && list.size() > 0){
        		id = (String) list.get(0).get("_index_id");
        	}else{
        		// A path with no live (delflag false) index document gives null rather than an
        		// empty list.
        		return null;
        	}
    	}
    	// Lists the live files whose "parent" is that id, optionally narrowed to names containing
    	// file; directories are excluded.
    	BoolQueryBuilder qb = QueryBuilders.boolQuery();
    	qb.must(QueryBuilders.termQuery("delflag", false));
     	if(file != null){
     		qb.must(QueryBuilders.wildcardQuery("name", "*"+ file  +"*")).must(QueryBuilders.termQuery("parent", id)).must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
     	}else{
     		qb.must(QueryBuilders.termQuery("parent",id)).must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
    	}
     	List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb);
    	return map2CloudFile(list);
    }
    
    @Override
    public List<CloudFile> listFiles(String file, int from, int size) throws Exception
    {
        // With the index on, paging is done by the index query; a null file matches all documents.
        if (getConfig().isUseEs())
        {
        	QueryBuilder qb = null;
        	if(file != null){
        		qb = QueryBuilders.wildcardQuery("name", "*" + file + "*");
        	}else{
        		qb = QueryBuilders.matchAllQuery();
        	}
        	SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);
        	List<Map<String, Object>> maps = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb, from, size, sortBuilder);
        	return map2CloudFile(maps);
        }else{
        	List<CloudFile> list = listFiles(file);
        	// Without the index, paging slices the full result list, e.g. 5 hits with from 3 and
        	// size 10 give subList(3, 5), and from 7 gives an empty list.
        	return list.subList(Math.min(from, list.size()), Math.min(from + size, list.size()));
        }
    }
    
    @Override
    public List<CloudFile> listFiles(String path,String file, int from, int size) throws Exception
    {
    	if (getConfig().isUseEs())
        {
        	// Same directory resolution and filters as listFiles(path, file), but the query
        	// carries from and size and no sort order.
        	String id = "";
        	if(path != null && !"/".equals(path)){
            	BoolQueryBuilder qb = QueryBuilders.boolQuery();
            	qb.must(QueryBuilders.termQuery("path", path));
            	qb.must(QueryBuilders.termQuery("delflag", false));
            	SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);
            	List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb , 1,sortBuilder);
            	if(list != null && list.size() > 0){
            		id = (String) list.get(0).get("_index_id");
            	}else{
            		return null;
            	}
        	}
        	BoolQueryBuilder qb = QueryBuilders.boolQuery();
        	qb.must(QueryBuilders.termQuery("delflag", false));
        	if(file != null){
        		qb.must(QueryBuilders.wildcardQuery("name", "*"+ file  +"*")).must(QueryBuilders.termQuery("parent", id)).must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
        	}else{
        		qb.must(QueryBuilders.termQuery("parent",id)).must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
        	}
        	List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb, from, size, new SortBuilder[0]);
        	return map2CloudFile(list);
        }else{
        	List<CloudFile> list = listFiles(path,file);
        	// Falls back to listFiles(path, file), which itself queries the index, and slices the
        	// result as above.
        	return list.subList(Math.min(from, list.size()), Math.min(from + size, list.size()));
        }
    }
    
    
    /**
     * 统计文件总数
     * 
     * @param path
     * @param file
     * @return
     * @throws Exception
     */
    @Override
    public long countFiles(String path,String file) throws Exception
    {
        // Counts live files directly in a directory via a count query instead of fetching
        // documents; a missing directory counts as 0.
        if (getConfig().isUseEs())
        {
        	String id = "";
        	if(path != null && !"/".equals(path)){
            	BoolQueryBuilder qb = QueryBuilders.boolQuery();
            	qb.must(QueryBuilders.termQuery("path", path));
            	qb.must(QueryBuilders.termQuery("delflag", false));
            	// Uses the indexClientUtil field directly instead of the getter; both refer to the
            	// same object.
            	List<Map<String, Object>> list = indexClientUtil.getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb , 1 );
            	if(list != null && list.size() > 0){
            		id = (String) list.get(0).get("_index_id");
            	}else{
            		return 0;
            	}
        	}
        	BoolQueryBuilder qb = QueryBuilders.boolQuery();
        	if(file != null){
        		qb.must(QueryBuilders.wildcardQuery("name", "*"+ file  +"*")).must(QueryBuilders.termQuery("parent", id)).must(QueryBuilders.termQuery("delflag", false)).must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
        	}else{
        		qb.must(QueryBuilders.termQuery("parent",id)).must(QueryBuilders.termQuery("delflag", false)).must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
        	}
            return indexClientUtil.getClient().countByQuery(config.getEsIndex(), config.getEsDocType(), qb);
        }else{
        	return listFiles(path,file).size();
        }
    }
    
    /**
     * 统计文件和文件夹总数
     * 
     * @param path
     * @param file
     * @return
     * @throws Exception
     */
    @Override
    public long count(String path,String file) throws Exception
    {
        // Like countFiles but without the "file" filter, so both files and directories under the
        // parent are counted.
        if (getConfig().isUseEs())
        {
        	String id = "";
        	if(path != null && !"/".equals(path)){
            	BoolQueryBuilder qb = QueryBuilders.boolQuery();
            	qb.must(QueryBuilders.termQuery("path", path));
            	qb.must(QueryBuilders.termQuery("delflag", false));
            	List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(), getConfig().getEsDocType(), qb , 1 );
            	if(list != null && list.size() > 0){
            		id = (String) list.get(0).get("_index_id");
            	}else{
            		return 0;
            	}
        	}
        	BoolQueryBuilder qb = QueryBuilders.boolQuery();
        	qb.must(QueryBuilders.termQuery("delflag", false));
        	if(file != null){
        		qb.must(QueryBuilders.wildcardQuery("name", "*"+ file  +"*"));
        		qb.must(QueryBuilders.termQuery("parent", id));
        	}else{
        		qb.must(QueryBuilders.termQuery("parent",id));
        	}
            return getIndexClientUtil().getClient().countByQuery(getConfig().getEsIndex(), getConfig().getEsDocType(), qb);
        }else{
        	// The non-index fallback uses listFiles, which returns files alone, so directories are
        	// not counted on that path.
        	return listFiles(path,file).size();
        }
    }
    
    
    @Override
    public boolean cpFile(String src, String dst) throws Exception
    {
        // Copies inside Alluxio by streaming the source into saveFile, which refuses to overwrite
        // an existing dst and indexes the copy when enabled.
        AlluxioURI uri = new AlluxioURI(src);
        URIStatus status = getStatus(uri);
        if(status != null){
	        String[] fp = splitFilePath(dst);
			String id = saveFile(getClient().openFile(uri,
					readFileOptions), fp[1], fp[0]);
			// saveFile throws on write errors, so null here only comes from a missing status after
			// the write.
			return id != null;
        }else{
			return false;
        }
    }
    
    /**
     * Writes index documents for a directory and all its ancestors, each keyed by its Alluxio file
     * id; a path that does not exist in Alluxio saves nothing.
     */
    private void saveDirsIndex(String path) throws Exception{
        Map<String ,Object> doc = new HashMap<String  ,Object>();
		AlluxioURI uri = new AlluxioURI(path);
		URIStatus status = getStatus(uri);
		if (status != null) {
	        long id = status.getFileId();
	        // More than two split parts means a nested path: "/a" splits to ["", "a"] (2 parts)
	        // while "/a/b" splits to 3 parts.
	        if(path.split("/").length > 2){
	            String[] ps  = splitFilePath(path);
	            String parentPath = ps[0];
				URIStatus parent = getStatus(new AlluxioURI(parentPath));
	            // The parent's document id is its Alluxio file id, and the recursive call writes
	            // the ancestors' documents before this one.
	            doc.put("parent", parent.getFileId());
	            this.saveDirsIndex(parentPath);
	        }else{
	            // Top-level directories get an empty parent, which listDirById(null) and
	            // listFileAndDirById(null) match on.
	            doc.put("parent", "");
	        }
	        doc.put("path" , status.getPath());
	        doc.put("length", "0");
	        doc.put("date", new Date());
	        doc.put("file", CloudFile.FILE_ISDIR);
	        doc.put("name", status.getName());
	        doc.put("tfsname", id);
	        doc.put("token", "");
	        doc.put("delflag", false);
	        // Saving again under the same id for an existing directory is how repeated calls keep
	        // one document per directory.
	        this.getIndexClientUtil().getClient().saveDoc(getConfig().getEsIndex(), getConfig().getEsDocType(), String.valueOf(id), doc, true);
		}
    }
    
    /**
     * Walks upwards while the parent path is missing in Alluxio and returns the highest missing
     * path, e.g. for "/a/b/c" with only "/a" existing it returns "/a/b".
     */
    private String findNotExistPath(String path) throws Exception{
    	String[] ps = splitFilePath(path);
    	if(ps.length == 1 || "".equals(ps[0])){
    		return path;
    	}else{
    		if(!exist(ps[0])){
    			return findNotExistPath(ps[0]);
    		}else{
    			return path;
    		}
    	}
    }
    
    @Override
    public String mkDirs(String path) throws Exception
    {
        // The root and the empty path need no creation and map to the empty id used for top-level
        // parents.
        if("".equals(path) || "/".equals(path)){
            return "";
        }
        // Creates the whole chain in Alluxio first; the returned file id of the deepest directory
        // becomes the result when indexing nested paths.
        String tfs = mkDirsInFs(path);
        if(this.getConfig().isUseEs()){
	    	try{
		        if(!path.startsWith("/"))
		        {
		            path = "/" + path;
		        }
		        // The slash count picks the indexing route, e.g. "/a" gives 2 parts and "/a/b/c"
		        // gives 4; a path such as "//" splits into 0 parts and is rejected.
		        int splen = path.split("/").length;
		        if( splen == 2)
		        {
		        	// A top-level directory is indexed through saveDirIndex with no parent.
		        	return saveDirIndex(null ,path ,tfs);
		        }else if(splen > 2){
		        	// Nested directories index the whole chain, so the result is the Alluxio file
		        	// id, not a value returned by the index.
		        	saveDirsIndex(path);
		        	return tfs;
		        }else{
		            throw new RuntimeException("the dir [" + path + "] is invalid!");
		        }
	    	}catch(Exception e){
    			throw e;
	    	}
        }else{
        	return tfs;
        }
    }
    
    /**
     * 创建目录，同时创建索引
     * @param path 路径
     * @return
     * @throws Exception
     *  String
     */
    @Override
	public String mkDir(String path) throws Exception {
		// Creates a single directory whose parent must already exist, and indexes it under the
		// parent's document id.
		String id = null;
		boolean existed = false;
		try {
			// Normalises the path, e.g. "a//b" becomes "a/b" and then "/a/b", which splits into 3
			// parts.
			path = path.replaceAll("//", "/");
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			// Existence is recorded before creation so the error handler below only removes a
			// directory this call created.
			existed = exist(path);
			int splen = path.split("/").length;
			if (splen == 2) {
				// A top-level directory goes through mkDir(parentId, dir) with no parent id.
				return mkDir(null, path);
			} else if (splen > 2) {
				// Non-recursive creation, so a missing parent makes Alluxio fail and the catch
				// below runs.
				String tfs = mkDirInFs(path);
				if (this.getConfig().isUseEs()) {
					String[] fp = splitFilePath(path);
					String parentId = "";
					BoolQueryBuilder qb = QueryBuilders.boolQuery();
					qb.must(QueryBuilders.termQuery("path", fp[0]));
					List<Map<String, Object>> list = this.getIndexClientUtil()
							.getClient().searchByQuery(getConfig().getEsIndex(),
									getConfig().getEsDocType(), qb, 1);
					// The parent's document id becomes "parent"; only the root may lack a
					// document, leaving the empty top-level id.
					if (list != null && list.size() > 0) {
						Map<String, Object> parent = list.get(0);
						parentId = (String) parent.get("_index_id");
					} else {
						if (!"/".equals(fp[0])) {
							throw new RuntimeException("this parent dir " + fp[0]
									+ " is not exist.");
						}
					}
					Map<String, Object> doc = new HashMap<String, Object>();
					doc.put("parent", parentId);
					doc.put("path", path);
					doc.put("length", "0");
					doc.put("date", new Date());
					doc.put("file", CloudFile.FILE_ISDIR);
					doc.put("name", fp[1]);
					doc.put("tfsname", tfs);
					doc.put("token", "");
					doc.put("delflag", false);
					// An empty file id means the Alluxio creation reported nothing, so the
					// directory is not indexed and the error triggers cleanup.
					if(tfs != null && tfs.length() >0){
						id = this
								.getIndexClientUtil()
								.getClient()
								.saveDoc(getConfig().getEsIndex(),
										getConfig().getEsDocType(), tfs, doc,true);
					}else{
						throw new RuntimeException("fs mkdir error.");
					}
				}
				return id;
			} else {
				throw new RuntimeException("the dir [" + path + "] is invalid!");
			}
		} catch (Exception e) {
			// On any failure a directory that did not exist before is removed from Alluxio, so the
			// two stores do not drift apart.
			if (!existed) {
				this.deleteInFS(path);
			}
			throw e;
		}
	}
    

    /**
     * 创建目录
     * @param parentId
     * @param dir
     * @return
     * @throws Exception
     *  String
     */
    @Override
    public String mkDir(String parentId, String dir) throws Exception
    {
         // Creates dir under the directory with index id parentId (or at the top level when null)
         // and indexes it through saveDirIndex when the index is on.
         String tfs = mkDirInFs(parentId,dir);
         if(this.getConfig().isUseEs()){
        	 return saveDirIndex(parentId ,dir ,tfs);
         }else{
        	 return tfs;
         }
    }
    
    @Override
    public  void deleteInFS(String path) throws IOException{
        try {
			AlluxioURI uri = new AlluxioURI(path);
			URIStatus status = this.getStatus(uri);
			if (status != null) {
				getClient().delete(uri, deleteOptions);
			}
		} catch (AlluxioException e) {
			throw new IOException(e);
		}
    }
    
    @Override
	protected String mkDirsInFs(String path) throws IOException {
		AlluxioURI uri = new AlluxioURI(path);
		boolean flag = false;
		try {
			getClient().createDirectory(uri,
					mkdirOptions);
			flag = true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (flag) {
			try {
				URIStatus status = getStatus(uri);
				if (status == null) {
					return null;
				}
				return String.valueOf(status.getFileId());
			} catch (AlluxioException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
    
    @Override
    protected String mkDirInFs(String path) throws Exception
    {
    	// Non-recursive options shadow the static ones, so the parent must already exist; an
    	// existing target is accepted.
    	CreateDirectoryOptions mkdirOptions = CreateDirectoryOptions.defaults()
				.setRecursive(false)
				.setAllowExists(true)
				.setWriteType(WriteType.THROUGH);
        AlluxioURI uri = new AlluxioURI(path);
        boolean flag = false;
        try
        {
        	// "/" is never created and yields null.
        	if(!"/".equals(path)){
	            getClient().createDirectory(uri, mkdirOptions);
	            flag = true;
        	}
        }
        catch (AlluxioException e)
        {
            throw new IOException(e);
        }
        if (flag)
        {
           	try{
        		URIStatus status = getStatus(uri);
				if(status == null){
					return null;
				}else{
					return String.valueOf(status.getFileId());
				}
        	}catch(AlluxioException e){
        		throw new IOException(e);
        	}
        }
        return null;
    }
    
    @Override
    protected String mkDirInFs(String parentId, String dir) throws Exception
    {
        // A leading slash is added so dir can be appended directly to the parent path, e.g. parent
        // "/a" and "b" give "/a/b".
        if(!dir.startsWith("/"))
        {
            dir = "/" + dir;
        }
        if(parentId == null){
            return mkDirInFs(dir);
        }else{
            // The parent is found through the index document with id parentId, and its path is
            // used for the Alluxio calls.
            CloudFile parent = getFileById(parentId);
            CreateDirectoryOptions mkdirOptions = CreateDirectoryOptions.defaults()
    				.setRecursive(false)
    				.setAllowExists(true)
    				.setWriteType(WriteType.THROUGH);
        	boolean flag = false;
        	URIStatus status = null;
        	AlluxioURI puri = new AlluxioURI(parent.getPath());
            AlluxioURI uri = null;
            try
            {
        		status = getStatus(puri);
                uri = new AlluxioURI(parent.getPath() + dir);
	            // When the parent is missing in Alluxio nothing is created and the method returns
	            // null.
	            if(status != null){
	            	getClient().createDirectory(uri, mkdirOptions);
	            	flag = true;
	            }
            }
            catch (AlluxioException e)
            {
                throw new IOException(e);
            }
            if (flag)
            {
               	try{
            		status = getStatus(uri);
    				if(status == null){
    					return null;
    				}else{
    					return String.valueOf(status.getFileId());
    				}
            	}catch(AlluxioException e){
            		throw new IOException(e);
            	}
            }
        }
        return null;
    }
    
    /**
     * 删除目录
     * @param path 路径
     * @throws Exception
     */
    @Override
	public void rmDir(String path) throws Exception {
		// Deletes the directory from Alluxio first and then its document tree from the index.
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		AlluxioURI uri = new AlluxioURI(path);
		try{
			URIStatus status = getStatus(uri);
			// A missing Alluxio directory is skipped, so index documents can still be cleaned up
			// for it.
			if(status != null){
				getClient().delete(uri, deleteOptions);
			}
		}catch(AlluxioException e){
			throw new IOException(e);
		}
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("path", path));
		List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb, 1);
		if(list != null && list.size() > 0){
			Map<String, Object> map = list.get(0);
			rmDirIndex((String) map.get("_index_id"));
		}else{
			// The Alluxio deletion has already happened when this throws, so a directory without a
			// document is removed and still reported as missing.
			throw new RuntimeException(" the dir[" + path + "] is not exist.");
		}
	}
    
    /**
     * Deletes the document tree below id depth-first: subdirectories are recursed into, files are
     * deleted directly, and the document id itself is deleted last in both branches.
     */
    private void rmDirIndex(String id) throws Exception{
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("parent", id));
		List<Map<String, Object>> list = this.getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(),config.getEsDocType(),qb);
		if(list != null && list.size() > 0){
			for(Map<String, Object> sub : list){
				if(CloudFile.FILE_ISDIR.equals(sub.get("file")) ){
					this.rmDirIndex((String)sub.get("_index_id"));
				}else{
	                this.getIndexClientUtil().getClient().deleteDoc(config.getEsIndex(), config.getEsDocType(), (String)sub.get("_index_id"), true);
				}
			}
			this.getIndexClientUtil().getClient().deleteDoc(config.getEsIndex(), config.getEsDocType(), id, true);
		}else{
            this.getIndexClientUtil().getClient().deleteDoc(config.getEsIndex(), config.getEsDocType(), id, true);
        }
    }
    
    /**
     * 删除目录
     * @param id
     * @throws Exception
     */
    @Override
	public void rmDirById(String id) throws Exception {
        // Removes index documents first and then the Alluxio directory found from the document's
        // path; the id must resolve through getFileById.
        CloudFile dir = this.getFileById(id);
        rmDirIndex(id);
		try {
			getClient().delete(new AlluxioURI(dir.getPath()),
					deleteOptions);
		} catch (AlluxioException e) {
			throw new IOException(e);
		}
    }
    
    /**
     * 列出所有目录
     * @return
     * @throws Exception
     *  List<CloudFile>
     */
    @Override
    public List<CloudFile> listAllDir() throws Exception
    {
        // Returns every directory document sorted by path, with each map copied onto a CloudFile
        // by matching property names and id set from _index_id.
        if (getConfig().isUseEs())
        {
        	BoolQueryBuilder qb = QueryBuilders.boolQuery();
        	qb.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISDIR));
        	SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);
        	List<Map<String, Object>> list = this.getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb,sortBuilder);
        	List<CloudFile> resList = new ArrayList<CloudFile>();
        	for(Map<String, Object> map : list){
        		CloudFile cf = new CloudFile();
        		BeanUtils.populate(cf, map);
        		cf.setId(map.get("_index_id").toString());
        		resList.add(cf);
        	}
        	return resList;
        }else{
            // Without the index there is no directory list and null is returned.
            return null;
        }
    }
    
    /**
     * 列出所有文件
     * @return
     * @throws Exception
     *  List<CloudFile>
     */
    @Override
    public List<CloudFile> listAllFiles() throws Exception
    {
    	// Returns every file document sorted by path; without the index the list stays empty.
    	List<CloudFile> resList = new ArrayList<CloudFile>();
        if (getConfig().isUseEs())
        {
        	BoolQueryBuilder qb = QueryBuilders.boolQuery();
        	qb.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
        	SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);
        	List<Map<String, Object>> list = this.getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb,sortBuilder);
        	for(Map<String, Object> map : list){
        		CloudFile cf = new CloudFile();
        		BeanUtils.populate(cf, map);
        		cf.setId(map.get("_index_id").toString());
        		resList.add(cf);
        	}
        }
        return resList;
    }
    
    /**
     * 列出子目录
     * @param path 路径
     * @return
     * @throws Exception
     *  List<CloudFile>
     */
    @Override
	public List<CloudFile> listDir(String path) throws Exception {
		// Null or "/" lists the top-level directories; any other path must have a live index
		// document first.
		if (path == null || "/".equals(path)) {
			return listDirById(null);
		} else {
			BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
			queryBuilder.must(QueryBuilders.termQuery("path", path));
			queryBuilder.must(QueryBuilders.termQuery("delflag", false));
			// getCloudIndexClient returns the same index client as
			// getIndexClientUtil().getClient().
			List<Map<String, Object>> list = this.getCloudIndexClient()
					.searchByQuery(config.getEsIndex(),
							config.getEsDocType(), queryBuilder, 1);
			if (list != null && list.size() > 0) {
				return listDirById(list.get(0).get("_index_id").toString());
			} else {
				return null;
			}
		}
	}
    
    /**
     * 列出子目录
     * @param id
     * @return
     * @throws Exception
     *  List<CloudFile>
     */
    @Override
    public List<CloudFile> listDirById(String id) throws Exception
    {
		// Lists directory documents whose parent is id, with null meaning the top level (parent
		// ""); no delflag filter is applied here.
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
        if(id == null){
        	qb.must(QueryBuilders.termQuery("parent", ""));
        }else{
        	qb.must(QueryBuilders.termQuery("parent", id));
        }
        qb.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISDIR));
		SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);
		List<Map<String, Object>> list = this.getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb,sortBuilder);
		return map2CloudFile(list);
    }
    

    /**
     * 列出子文件和文件夹
     * @param path 路径
     * @return
     * @throws Exception
     *  List<CloudFile>
     */
    @Override
    public List<CloudFile> listFileAndDir(String path) throws Exception
    {
        // Only null maps to the top level here; "/" is looked up as an ordinary path, and an
        // unknown path throws.
        if(path == null){
            return listFileAndDirById(null);
        }else{
            BoolQueryBuilder qb = QueryBuilders.boolQuery();
            qb.must(QueryBuilders.termQuery("path", path));
            List<Map<String, Object>> list = this.getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(), getConfig().getEsDocType(), qb, 1);
            if(list != null && list.size() > 0){
            	String id = (String) list.get(0).get("_index_id");
            	return listFileAndDirById(id);
            }else{
                throw new RuntimeException("this path is not exist.");
            }
        }
    }
    
    /**
     * 列出子文件和文件夹
     * @param id
     * @return
     * @throws Exception
     *  List<CloudFile>
     */
    @Override
    public List<CloudFile> listFileAndDirById(String id) throws Exception
    {
    	// Null id lists top-level entries; files and directories come back together.
    	BoolQueryBuilder qb = QueryBuilders.boolQuery();
    	if (id == null) {
    		qb.must(QueryBuilders.termQuery("parent", ""));
    	} else {
    		qb.must(QueryBuilders.termQuery("parent", id));
    	}
		// Sorted by name and with a size argument of 10000, and each map copied onto a CloudFile
		// by BeanUtils, with id taken from _index_id.
		SortBuilder sortBuilder = SortBuilders.fieldSort("name").order(SortOrder.ASC);
		List<Map<String, Object>> list = this.getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(), getConfig().getEsDocType(), qb,10000,sortBuilder);
		List<CloudFile> resList = new ArrayList<CloudFile>();
		for(Map<String, Object> map : list){
			CloudFile cf = new CloudFile();
			BeanUtils.populate(cf, map);
			cf.setId(map.get("_index_id").toString());
			resList.add(cf);
		}
		return resList;
    }
    
    /**
     * 重命名目录
     * @param path 路径
     * @param name
     * @return
     * @throws Exception
     *  boolean
     */
    @Override
    public boolean renameDir(String path, String name) throws Exception
    {
		// Renames a directory within its parent in Alluxio and then rewrites the paths of it and
		// everything below it in the index.
		AlluxioURI uri = new AlluxioURI(path);
		URIStatus status = getStatus(uri);
		if (status != null) {
	    	String [] fp = FileUtil.splitFilePath(path);
	    	// Target path is the parent part plus the new name, e.g. "/a/b" with "c" becomes
	    	// "/a/c".
	    	String dstPath = fp[0] + "/" + name;
			getClient().rename(uri, new AlluxioURI(dstPath));
		}
		// The index update runs after the Alluxio rename and uses the directory's file id as its
		// document id.
		renameIndex(String.valueOf(status.getFileId()) , name);
		return true;
    }
    
    /**
     * Rewrites index paths for a renamed directory: every document whose path starts with the old
     * path plus "/" gets the new prefix in one bulk update, then the directory's own document gets
     * the new name and path.
     */
    private boolean renameIndex(String id , String name) throws Exception{
        Map<String ,Object> map = this.getIndexClientUtil().getClient().getDocByID(config.getEsIndex(), config.getEsDocType(), id);
        String path = (String) map.get("path");
        String mpath = "";
        // A path with at least one slash-separated part gets the new prefix from its parent part
        // plus the new name; otherwise mpath stays empty.
        if(path.split("/").length > 1){
            String[] fp = splitFilePath(path);
            mpath = fp[0] + "/" +name;
        }
        // The old path passes through escapeRegexp and is followed by "/.*", so only entries
        // strictly below it match, not the directory itself.
        QueryBuilder qb = QueryBuilders.regexpQuery("path", escapeRegexp(path) + "/.*");
        List<Map<String, Object>> list = this.getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb);
        List<Map<String, Object>> requestList = new ArrayList<Map<String, Object>>();
        for(Map<String, Object> m : list){
            Map<String, Object> req = new HashMap<String, Object>();
            req.put("_index_id", m.get("_index_id"));
            // The old prefix is cut off and the new one put in front, e.g. "/a/b/x.txt" with mpath
            // "/a/c" becomes "/a/c/x.txt".
            req.put("path", mpath + ((String)m.get("path")).substring(path.length()));
            requestList.add(req);
        }
        this.getIndexClientUtil().getClient().bulkUpdate(config.getEsIndex(), config.getEsDocType(), requestList,true);
        Map<String, Object> m = new HashMap<String , Object>();
        m.put("name",name);
        // The directory's own path is recomputed from its last slash, e.g. "/a/b" gives "/a" and
        // then "/a/c".
        int index = path.lastIndexOf("/");
        String parentPath = path.substring(0 , index);
        m.put("path", parentPath + "/" + name);
        return this.getIndexClientUtil().getClient().updateDoc(config.getEsIndex(), config.getEsDocType(), id, m, true);
    }
    
    /**
     * 重命名目录
     * @param id
     * @param name
     * @return
     * @throws Exception
     *  boolean
     */
    @Override
	public boolean renameDirById(String id, String name) throws Exception {
		CloudFile cloudFile = getFileById(id);
		return renameDir(cloudFile.getPath(), name);
    }
    
    @Override
    public void reset(IFsConfig config) throws InitException
    {
        // Closes the current index connection before setConfig builds new clients.
        if(indexClientUtil != null){
            getIndexClientUtil().getClient().getManager().close();
        }
        setConfig(config);
    }

    @Override
    public void setConfig(IFsConfig config) throws InitException
    {
        // Builds the Alluxio client from the host setting, then, with the index on, connects to it
        // and makes sure the index and its mapping exist.
        this.config = (BigFileConfig) config;
		try {
			Properties properties = new Properties();
			String hostStr = ((BigFileConfig) config).getHost();
			// The host is read as "hostname:port": element 0 is the master host and element 1 the
			// port.
			String[] hosts = hostStr.split(":");
			properties.put("alluxio.master.hostname", hosts[0]);
			properties.put("alluxio.master.port", hosts[1]);
			properties.put("alluxio.user.heartbeat.interval.ms",
					this.config.getHeartbeatInterval());
			properties.put("alluxio.user.network.netty.timeout.ms",
					this.config.getNettyTimeout());
			ConfigurationMutil conf = new ConfigurationMutil(properties);
			// The settings are also merged into the global Alluxio Configuration, on top of the
			// per-client ConfigurationMutil.
			Configuration.merge(properties);
			ClientContextMulti uContext = new ClientContextMulti(conf);
			fsc = new FileSystemContextMulti(uContext);
			client = BaseFileSystemMulti.Factory.get(fsc);
		} catch (Exception e) {
			// Any failure while building the Alluxio client is replaced by a RuntimeException with
			// a fixed message and no cause attached.
			throw new RuntimeException("bigfs client init error.");
		}
        
        // Index setup needs hosts and cluster name before connecting and an index name afterwards;
        // each missing setting stops initialisation with an exception.
        if(getConfig().isUseEs()){
	        this.indexClientUtil = new IndexClientUtil();
	        if(this.config.getEsHosts() == null || this.config.getEsClusterName() == null){
	            throw new RuntimeException("config error, no elasticsearch's settings.");
	        }
	        try
	        {
	            getIndexClientUtil().connection(this.config.getEsHosts(), this.config.getEsClusterName());
	        }
	        catch (Exception e)
	        {
	        	log.error("init smallfsclient error!",e);
	            throw new RuntimeException("init smallfsclient error!",e);
	        }
	        if(this.config.getEsIndex() == null){
	            throw new InitException("config error, no elasticsearch's indexname.");
	        }
	        // The index is created with the configured shard and replica counts only when it does
	        // not exist yet.
	        if(!getIndexClientUtil().getClient().getManager().existIndex(this.config.getEsIndex())){
	            try
	            {
					getIndexClientUtil().getClient().getManager().createIndex(this.config.getEsIndex(),this.config.getShardsNumber(),this.config.getReplicasNumber());
				}
	            catch (Exception e)
	            {
	                throw new InitException("create index error.",e);
				}
	        }
            String json = getMapping(this.config.getEsDocType());
	        try
	        {
				// A mapping is created only when missing; the InitException thrown inside is
				// caught by the outer catch and comes out wrapped in a RuntimeException.
				if(!getIndexClientUtil().getClient().getManager().existMapping(this.config.getEsIndex(), this.config.getEsDocType())){
				    try
				    {
			            getIndexClientUtil().getClient().getManager().createMapping(this.config.getEsIndex(),  this.config.getEsDocType(), json);
				    }
				    catch (Exception e)
				    {
				        throw new InitException("create mapping error.",e);
				    }
				}
			}
	        catch (Exception e1)
	        {
				throw new RuntimeException(e1);
			}
       }
    }

    @Override
    public boolean exist(String path) throws Exception
    {
        // Existence is purely an Alluxio status check; the index is not consulted.
        return getStatus(new AlluxioURI(path)) != null;
    }

    @Override
    public InputStream getInputStream(String path) throws Exception
    {
        // Returns null for a missing path; otherwise the stream uses Alluxio's default read
        // options and the caller must close it.
        AlluxioURI uri = new AlluxioURI(path);
		URIStatus uriStatus = getStatus(new AlluxioURI(path));
        if(uriStatus == null){
            return null;
        }
        FileInStreamMulti fi = getClient().openFile(uri);
        return fi;
    }
    

    @Override
    public void close() throws IOException
    {
        // Closes the index connection and the Alluxio context; the client reference is cleared
        // only when both client and context are set.
        if(indexClientUtil != null){
            getIndexClientUtil().getClient().getManager().close();
        }
        if(client != null && fsc != null){
            fsc.close();
            client = null;
        }
    }
    
	@Override
    public FSStatus getStatus() throws IOException
    {
        // Reports capacity and usage of the under storage: the Alluxio master supplies its
        // address, which is handed to a Hadoop FileSystem as "fs.default.name".
        FSStatus status = new FSStatus();
        org.apache.hadoop.conf.Configuration config = new org.apache.hadoop.conf.Configuration();
        // The borrowed master client is disconnected and returned to the context in finally, even
        // when connecting fails.
        FileSystemMasterClient fsmc = fsc.acquireMasterClient();
		try {
			fsmc.connect();
			config.set("fs.default.name", fsmc.getUfsAddress());
		} catch (TException e) {
        	throw new IOException(e);
		} catch (ConnectionFailedException e) {
			throw new IOException(e);
		} finally {
			fsmc.disconnect();
			fsc.releaseMasterClient(fsmc);
		}
        // The Hadoop file system is asked for its status twice, once for capacity and once for
        // used space.
        FileSystem fs = FileSystem.get(config);
        status.setCapacity(fs.getStatus().getCapacity());
        status.setUsed(fs.getStatus().getUsed());
        return status;
    }

    /**
     * Returns the client created by setConfig; it is null before setConfig and after close.
     */
    private FileSystemMulti getClient()
    {
        return client;
    }
    

    @Override
    public AbstractFsConfig getConfig()
    {
        return config;
    }
    

    @Override
    public IndexClientUtil getIndexClientUtil()
    {
        return indexClientUtil;
    }

	@Override
	protected boolean existTfs(String tfsName) throws Exception {
		// Resolves the index document to a path and asks Alluxio for its status:
		// FileDoesNotExistException gives false, any other error is rethrown.
		try {
			CloudFile file = this.getFileById(tfsName);
			getClient().getStatus(new AlluxioURI(file.getPath()));
		} catch (Exception e) {
			if (e instanceof FileDoesNotExistException) {
				return false;
			} else {
				throw e;
			}
		}
		return true;
	}

	@Override
	protected boolean rmFile(String file) throws IOException {
		// Deletes the file found through its index document using Alluxio's default delete
		// options; every failure becomes a RuntimeException.
		try {
			CloudFile cf = getFileById(file);
			getClient().delete(new AlluxioURI(cf.getPath()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return true;
	}
	@Override
	public ICloudIndexClient getCloudIndexClient() {
		return indexClientUtil.getClient();
	}

	@Override
	public String getCloudIndexName() {
		return config.getEsIndex();
	}

	@Override
	public String getCloudIndexDocType() {
		return config.esDocType;
	}

	@Override
	public InputStream getInputStreamFromFs(String tfsName) throws Exception {
		CloudFile file = getFileById(tfsName);
		if(file == null){
			throw new FileNotExistException("no exist:" + tfsName);
		}
		AlluxioURI uri = new AlluxioURI(file.getPath());
		URIStatus status = getStatus(uri);
		if(status == null)
		{
			throw new FileNotExistException("no exist:" + tfsName);
		}
		else
		{
			FileInStreamMulti in = getClient().openFile(uri, readFileOptions);
			return in;
		}
	}
	
	/**
	 * Central existence check: FileDoesNotExistException is logged at debug level and turned into
	 * null, while other Alluxio and I/O errors are rethrown unchanged.
	 */
	private URIStatus getStatus(AlluxioURI uri) throws AlluxioException,
			IOException {
		URIStatus status = null;
		try {
			status = getClient().getStatus(uri);
		} catch (FileDoesNotExistException e) {
			if (log.isDebugEnabled()) {
				log.debug(e.getMessage(), e);
			}
		} catch (AlluxioException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
		return status;
	}
}
