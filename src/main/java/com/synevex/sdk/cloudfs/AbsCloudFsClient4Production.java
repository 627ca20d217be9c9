/*
 * Provides the shared production-client logic, which keeps file and directory metadata as
 * documents in a search index while each file's bytes live in a backing store reached only through
 * the abstract hooks. Reads and deletes first fetch the index document, then use its "tfsname"
 * value to check or remove the stored object through existTfs and rmFile, and only then touch the
 * document. New directory and file documents carry the parent document id, the full "/"-joined
 * path, the name and delflag false. map2CloudFile turns index maps back into CloudFile beans.
 * Subclasses supply the index client, the config and the store-specific operations.
 */
package com.synevex.sdk.cloudfs;

import alluxio.client.file.FileOutStreamMulti;

import com.alibaba.fastjson.JSON;
import com.synevex.sdk.cloudfs.smallfile.IndexClientUtil;
import com.synevex.sdk.cloudindexdb.ScrollResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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

public abstract class AbsCloudFsClient4Production extends ExportAndImport {
	private static final Logger log = LoggerFactory.getLogger(AbsCloudFsClient4Production.class);
	
	static{
		// Registers the Date converter with BeanUtils, so that populate in map2CloudFile can turn
		// values stored under Date-typed CloudFile properties into Date objects.
		ConvertUtils.register(new DateTimeConverter(), Date.class);
	}

	public abstract IndexClientUtil getIndexClientUtil();

	@Override
	public CloudFile getFileById(String id) throws Exception {
		Map<String,Object> map = getIndexClientUtil().getClient().getDocByID(getConfig().getEsIndex(), getConfig().getEsDocType(), id);
		// A document whose delflag is true counts as deleted and is reported as null, the same as
		// a missing document.
		if( map != null && !(Boolean) map.get("delflag") ){
			return map2CloudFile(map);
		}
		return null;
	}
	
	/**
	 * 将路径分割为两部分
	 * @param path 要处理的路径
	 * @return String[],[0]为父目录，[1]为文件名
	 */
	protected String[] splitFilePath(String path){
		if( path.endsWith("/") )
			throw new RuntimeException("dir is invaild.");
		
		// Splits at the last slash; "/a/b.txt" gives {"/a", "b.txt"} and "/b.txt" gives {"",
		// "b.txt"}, while a path with no slash or a trailing slash is rejected.
		int lindex = path.lastIndexOf("/");
		if( lindex == -1 )
			throw new RuntimeException("dir is invaild.");
		
		String dir = path.substring(0, lindex);
		String name = path.substring(lindex+1,path.length());
		
		String[]fp = {dir, name};
		return fp;
	}
	
	/**
	 * 将路径分割为两部分
	 * @param path 要处理的路径
	 * @return String[],[0]为父目录，[1]为文件/目录路径
	 */
	protected String[] splitParentPath(String path){
		if( path.endsWith("/") )
			throw new RuntimeException("dir is invaild.");
		
		int lindex = -1;
		// With a leading slash the search starts after it and the index is shifted back by one, so
		// "/a/b/c" gives {"/a", "b/c"}. For "/a" the -1 becomes 0, no exception is thrown, and the
		// result is {"", "a"}.
		if( path.startsWith("/") ){
			lindex = path.substring(1).indexOf("/");
			lindex++;
		}
		else
			lindex = path.indexOf("/");
		
		if( lindex == -1 )
			throw new RuntimeException("dir is invaild.");
		
		String parent = path.substring(0, lindex);
		String sub = path.substring(lindex+1,path.length());
		
		String[]fp = {parent, sub};
		return fp;
	}

	@Override
	public boolean deleteFile(String filePath) throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("path", filePath));
		
		// Exact term match on the not_analyzed path field, limited to one hit, so at most one
		// document is handled per call.
		List<Map<String,Object>> dirsMap = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(), getConfig().getEsDocType(), qb, Integer.valueOf(1));
		
		if( dirsMap != null && dirsMap.size() > 0 ){
			Map<String,Object> dirMap = dirsMap.get(0);
			// If the stored object is already gone, only the index document is removed. Otherwise
			// the document is deleted only after rmFile succeeds, so the index never loses a
			// document whose bytes still exist; both a missing path and a failed rmFile return
			// false.
			if( !existTfs(dirMap.get("tfsname").toString()) ){
				return getIndexClientUtil().getClient().deleteDoc(getConfig().getEsIndex(), getConfig().getEsDocType(), (String) dirMap.get("_index_id"));
			}
			if( rmFile(dirMap.get("tfsname").toString()) ){
				return getIndexClientUtil().getClient().deleteDoc(getConfig().getEsIndex(), getConfig().getEsDocType(), (String) dirMap.get("_index_id"));
			}
		}
		
		return false;
	}
	
	@Override
	public boolean deleteFileById(String id) throws Exception {
		Map<String,Object> map = getIndexClientUtil().getClient().getDocByID(getConfig().getEsIndex(), getConfig().getEsDocType(), id);
		if( map == null ){
			return false;
		}
		// A missing tfsname becomes the empty string, which is then checked through existTfs like
		// any other name.
		String tfsNameVal = map.get("tfsname") != null ? map.get("tfsname").toString() : "";
		if( existTfs(tfsNameVal) ){
			if( rmFile(tfsNameVal) ){
				return getIndexClientUtil().getClient().deleteDoc(getConfig().getEsIndex(), getConfig().getEsDocType(), (String) map.get("_index_id"),true);
			}
		}
		else{
			return getIndexClientUtil().getClient().deleteDoc(getConfig().getEsIndex(), getConfig().getEsDocType(), (String) map.get("_index_id"),true);
		}
		
		return false;
	}
	
	public abstract void deleteInFS(String path) throws IOException;
	
	protected abstract boolean existTfs(String tfsName) throws Exception;
	
	protected abstract boolean rmFile(String tfsName) throws IOException;

	@Override
	public abstract AbstractFsConfig getConfig();
	
	/**
	 * Builds the JSON mapping {docType: {properties: {...}}}. name, tfsname, path, parent, token
	 * and delflag are stored and not_analyzed, so term queries on them must match the whole value,
	 * as deleteFile and buildFile rely on. length and file are stored strings with no index
	 * setting, and date has no entry.
	 */
	protected String getMapping(String docType){
		Map<String,Map<String,String>> properties = new HashMap<String,Map<String,String>>();
		Map<String,String> nameMap = new HashMap<String,String>();
		nameMap.put("type", "string");
		nameMap.put("store", "yes");
		nameMap.put("index", "not_analyzed");
		properties.put("name", nameMap);
		
		Map<String,String> tfsnameMap = new HashMap<String,String>();
		tfsnameMap.put("type", "string");
		tfsnameMap.put("store", "yes");
		tfsnameMap.put("index", "not_analyzed");
		properties.put("tfsname", tfsnameMap);
		
		Map<String,String> pathMap = new HashMap<String,String>();
		pathMap.put("type", "string");
		pathMap.put("store", "yes");
		pathMap.put("index", "not_analyzed");
		properties.put("path", pathMap);
		
		Map<String,String> parentMap = new HashMap<String,String>();
		parentMap.put("type", "string");
		parentMap.put("store", "yes");
		parentMap.put("index", "not_analyzed");
		properties.put("parent", parentMap);
		
		Map<String,String> lengthMap = new HashMap<String,String>();
		lengthMap.put("type", "string");
		lengthMap.put("store", "yes");
		properties.put("length", lengthMap);
		
		Map<String,String> fileMap = new HashMap<String,String>();
		fileMap.put("type", "string");
		fileMap.put("store", "yes");
		properties.put("file", fileMap);
		
		Map<String,String> tokenMap = new HashMap<String,String>();
		tokenMap.put("type", "string");
		tokenMap.put("store", "yes");
		tokenMap.put("index", "not_analyzed");
		properties.put("token", tokenMap);
		
		Map<String,String> delflag = new HashMap<String,String>();
		delflag.put("type", "boolean");
		delflag.put("store", "yes");
		delflag.put("index", "not_analyzed");
		properties.put("delflag", delflag);
		
		Map<String,Object> docTypeMap = new HashMap<String,Object>();
		docTypeMap.put("properties", properties);
		Map<String,Object> retMap = new HashMap<String,Object>();
		retMap.put(docType, docTypeMap);
		
		return JSON.toJSONString(retMap);
	}
	
	protected List<CloudFile> map2CloudFile(List<Map<String,Object>> maps) throws Exception{
		List<CloudFile> list = new ArrayList<CloudFile>();
		for( Map<String,Object> map :maps )
			list.add(map2CloudFile(map));
		
		return list;
	}
	
	protected CloudFile map2CloudFile(Map<String,Object> map) throws Exception{
		CloudFile cf = new CloudFile();
        // populate copies each map entry onto the CloudFile property with the same name, and the
        // id comes from the index's "_index_id" entry.
        BeanUtils.populate(cf, map);
        cf.setId(map.get("_index_id").toString());
        return cf;
	}
	
	protected String saveDirIndex(String parentId, String dir, String tfs) throws Exception {
		HashMap<String, Object> doc = new HashMap<String, Object>();
		String pid = "";
		// A leading slash is ensured, and a parent's stored path is put in front of it: parent
		// path "/a" with dir "b" gives "/a/b". With no parentId the parent field stays "" and
		// marks a top-level directory.
		String path = dir.startsWith("/") ? dir : "/" + dir;
		if (parentId != null) {
			Map<String, Object> map = getIndexClientUtil().getClient().getDocByID(getConfig().getEsIndex(), getConfig().getEsDocType(), parentId);
			if (map == null)
				throw new RuntimeException("this parent dir is not exist.");
			path = (String) map.get("path") + path;
			pid = parentId;
		}
		doc.put("parent", pid);
		doc.put("path", path);
		doc.put("length", "0");
		doc.put("date", new Date());
		doc.put("file", CloudFile.FILE_ISDIR);
		doc.put("name", dir.startsWith("/") ? dir.substring(1) : dir);
		doc.put("tfsname", tfs);
		doc.put("token", "");
		doc.put("delflag", false);
		
		// When tfs is non-empty it is passed to saveDoc as well; otherwise the overload without it
		// is used. Either way the id that saveDoc returns is returned.
		if (tfs != null && tfs.length() > 0) {
			String id = getIndexClientUtil().getClient().saveDoc(getConfig().getEsIndex(), getConfig().getEsDocType(), tfs, doc, true);
			return id;
		} else {
			String id = getIndexClientUtil().getClient().saveDoc(getConfig().getEsIndex(), getConfig().getEsDocType(), doc, true);
			return id;
		}
		
	}
	
	protected HashMap<String, Object> buildFile(String file, String dir) throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		// The dir is made to end in "/" and the lookup strips it again, so "/a" and "/a/" both
		// search path "/a" and give file path "/a/x.txt". For "/" the search is for "", and when
		// that finds nothing the parent id is "", meaning root. Any other directory with no
		// document throws.
		if( !dir.endsWith("/") )
			dir += "/";
		qb.must(QueryBuilders.termQuery("path", dir.substring(0,dir.length()-1)));
		List<Map<String,Object>> dirsMap = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(), getConfig().getEsDocType(), qb);
		Object id = null;
		if( dirsMap != null && dirsMap.size() > 0 ){
			Map<String,Object> dirMap = dirsMap.get(0);
			id = dirMap.get("_index_id");
		}
		else{
			if( !"/".equals(dir) )
				throw new RuntimeException("not found the dir.");
			id = "";
		}
		
		HashMap<String, Object> doc = new HashMap<String, Object>();
		doc.put("path", dir + file);
		doc.put("file", CloudFile.FILE_ISFILE);
		doc.put("date", new Date());
		doc.put("parent", id);
		doc.put("name", file);
		doc.put("delflag", false);
		
		return doc;
	}
	
	protected CloudFile buildCloudFile(String name,String path){
		CloudFile cloudFile = new CloudFile();
		cloudFile.setName(name);
		cloudFile.setPath(path);
		return cloudFile;
	}
	
	/**
	 * Copies length bytes to the stream in 1024-byte chunks; length 2500 is sent as 1024, 1024 and
	 * 452. An offset of 0 skips the seek, so reading starts at the current file pointer, and
	 * readFully throws if the file ends early.
	 */
	protected void write(RandomAccessFile file, long offset, long length, FileOutStreamMulti os) throws IOException {
		if( offset!=0 )
			file.seek(offset);
		
		byte[] bs = new byte[1024];
		long len = length;
		while (len > 0) {
			if( len > 1024 ){
				file.readFully(bs);
				os.write(bs);
				len = len - 1024;
			}
			else{
				file.readFully(bs, 0, (int)len);
				os.write(bs, 0, (int)len);
				len = 0;
			}
		}
	}
	
	protected byte[] readBytes(RandomAccessFile file, long offset, long length) throws IOException {
		// The whole range is read into one array, so length must fit in an int; as in write,
		// offset 0 reads from the current pointer.
		byte[] bs = new byte[(int) length];
		if( offset!=0 )
			file.seek(offset);
		file.readFully(bs);
		return bs;
	}
	
	@Override
	public ScrollFiles scroll(String path, long timeout, int pageSize) throws Exception {
		// The regexp requires at least one character after the trailing slash, so "/a" matches
		// "/a/b" and "/a/b/c" at any depth but not "/a" itself.
		QueryBuilder qb = QueryBuilders.regexpQuery("path", IndexClientImpl.escapeRegexp(path.endsWith("/") ? path : path+"/")+".+");
		ScrollResult scrollResult = getIndexClientUtil().getClient().scrollResult(getConfig().getEsIndex(), getConfig().getEsDocType(), qb, pageSize,timeout);
		return new ScrollFiles(scrollResult);
	}
	

	@Override
	public ScrollFiles scrollDel(long timeout, int pageSize) throws Exception {
		// Pages through every document flagged as deleted, using the cloud index name, type and
		// client rather than the config values used elsewhere.
		QueryBuilder qb = QueryBuilders.matchQuery("delflag", CloudFile.DELFLAG_TRUE);
		String index = getCloudIndexName(); 
		String docType = getCloudIndexDocType(); 
		ScrollResult scrollResult = getCloudIndexClient().scrollResult(index, docType, qb, pageSize,timeout);
		return new ScrollFiles(scrollResult);
	}
	
	@Override
	public Map<String, Boolean> bulkSave(String localPath, String targetPath, boolean useDir) throws Exception{
		if( !targetPath.endsWith("/")  )
			targetPath += "/";
		if( !localPath.endsWith(File.separator) )
			localPath += File.separator;
		
		// Maps each target path to whether its upload succeeded; the results of subdirectories are
		// merged into it by recursion.
		Map<String, Boolean> map = new HashMap<String, Boolean>();
		File fp = new File(localPath);
		File[] files = fp.listFiles();
		if( files != null && files.length > 0 ){
			for( File file : files ){
				String filePath = null;
				if( file.isFile() )
					filePath = file.getParent();
				else
					filePath = file.getPath();
					
				String dir = targetPath;
				if( useDir ){
					if( !filePath.endsWith(File.separator) )
						filePath += File.separator;
					// With useDir the local layout is copied: localPath "/data/in/" and targetPath
					// "/up/" turn directory "/data/in/x" into "/up/x/", and the recursive call
					// then saves "/data/in/x/f.txt" as "/up/x/f.txt". Without useDir every level
					// passes targetPath down unchanged, so all files land directly in it.
					dir = filePath.replace(localPath, targetPath);
					// Local separators are turned into "/" so that target paths use the index's
					// form on any OS.
					dir = dir.replace(File.separatorChar+"", "/");
				}
					
				if( file.isFile() ){
					try {
						if( dir.endsWith("/") )
							dir += file.getName();
						else
							dir += "/" + file.getName();
						
						saveFileWithDir(new FileInputStream(file), dir);
						map.put(dir, true);
					} catch (Exception e) {
						// A failed file is recorded as false and the loop goes on with the other
						// files.
						e.printStackTrace();
						map.put(dir, false);
					}
				}
				else{
					map.putAll(bulkSave(file.getPath(), dir, useDir));
				}
			}
		}
		return map;
	}

	protected abstract String mkDirsInFs(String dir) throws IOException;

	protected abstract String mkDirInFs(String dir) throws Exception;
	
	protected abstract String mkDirInFs(String parent, String name) throws Exception;
}
