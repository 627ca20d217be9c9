/*
 * Stores small files as blobs in a TFS cluster through DefaultTfsManager, and keeps one
 * Elasticsearch document per file holding its full path, name, length, MD5 token, TFS name and a
 * delete flag. Saves write the blob to TFS first and then index the document; if indexing throws
 * or returns no id, the blob is unlinked again. Reads and listings query the index by path (term,
 * regexp or wildcard) and then fetch the bytes from TFS by the stored tfsname. Directories are
 * never stored: listDir derives them from distinct path prefixes, and many directory operations
 * throw UndoExcpetion. setConfig must run before any other call, because it sets the config, the
 * TFS master IP and the index client, and it creates the index and mapping if they are absent.
 */
package com.synevex.sdk.cloudfs.smallfile;

import static com.synevex.sdk.cloudfs.IndexClientImpl.escapeRegexp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.taobao.common.tfs.DefaultTfsManager;
import com.taobao.common.tfs.packet.FileInfo;
import com.synevex.esplugin.distinct.DistinctBuilder;
import com.synevex.esplugin.distinct.DistinctResponse;
import com.synevex.sdk.cloudfs.AbsCloudFsClient4Production;
import com.synevex.sdk.cloudfs.AbstractFsConfig;
import com.synevex.sdk.cloudfs.CloudFile;
import com.synevex.sdk.cloudfs.DigestUtils;
import com.synevex.sdk.cloudfs.FSStatus;
import com.synevex.sdk.cloudfs.IFsConfig;
import com.synevex.sdk.cloudfs.exception.FileNotExistException;
import com.synevex.sdk.cloudfs.exception.SaveFileException;
import com.synevex.sdk.cloudfs.exception.UndoExcpetion;
import com.synevex.sdk.cloudindexdb.CloudIndexClient;
import com.synevex.sdk.cloudindexdb.ICloudIndexClient;
import com.synevex.sdk.cloudindexdb.exception.InitException;
import com.synevex.sdk.util.RankUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 小文件存储工具类
 * 文件存储使用tfs[ali]，依赖elasticsearch维护tfs的“文件系统”
 */
public class SmallFsClient4ProductionNoDir extends AbsCloudFsClient4Production {
	
	/**
	 * 获取tfs cluster的服务器信息（用于计算容量）
	 */
	private static final String getServerCmd = "tfs/bin/ssm -s host -i 'server'";
	/**
	 * 获取tfs cluster的磁盘状态
	 */
	private static final String getBlockCmd = "tfs/bin/ssm -s host -i 'block'";
	
	/**
	 * Used by setConfig to record a failed Elasticsearch connection before that failure is
	 * rethrown.
	 */
	private static final Logger log = LoggerFactory.getLogger(SmallFsClient.class);
	
	/**
	 * Null until setConfig succeeds, so every method that reads the index name, doc type or SSH
	 * settings needs setConfig to have run first.
	 */
	private SmallFileConfig config;
	
	private boolean useEs(){
		return config.isUseEs();
	}
	
	/**
	 * Created in the constructor and replaced in reset after the old instance is destroyed, so
	 * callers should not keep a reference to it.
	 */
	private DefaultTfsManager tfsManager;
	
	/**
	 * A new instance is built on each setConfig call, which drops any earlier connection held
	 * here.
	 */
	private IndexClientUtil indexClientUtil;

	public SmallFsClient4ProductionNoDir() {
		tfsManager = new DefaultTfsManager();
	}
	
	/**
	 * Joins path and name with "/" and matches that exact stored path, skipping soft-deleted
	 * documents. path must therefore have no trailing slash. Returns the first hit as a CloudFile,
	 * or null when none exists.
	 */
	@Override
	public CloudFile getFile(String path, String name) throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("path", path+"/"+name));
		qb.must(QueryBuilders.termQuery("delflag", false));
		List<Map<String, Object>> dirsMap = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),
				getConfig().getEsDocType(), qb,1);
		if(dirsMap!=null && dirsMap.size()>0){
			return map2CloudFile(dirsMap.get(0));
		}
		return null;
	}

	@Override
	public String saveFileWithDir(InputStream in, String dst) throws Exception {
		// Index 0 of the split result is passed on as the directory and index 1 as the file name.
		String[] fp = splitFilePath(dst);
		return saveFile(in, fp[1], fp[0]);
	}

	@Override
	public String saveFileWithDir(String local, String dst) throws Exception {
		return saveFile(local, dst);
	}

	/**
	 * dir is normalised to a leading and a trailing slash, so "a/b" with name "x.txt" is indexed
	 * at "/a/b/x.txt". The whole stream is read into memory before anything is stored. An empty
	 * stream gets "" back from saveFile(byte[]), which is not null, so a document with length 0
	 * and tfsname "" is indexed. The fetch methods return early on that case.
	 */
	@Override
	public String saveFile(InputStream in, String name, String dir) throws Exception {
		if(!dir.startsWith("/")) dir = "/"+dir;
		if(!dir.endsWith("/")) dir = dir+"/";
		HashMap<String, Object> doc = buildFile(name, dir);
		String id = null;
		byte[] bs = readBytes(in);
		// A null TFS name means the blob was not stored, which leads to SaveFileException below.
		String tfsName = saveFile(bs);
		if(tfsName!=null){
			try {
				doc.put("length",bs.length);
				doc.put("token", buildToken(bs));
				doc.put("tfsname", tfsName);
				// The blob already exists at this point, so a null id or an exception from the
				// index removes it again. This keeps TFS from holding blobs that no document
				// points to.
				id = indexClientUtil.getClient().saveDoc(config.getEsIndex(), config.getEsDocType(), doc);
				if(id!=null){
					return id;
				}else{
					rmFile(tfsName);
					return null;
				}
			} catch (Exception e) {
				// The blob is unlinked before the exception is rethrown, so the caller still sees
				// the original error.
				rmFile(tfsName);
				throw e;
			}
		}else{
			//此次存储不成功
			throw new SaveFileException("tfs save file error.");
		}
	}

	/**
	 * Works like the stream save but reads length bytes from offset in file, reports success as a
	 * boolean instead of the id, and leaves dir as given apart from the trailing slash that
	 * buildFile adds.
	 */
	@Override
	public boolean write2Fs(RandomAccessFile file, long offset, long length, String name, String dir) throws Exception {
		HashMap<String, Object> doc = buildFile(name, dir);
		String id = null;
		byte[] bs = readBytes(file, offset, length);
		String tfsName = saveFile(bs);
		if(tfsName!=null){
			try {
				doc.put("length",bs.length);
				doc.put("token", buildToken(bs));
				doc.put("tfsname", tfsName);
				id = indexClientUtil.getClient().saveDoc(config.getEsIndex(), config.getEsDocType(), doc);
				if(id!=null){
					return true;
				}else{
					rmFile(tfsName);
					return false;
				}
			} catch (Exception e) {
				rmFile(tfsName);
				throw e;
			}
		}else{
			//此次存储不成功
			throw new SaveFileException("tfs save file error.");
		}
	}

	/**
	 * Always returns null.
	 */
	@Override
	public List<CloudFile> getDirs(String path) throws Exception {
		return null;
	}
	
	@Override
	public String saveFile(String local, String dst) throws Exception {
		// try-with-resources closes the local file once the save has finished or failed.
		try(FileInputStream fin = new FileInputStream(local)){
			String[] fp = splitFilePath(dst);
			return saveFile(fin, fp[1], fp[0]);
		}
	}
	
	/**
	 * Matches filePath exactly with no delflag condition and renames the first hit. Returns false
	 * when nothing matches.
	 */
	@Override
	public boolean rename(String filePath, String fileName) throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("path", filePath));
		List<Map<String, Object>> filesMap = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(),config.getEsDocType(), qb, 1);
		if(filesMap!=null && filesMap.size()>0){
			return rename(fileName, filesMap.get(0));
		}
		return false;
	}
	
	@Override
	public boolean renameById(String id, String fileName) throws Exception {
		Map<String, Object> file = indexClientUtil.getClient().getDocByID(config.getEsIndex(), config.getEsDocType(), id);
		return rename(fileName, file);
	}
	
	/**
	 * Only the index document changes: name and path are rewritten under the same parent taken
	 * from the old path, while the TFS blob and its tfsname stay the same. The document is
	 * addressed by its "_index_id" entry.
	 */
	private boolean rename(String fileName, Map<String, Object> file) throws Exception{
		Map<String, Object> map = new HashMap<String,Object>();
		map.put("name", fileName);
		String path = (String)file.get("path");
		String[] fp = splitFilePath(path);
		map.put("path", fp[0]+"/"+fileName);
		String id = (String) file.get("_index_id");
		return indexClientUtil.getClient().updateDoc(config.getEsIndex(), config.getEsDocType(), id, map);
	}

	@Override
	public boolean fetchFile(String filePath,OutputStream fos) throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("path", filePath));
		qb.must(QueryBuilders.termQuery("delflag", false));
		List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(),
				config.getEsDocType(), qb, 1);
		if(list==null || list.size()==0){
			return false;
		}
		Map<String, Object> map = list.get(0);
		// Zero-length files have no TFS blob, so success is reported without writing anything. The
		// casts unbox the fields and throw if "length" or "file" is missing.
		if ((int)map.get("length") == 0 && (boolean)map.get("file")) {
		    return true;
		}
		String tfsName = (String)map.get("tfsname");
		return tfsManager.fetchFile(tfsName, null, fos);
		
	}
	
	@Override
	public boolean fetchFile(String filePath,String localFile) throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("path", filePath));
		qb.must(QueryBuilders.termQuery("delflag", false));
		List<Map<String, Object>> list = indexClientUtil.getClient().searchByQuery(config.getEsIndex(),
				config.getEsDocType(), qb, 1);
		if(list==null || list.size()==0){
			return false;
		}
		Map<String, Object> map = list.get(0);
		if ((int)map.get("length") == 0 && (boolean)map.get("file")) {
			// Creating and closing the stream leaves an empty local file, truncating one that
			// already exists.
			FileOutputStream fout = new FileOutputStream(new File(localFile));
		    fout.close();
		    return true;
		}
		String tfsName = (String)map.get("tfsname");
		// TFS writes the blob straight to localFile; the returned flag is the result.
		boolean flag = tfsManager.fetchFile(tfsName, null, localFile);
		
		return flag;
	}
	
	@Override
	public boolean fetchFileById(String id, String localFile) throws Exception {
		Map<String, Object> file = indexClientUtil.getClient().getDocByID(config.getEsIndex(),
				config.getEsDocType(), id);
		if(file==null){
			return false;
		}
		if ((int)file.get("length") == 0 && (boolean)file.get("file")) {
			FileOutputStream fout = new FileOutputStream(new File(localFile));
		    fout.close();
		    return true;
		}
		String tfsName = (String)file.get("tfsname");
		return tfsManager.fetchFile(tfsName, null, localFile);
	}
	
	@Override
	public boolean fetchFileById(String id, OutputStream fos) throws Exception {
		Map<String, Object> file = indexClientUtil.getClient().getDocByID(config.getEsIndex(),
				config.getEsDocType(), id);
		if(file==null){
			return false;
		}
		if ((int)file.get("length") == 0 && (boolean)file.get("file")) {
		    return true;
		}
		String tfsName = (String)file.get("tfsname");
		return tfsManager.fetchFile(tfsName, null, fos);
	}
	
	@Override
	public byte[] fetchFileContent(String path) throws Exception {
		// Buffers the whole file in memory. Returns null when the path is not found or the TFS
		// fetch fails, and an empty array for a zero-length file.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if(!fetchFile(path, baos)){
			return null;
		}
		return baos.toByteArray();
	}
	
	@Override
	public byte[] fetchFileContentById(String id) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if(!fetchFileById(id, baos)){
			return null;
		}
		return baos.toByteArray();
	}
	
	@Override
	public List<CloudFile> listFiles(String file) throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		if(file!=null && !"".equals(file)){
			qb.must(QueryBuilders.wildcardQuery("name", "*"+file+"*"));
		}
		qb.must(QueryBuilders.termQuery("delflag", false));
		SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);
		List<Map<String,Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb,sortBuilder);
		return map2CloudFile(list);
	}
	
	@Override
	public List<CloudFile> listFiles(String path, String file) throws Exception {
		if(path==null) return listFiles(file);
		if(!path.startsWith("/")) path = "/"+path;
		if(!path.endsWith("/")) path = path+"/";
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("delflag", false));
		// The regexp pins matches to direct children: with path "/a/", "/a/x.txt" matches, but
		// "/a/b/x.txt" does not, because [^/]+ cannot cross a slash.
		qb.must(QueryBuilders.regexpQuery("path", escapeRegexp(path)+"([^/]+)"));
		if(file!=null && !"".equals(file)){
			qb.must(QueryBuilders.wildcardQuery("name", "*"+file+"*"));
		}
		SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);
		List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb,sortBuilder);
		return map2CloudFile(list);
	}
	
	@Override
	public List<CloudFile> listFiles(String file, int from, int size) throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("delflag", false));
		if(file!=null){
			qb.must(QueryBuilders.wildcardQuery("name", "*"+file+"*"));
		}
		SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);
		List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb, from, size,sortBuilder);
		return map2CloudFile(list);
	}
	
	@Override
	public List<CloudFile> listFiles(String path, String file, int from, int size) throws Exception {
		String id = "";
		if(path==null) return listFiles(file,from,size);
		if(!path.startsWith("/")) path = "/"+path;
		if(!path.endsWith("/")) path = path+"/";
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("delflag", false));
		qb.must(QueryBuilders.regexpQuery("path", escapeRegexp(path)+"([^/]+)"));
		if(file!=null && !"".equals(file)){
			qb.must(QueryBuilders.wildcardQuery("name", "*"+file+"*"));
		}
		SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);
		List<Map<String, Object>> list = indexClientUtil.getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb, from, size,sortBuilder);
		return map2CloudFile(list);
	}

	@Override
	public long countFiles(String path, String file) throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("delflag", false));
		if(path!=null){
			if(!path.startsWith("/")) path = "/"+path;
			if(!path.endsWith("/")) path = path+"/";
			qb.must(QueryBuilders.regexpQuery("path", escapeRegexp(path)+"([^/]+)"));
		}
		if(file!=null && !"".equals(file)){
			qb.must(QueryBuilders.wildcardQuery("name", "*"+file+"*"));
		}
		return indexClientUtil.getClient().countByQuery(config.getEsIndex(), config.getEsDocType(), qb);
	}
	
	@Override
	public long count(String path, String file) throws Exception {
		List<CloudFile> list = listDir(path);
		int i = 0;
		if(list!=null) i=list.size();
		return i+countFiles(path, file);
	}
	
	@Override
	public boolean cpFile(String src, String dst) throws Exception {
		throw new UndoExcpetion();
	}
	
	@Override
	public String mkDirs(String path) throws Exception {
		throw new UndoExcpetion();
	}
	
	@Override
	public String mkDir(String path) throws Exception {
		throw new UndoExcpetion();
	}

	@Override
	public String mkDir(String parentId, String dir) throws Exception {
		throw new UndoExcpetion();
	}
	
	
	
	@Override
	protected String mkDirInFs(String path) throws Exception {
		return "";
	}

	@Override
	protected String mkDirInFs(String parentId, String dir) throws Exception {
		return "";
	}

	@Override
	protected String mkDirsInFs(String path) {
		return "";
	}
	
	@Override
	public void rmDir(String path) throws Exception {
		if(path!=null) {
			if(!path.startsWith("/")) path="/"+path;
			if(path.endsWith("/")) path = path.substring(0, path.length()-1);
			QueryBuilder qb = QueryBuilders.regexpQuery("path", escapeRegexp(path)+"/"+".*");
			long count = getIndexClientUtil().getClient().countByQuery(config.getEsIndex(), config.getEsDocType(), qb);
			int rqn = (int) ((count%1000==0)?(count/1000):(count/1000+1));
			for (int i = 0; i < rqn; i++) {
				SortBuilder sb = SortBuilders.fieldSort("tfsname").order(SortOrder.ASC);
				List<Map<String,Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb, i*1000,1000,sb);
				if(list!=null && list.size()>0){
					List<Map<String, Object>> requestList = new ArrayList<Map<String, Object>>();
					for (Map<String,Object> m : list) {
						Map<String, Object> req = new HashMap<String,Object>();
						req.put("_index_id", m.get("_index_id"));
						req.put("delflag", true);
						requestList.add(req);
					}
					getIndexClientUtil().getClient().bulkUpdate(config.getEsIndex(),config.getEsDocType(), requestList);
				}
			}
		}
	}
	
	@Override
	public void rmDirById(String id) throws Exception {
		throw new UndoExcpetion();
	}
	
	
	@Override
	public List<CloudFile> listAllDir() throws Exception {
		throw new UndoExcpetion();
	}

	@Override
	public List<CloudFile> listAllFiles() throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("delflag", false));
		SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);
		List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb,sortBuilder);
		return map2CloudFile(list);
	}

	@Override
	public List<CloudFile> listDir(String path) throws Exception {
		if(path==null) path="";
		List<CloudFile> res = new ArrayList<CloudFile>();
		if(!path.startsWith("/")) path = "/"+path;
		if(!path.endsWith("/")) path = path+"/";
		/*待优化*/
		if(!path.startsWith("/")) path = "/"+path;
		if(!path.endsWith("/")) path = path+"/";
		// The cast to CloudIndexClient is needed to reach the underlying client that
		// DistinctBuilder takes.
		DistinctResponse response = new DistinctBuilder(((CloudIndexClient)getIndexClientUtil().getClient()).getClient()).setIndices(getConfig().getEsIndex()).setType(getConfig().getEsDocType())
		.setField("path").setReg(escapeRegexp(path)+"([^/]+)/.+").get();
		List<String> list = response.getList();
		for (String pn : list) {
			CloudFile cf = buildCloudFile(pn, path+pn);
			cf.setFile(false);
			if(!res.contains(cf)){
				res.add(cf);
			}
		}
		RankUtil rankUtil = new RankUtil();
		CloudFile[] files = new CloudFile[res.size()];
		res.toArray(files);
		rankUtil.quick(files);
		return Arrays.asList(files);
	}
	
	private List<Map<String, Object>> findByPage(String path, int from, int size) throws Exception {
		// Pages through live documents at least one level below path. The root gets its own
		// pattern, "/([^/]*)/.*", while other paths are escaped and must already end with a slash.
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("delflag", false));
		if("/".equals(path)){
			qb.must(QueryBuilders.regexpQuery("path", "/([^/]*)/.*"));
		}else{
			qb.must(QueryBuilders.regexpQuery("path", escapeRegexp(path)+"([^/]*/.*)"));
		}
		List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),getConfig().getEsDocType(), qb, from, size);
		return list;
	}


	@Override
	public List<CloudFile> listDirById(String id) throws Exception {
		throw new UndoExcpetion();
	}

	@Override
	public List<CloudFile> listFileAndDir(String path) throws Exception {
		if(path!=null) {
			if(!path.startsWith("/")) path = "/"+path;
			if(!path.endsWith("/")) path = path+"/";
			BoolQueryBuilder qb = QueryBuilders.boolQuery();
			qb.must(QueryBuilders.termQuery("delflag", false));
			qb.must(QueryBuilders.regexpQuery("path", escapeRegexp(path)+"([^/]*)"));
			SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);
			List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(), getConfig().getEsDocType(), qb,sortBuilder);
			List<CloudFile> res = map2CloudFile(list);
			res.addAll(listDir(path));
			return res;
		}else{
			throw new RuntimeException("path can't be null.");
		}
	}
	
	
	@Override
	public List<CloudFile> listFileAndDirById(String id) throws Exception {
		throw new UndoExcpetion();
	}
	
	@Override
	public boolean renameDir(String path, String name) throws Exception {
		throw new UndoExcpetion();
	}

	@Override
	public boolean renameDirById(String id, String name) throws Exception {
		throw new UndoExcpetion();
	}

	@Override
	public boolean exist(String path) throws Exception {
		if(!path.startsWith("/")) path = "/"+path;
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("path", path));
		qb.must(QueryBuilders.termQuery("delflag", false));
		List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb,1);
		if(list!=null && list.size()>0){
			return true;
		}
		return false;
	}

	@Override
	public String getFileId(String path) throws Exception {
		return null;
	}
	
	@Override
	public InputStream getInputStream(String path) throws Exception {
				BoolQueryBuilder qb = QueryBuilders.boolQuery();
				qb.must(QueryBuilders.termQuery("path", path));
				qb.must(QueryBuilders.termQuery("delflag", false));
				List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb,1);
				if(list==null || list.size()==0){
					return null;
				}
				String tfsName = (String)list.get(0).get("tfsname");
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				if(!tfsManager.fetchFile(tfsName, null, outputStream)){
					throw new FileNotExistException("no exist:"+tfsName);
				}
				byte[] bs = outputStream.toByteArray();
				return new ByteArrayInputStream(bs);
	}

	@Override
	public void close() throws IOException {
		getIndexClientUtil().getClient().getManager().close();
		tfsManager.destroy();
	}

	@Override
	public FSStatus getStatus() throws IOException {
		String serverCmd = getServerCmd.replace("tfs", config.getInstallDir()).replace("host", config.getNsip());
		String blockCmd = getBlockCmd.replace("tfs", config.getInstallDir()).replace("host", config.getNsip());
		FSStatus status = new FSStatus();
		Session session = null;
		try {
			session = getSession();
			//首先获取tfs集群服务器端的容量，再获取已使用的磁盘量
			Channel ch = excuteCmd(serverCmd, session);
			status.setCapacity(getTotal(ch.getInputStream()));
			ch.disconnect();
			
			ch = excuteCmd(blockCmd, session);
			status.setUsed(getUsed(ch.getInputStream()));
			ch.disconnect();
		} catch (Exception e) {
			// Any failure becomes a RuntimeException without the cause; the finally block still
			// closes the session.
			throw new RuntimeException("get tfs status error.");
		}finally {
			if (session != null) {
				session.disconnect();
			}
		}

		return status;
	}

	private long getUsed(InputStream in) throws IOException {
		// Keeps the last non-empty line of output and returns its fourth non-blank space-separated
		// token through getSize. Runs of spaces give empty tokens, which are not counted. For
		// example, "a  b c 1.5G" gives "1.5G", which is 1610612736 bytes.
		BufferedReader br = new BufferedReader(new InputStreamReader(in,Charset.forName("utf-8")));
		String line = null;
		for (String tmp = br.readLine();tmp!=null;tmp=br.readLine() ) {
			if(!"".equals(tmp)){
				line = tmp;
			}
		}
		String[] strs = line.split(" ");
		int i = 0;
		for (String str : strs) {
			if(str!=null && !"".equals(str)){
				i++;
			}
			if(i==4){
				return getSize(str);
			}
		}
		throw new RuntimeException(" parse tfs response error.");
	}
	
	private Session getSession() throws JSchException {
		// Loads ~/.ssh/known_hosts when it exists. StrictHostKeyChecking is "yes", so connect
		// fails unless the server's key is already listed there. Authentication uses the
		// configured user and password.
		JSch jsch = new JSch();
		File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
		if (knownHosts.isFile()) {
			jsch.setKnownHosts(knownHosts.getPath());
		}
		Session session = jsch.getSession(config.getSshUser(), config.getSshServer(), config.getSshPort());
		session.setPassword(config.getSshPwd());
		Properties sshConfig = new Properties();
		sshConfig.put("StrictHostKeyChecking", "yes");
		session.setConfig(sshConfig);
		session.connect();
		return session;
	}
	
	private Channel excuteCmd(String cmd, Session session) throws JSchException, IOException {
		// Opens an exec channel with no stdin and stderr sent to System.err. The caller reads
		// stdout through getInputStream and must disconnect the channel.
		Channel channel = session.openChannel("exec");
		((ChannelExec)channel).setCommand(cmd);
		channel.setInputStream(null);
		((ChannelExec)channel).setErrStream(System.err);
		channel.connect();
		return channel;
	}

	private long getTotal(InputStream in) throws IOException {
		// Parses capacity with the same rule as getUsed: the fourth non-blank token of the last
		// non-empty line.
		BufferedReader br = new BufferedReader(new InputStreamReader(in,Charset.forName("utf-8")));
		String line = null;
		for (String tmp = br.readLine();tmp!=null;tmp=br.readLine() ) {
			if(!"".equals(tmp)){
				line = tmp;
			}
		}
		String[] strs = line.split(" ");
		int i = 0;
		for (String str : strs) {
			if(str!=null && !"".equals(str)){
				i++;
			}
			if(i==4){
				return getSize(str);
			}
		}
		throw new RuntimeException(" parse tfs response error.");
	}
	
	private long getSize(String str) {
		// The last character is always taken as the unit and removed before parsing. T, G, M and
		// K, in either case, scale by powers of 1024, so "2.5T" gives 2.5 × 1099511627776 =
		// 2748779069440. longValue then drops any fraction.
		Double size = Double.parseDouble(str.substring(0, str.length()-1));
		if(str.endsWith("T") || str.endsWith("t")){
			size = size*1024*1024*1024*1024;
		}else if(str.endsWith("G") || str.endsWith("g")){
			size = size*1024*1024*1024;
		}else if(str.endsWith("M") || str.endsWith("m")){
			size = size*1024*1024;
		}else if(str.endsWith("K") || str.endsWith("k")){
			size = size*1024;
		}
		return size.longValue();
	}
	
	@Override
	public void reset(IFsConfig config) throws InitException{
		getIndexClientUtil().getClient().getManager().close();
		tfsManager.destroy();
		tfsManager = new DefaultTfsManager();
		setConfig(config);
	}

	@Override
	public void setConfig(IFsConfig config) throws InitException {
		if(config instanceof SmallFileConfig){
			this.config = (SmallFileConfig) config;
		}else{
			throw new RuntimeException("config type error.");
		}
		if(this.config.getNsip()!=null){
			tfsManager.setMasterIP(this.config.getNsip());
		}else{
			throw new RuntimeException("config error, no nameserver's ip.");
		}
		if(this.config.getMaxCacheItemCount()!=null){
			tfsManager.setMaxCacheItemCount(this.config.getMaxCacheItemCount());
		}
		if(this.config.getMaxCacheTime()!=null){
			tfsManager.setMaxCacheTime(this.config.getMaxCacheTime());
		}
		if(this.config.getMaxWaitThread()!=null){
			tfsManager.setMaxWaitThread(this.config.getMaxWaitThread());
		}
		if(this.config.getTfsClusterIndex()!=null){
			tfsManager.setTfsClusterIndex(this.config.getTfsClusterIndex());
		}
		if(this.config.getTimeout()!=null){
			tfsManager.setTimeout(this.config.getTimeout());
		}
		indexClientUtil = new IndexClientUtil();
		if(this.config.getEsHosts()!=null && this.config.getEsClusterName()!=null){
			try {
				indexClientUtil.connection(this.config.getEsHosts(),this.config.getEsClusterName());
			} catch (Exception e) {
				log.error("init smallfsclient error!", e);
				throw new RuntimeException("init smallfsclient error!", e);
			}
		}else{
			throw new RuntimeException("config error, no elasticsearch's settings.");
		}
		
		if(this.config.getEsIndex()!=null){
			if(!indexClientUtil.getClient().getManager().existIndex(this.config.getEsIndex())){
				try {
					indexClientUtil.getClient().getManager().createIndex(this.config.getEsIndex(), this.config.getShardsNumber(), this.config.getReplicasNumber());
				} catch (Exception e) {
					throw new InitException("create index error.", e);
				}
			}
			String json = getMapping(this.config.getEsDocType());
			try {
				if(!indexClientUtil.getClient().getManager().existMapping(this.config.getEsIndex(), this.config.getEsDocType())){
					try {
						indexClientUtil.getClient().getManager().createMapping(this.config.getEsIndex(), this.config.getEsDocType(), json);
					} catch (Exception e) {
						throw new InitException("create mapping error.", e);
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}else{
			throw new InitException("config error, no elasticsearch's indexname.");
		}
	}
	
	@Override
	protected boolean existTfs(String tfsName) throws Exception{
		if(tfsName!=null && tfsName.length()>0){
			FileInfo fileInfo = tfsManager.statFile(tfsName, null);
			if(fileInfo!=null){
				return true;
			}
		}
		return false;
	}
	
	private String saveFile(byte[] data){
		// Empty or null data is not sent to TFS. "" is returned instead of null, so callers treat
		// it as a stored file with no blob.
		if(data!=null && data.length>0){
			return tfsManager.saveFile(data, null,null);
		}else{
			return "";
		}
	}
	
	private String saveFile(String file){
		// Stores a local file by its path and returns the TFS name.
		return tfsManager.saveFile(file, null,null);
	}
	
	private byte[] readBytes(InputStream in) throws IOException{
		// Copies the stream to EOF in 1 KB chunks; the stream is left open for the caller to
		// close.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] bs = new byte[1024];
		int len = -1;
		while ((len=in.read(bs))!=-1) {
			bos.write(bs, 0, len);
		}
		bs = bos.toByteArray();
		return bs;
	}
	
	private String buildToken(File file) throws IOException{
		// MD5 hex of the whole file, read fully into memory first.
		try(FileInputStream fin = new FileInputStream(file)){
			return DigestUtils.md5DigestAsHex(readBytes(fin));
		}
	}
	
	private String buildToken(byte[] bs) throws IOException{
		return DigestUtils.md5DigestAsHex(bs);
	}
	
	@Override
	protected boolean rmFile(String file) {
		return tfsManager.unlinkFile(file, null);
	}
	
	@Override
	public void deleteInFS(String path) {
		return;
	}

	@Override
	public IndexClientUtil getIndexClientUtil() {
		return this.indexClientUtil;
	}

	@Override
	public AbstractFsConfig getConfig() {
		return config;
	}

	@Override
	protected HashMap<String, Object> buildFile(String file, String dir) throws Exception {
		HashMap<String, Object> doc = new HashMap<String,Object>();
		if(!dir.endsWith("/")){
			dir = dir+"/";
		}
		doc.put("path", dir+file);
		doc.put("file", CloudFile.FILE_ISFILE);
		doc.put("date", new Date());
		doc.put("parent",0);
		doc.put("name", file);
		doc.put("delflag", false);
		return doc;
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
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		boolean flag = tfsManager.fetchFile(tfsName, null, outputStream);
		if(flag){
			byte[] bs = outputStream.toByteArray();
			return new ByteArrayInputStream(bs);
		}else{
			throw new FileNotExistException("no exist:"+tfsName);
		}
	}

}
