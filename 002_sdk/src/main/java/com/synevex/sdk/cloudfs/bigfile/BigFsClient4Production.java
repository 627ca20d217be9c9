package com.synevex.sdk.cloudfs.bigfile;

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
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tachyon.TachyonURI;
import tachyon.client.ClientContext;
import tachyon.client.ClientContextMulti;
import tachyon.client.TachyonStorageType;
import tachyon.client.UnderStorageType;
import tachyon.client.WriteType;
import tachyon.client.file.FileInStreamMulti;
import tachyon.client.file.FileOutStreamMulti;
import tachyon.client.file.TachyonFile;
import tachyon.client.file.TachyonFileSystemMulti;
import tachyon.client.file.options.CreateOptions;
import tachyon.client.file.options.DeleteOptions;
import tachyon.client.file.options.MkdirOptions;
import tachyon.client.file.options.OutStreamOptions;
import tachyon.conf.TachyonConf;
import tachyon.exception.FileDoesNotExistException;
import tachyon.exception.TachyonException;
import tachyon.thrift.FileInfo;

public class BigFsClient4Production extends
		AbsCloudFsClient4Production {

	private static Logger log = LoggerFactory.getLogger(BigFsClient.class);
	
	private static final OutStreamOptions mWriteOptions = new OutStreamOptions.Builder(ClientContext.getConf())
	.setTachyonStorageType(TachyonStorageType.NO_STORE).setUnderStorageType(UnderStorageType.SYNC_PERSIST).setWriteType(WriteType.THROUGH).build();
	private static final CreateOptions createOptions = new CreateOptions.Builder(ClientContext.getConf())
	.setRecursive(true).build();
	private static final MkdirOptions mo = new MkdirOptions.Builder(ClientContext.getConf()).setRecursive(true).build();
	private static final DeleteOptions delOptions = new DeleteOptions.Builder(ClientContext.getConf()).setRecursive(true).build();
	
	private BigFileConfig config;
	private TachyonFileSystemMulti client  = null;
	private IndexClientUtil indexClientUtil = null;
	private TachyonConf conf = null;
	private ClientContextMulti uContext = null;
	
	@Override
	public CloudFile getFile(String path, String name) throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("path", path+"/"+name));
		List<Map<String,Object>> dirsMap= getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(), getConfig().getEsDocType(), qb, 1);
		if(null != dirsMap && dirsMap.size() > 0){
			return map2CloudFile(dirsMap.get(0));
		}
		return null;
	}

	@Override
	public String getFileId(String path) throws Exception {
		TachyonURI uri = new TachyonURI(path);
		TachyonFile file = client.open(uri);
		long id = file.getFileId();
		return id+"";
	}


	@Override
	public String saveFileWithDir(InputStream in, String dst)
			throws Exception {
		String id = null;
		String[] fp = splitFilePath(dst);
		//先在index里查找有没有这个children目录吧，有就直接存了，没有则建一下再存
		if(getConfig().isUseEs()){
			BoolQueryBuilder qb = QueryBuilders.boolQuery();
			qb.must(QueryBuilders.termQuery("path", fp[0]));
			List<Map<String,Object>> dirsMap= getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(), getConfig().getEsDocType(), qb, 1);
			if(null != dirsMap && dirsMap.size() > 0){
				id = saveFile(in, fp[1], fp[0]);
			}else{
				String parentId = mkDirs(fp[0]);
				String tfsName = saveFile(in, dst);
				if(null != tfsName){
					HashMap<String, Object> doc = new HashMap<String, Object>();
					doc.put("path", dst);
					doc.put("file", CloudFile.FILE_ISFILE);
					doc.put("date", new Date());
					doc.put("parent", parentId);
					doc.put("name", fp[1]);
					doc.put("length", getClient().getInfo(new TachyonFile(Long.parseLong(tfsName))).getLength());
					doc.put("token", "");
					doc.put("tfsname", tfsName);
					doc.put("delflag", false);
					id = getIndexClientUtil().getClient().saveDoc(config.getEsIndex(), config.getEsDocType(), tfsName, doc);
					if(null == id){
						rmFile(tfsName);
					}
				}else{
					throw new RuntimeException("tfs save file error.");
				}
			}
		}else{
			TachyonFile tf = getClient().openIfExists(new TachyonURI(fp[0]));
			if(null == tf){
				mkDirs(fp[0]);
			}
			id = saveFile(in, fp[1], fp[0]);
		}
		
		return id;
	}

	@Override
	public String saveFileWithDir(String local, String dst) throws Exception{
		InputStream in = null;
		try {
			in = new FileInputStream(local);
			return saveFileWithDir(in, dst);
		} finally{
			if(null != in){
				in.close();
			}
		}
	}

	/**
	 * @param dir 父目录路径，不以/开头时会补上
	 */
	@Override
	public String saveFile(InputStream in, String name, String dir) throws Exception {
		if(!dir.startsWith("/")){
			dir = "/"+dir;
		}
		String oldDir = dir;
		if(!dir.endsWith("/")){
			dir += "/";
		}
		HashMap<String, Object> doc = buildFile(name, oldDir);
		if(exist((String)doc.get("path"))){
			throw new RuntimeException((String)doc.get("path")+"file has exist.");
		}
		
		String path = dir + name;
		TachyonURI tpath = new TachyonURI(path);
		long id = -1;
		TachyonFile tf = null;
		FileOutStreamMulti os = null;
		try {
			tf = getClient().create(tpath);
			id = tf.getFileId();
			os = new FileOutStreamMulti(id, mWriteOptions, uContext);
			
			write(in, os);
		}catch(Exception e){
			try{
				getClient().delete(tf);
			}catch(Exception e1){
			}
			throw e;
		}finally{
			if(null != os){
				try{
					os.close();
				}catch(Exception el){
					getClient().delete(tf);
					throw el;
				}
			}
		}
		
		String idStr = String.valueOf(id);
		if(config.isUseEs()){
			FileInfo status = getClient().getInfo(tf);
			doc.put("length", status.getLength());
			doc.put("token", "");
			doc.put("tfsname", status.getFileId());
			
			getIndexClientUtil().getClient().saveDoc(config.getEsIndex(), config.getEsDocType(), idStr, doc);
		}
		
		return idStr;
	}
	
	@Override
	public String saveFile(String local, String dst)
			throws Exception {
		String[] fp = splitFilePath(dst);
		InputStream in = null;
		try {
			in = new FileInputStream(local);
			return saveFile(in, fp[1], fp[0]);
		} finally{
			if(null != in){
				in.close();
			}
		}
	}

	@Override
	public boolean write2Fs(RandomAccessFile file, long offset, long length, String name,
			String dir) throws Exception {
		HashMap<String, Object> doc = buildFile(name, dir);
		if(exist((String)doc.get("path"))){
			throw new RuntimeException("file has exist.");
		}
		
		String path = dir + "/" + name;
		TachyonURI tpath = new TachyonURI(path);
		long id = -1;
		TachyonFile tf = null;
		FileOutStreamMulti os = null;
		try {
			tf = getClient().create(tpath);
			id = tf.getFileId();
			os = new FileOutStreamMulti(id, mWriteOptions, uContext);
			
			write(file, offset, length, os);
		}catch(Exception e){
			try{
				getClient().delete(tf);
			}catch(Exception e1){
			}
			throw e;
		}finally{
			if(null != os){
				try{
					os.close();
				}catch(Exception el){
					getClient().delete(tf);
					throw el;
				}
			}
		}
		String idStr = String.valueOf(id);
		if(config.isUseEs()){
			FileInfo status = getClient().getInfo(tf);
			doc.put("length", status.getLength());
			doc.put("token", "");
			doc.put("tfsname", status.getFileId());
			
			getIndexClientUtil().getClient().saveDoc(config.getEsIndex(), config.getEsDocType(), idStr, doc);
		}
		
		return true;
	}

	@Override
	public List<CloudFile> getDirs(String path) throws Exception {
		List<CloudFile> resList = new ArrayList<CloudFile>();
		List<CloudFile> list = listDir(path);
		if(null != list && list.size() > 0){
			resList.addAll(list);
			for(CloudFile cf : list){
				resList.addAll(getDirs(cf.getPath()));
			}
		}
		return resList;
	}
	
	
	
	private String saveFile(InputStream in,String dst) throws Exception{
		TachyonURI path = new TachyonURI(dst);
		long id = 0;
		TachyonFile tf = null;
		FileOutStreamMulti os = null;
		try {
			tf = getClient().create(path);
			id = tf.getFileId();
			os = new FileOutStreamMulti(id, mWriteOptions, uContext);
			
			write(in, os);
		}catch(Exception e){
			try{
				getClient().delete(tf);
			}catch(Exception e1){
			}
			throw e;
		}finally{
			if(null != os){
				try{
					os.close();
				}catch(Exception el){
					getClient().delete(tf);
					throw el;
				}
			}
		}
		
		return (id == 0? null:String.valueOf(id));
	}
	
	private void write(InputStream in, FileOutStreamMulti os) throws IOException{
		byte[] bs = new byte[1024];
		int len = 0;
		while((len = in.read(bs)) > 0){
			os.write(bs, 0, len);
		}
		os.close();
	}
	
	
	
	@Override
	public boolean rename(String filePath, String fileName) throws Exception {
		TachyonFile tf = getClient().openIfExists(new TachyonURI(filePath));
		if(null != tf){
			return renameById(String.valueOf(tf.getFileId()), fileName);
		}
		return false;
	}
	
	private FileInfo getFileInfo(TachyonFile tf) throws Exception{
		FileInfo status = null;
		try {
			status = getClient().getInfo(tf);
		} catch (Exception e) {
			if(e instanceof FileDoesNotExistException){
				return null;
			}else{
				throw e;
			}
		}
		return status;
	}

	@Override
	public boolean renameById(String id, String fileName) throws Exception{
		TachyonFile tf = new TachyonFile(Long.parseLong(id));
		FileInfo file = getFileInfo(tf);
		if(null == file){
			return false;
		}
		String path = file.getPath();
		String[] fp = splitFilePath(path);
		String dstPath = fp[0] + "/" + fileName;
		boolean flag = getClient().rename(tf,new TachyonURI(dstPath));
		//es的rename的处理
		if(config.isUseEs() && flag){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", fileName);
			map.put("path", dstPath);
			return getIndexClientUtil().getClient().updateDoc(config.getEsIndex(), config.getEsDocType(), id, map, true);
		}
		return false;
	}

	@Override
	public boolean fetchFile(String filePath, OutputStream os)
			throws Exception {
		TachyonFile file = getClient().openIfExists(new TachyonURI(filePath));
		if(null == file){
			return false;
		}
		FileInStreamMulti in = getClient().getInStream(file, uContext);
		int len = 0;
		byte[] bs = new byte[1024];
		while((len = in.read(bs)) > 0){
			os.write(bs, 0, len);
		}
		in.close();
		return true;
	}
	
	@Override
	public boolean fetchFile(String filePath, String localFile) throws Exception {
			OutputStream os = new FileOutputStream(localFile);
			boolean flag = false;
			try{
				flag = fetchFile(filePath, os);
			}finally{
				os.close();
			}
			return flag;
	}

	@Override
	public boolean fetchFileById(String id, String localFile)
			throws Exception {
		OutputStream os = new FileOutputStream(localFile);
		boolean flag = false;
		try{
			flag = fetchFileById(id, os);
		}finally{
			os.close();
		}
		return flag;
	}

	@Override
	public boolean fetchFileById(String id, OutputStream os)
			throws Exception {
		TachyonFile tf = new TachyonFile(Long.parseLong(id));
		FileInfo fi = getClient().getInfo(tf);
		if(null == fi){
			return false;
		}
		FileInStreamMulti in = getClient().getInStream(tf, uContext);
		int len = 0;
		byte[] bs = new byte[1024];
		while((len = in.read(bs)) > 0){
			os.write(bs, 0, len);
		}
		in.close();
		return true;
	}

	@Override
	public byte[] fetchFileContent(String path) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		fetchFile(path, os);
		byte[] bs = os.toByteArray();
		os.close();
		return bs;
	}

	@Override
	public byte[] fetchFileContentById(String id) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		fetchFileById(id, os);
		byte[] bs = os.toByteArray();
		os.close();
		return bs;
	}

	@Override
	public List<CloudFile> listFiles(String file) throws Exception {
		if(getConfig().isUseEs()){
			BoolQueryBuilder qb = QueryBuilders.boolQuery();
			qb.must(QueryBuilders.wildcardQuery("name", "*"+file+"*"));
			@SuppressWarnings("rawtypes")
			SortBuilder sortBuilder =SortBuilders.fieldSort("path").order(SortOrder.ASC);
			List<Map<String, Object>> maps = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb, sortBuilder);
			return map2CloudFile(maps);
		}else{
			return searchFiles(file, "/");
		}
	}
	
	private List<CloudFile> searchFiles(String file, String path) throws Exception {
		List<CloudFile> cfs = new ArrayList<CloudFile>();
		TachyonURI uri = new TachyonURI(path);
		TachyonFile tf = getClient().openIfExists(new TachyonURI(path));
		if(null != tf){
			List<FileInfo> list = getClient().listStatus(tf);
			if(null != list && list.size() > 0){
				for(FileInfo fileInfo : list){
					if(fileInfo.isIsFolder()){
						cfs.addAll(searchFiles(file, fileInfo.getPath()));
					}else{
						if(file.equals(fileInfo.getName())){
							CloudFile cf = new CloudFile();
							cf.setName(fileInfo.getName());
							cf.setDate(new Date(fileInfo.getCreationTimeMs()));
							cf.setFile(true);
							cf.setLength(fileInfo.getLength());
							cf.setPath(fileInfo.getPath());
							cf.setTfsname(String.valueOf(fileInfo.getFileId()));
							cfs.add(cf);
						}
					}
				}
			}
			
		}
		return cfs;
	}
	
	@Override
	public List<CloudFile> listFiles(String path, String file)
			throws Exception {
			String id = "";
			if(null != path){
				BoolQueryBuilder qb = QueryBuilders.boolQuery();
				qb.must(QueryBuilders.termQuery("path", path));
				qb.must(QueryBuilders.termQuery("delflag", false));
				@SuppressWarnings("rawtypes")
				SortBuilder sortBuilder =SortBuilders.fieldSort("path").order(SortOrder.ASC);
				List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb, 1, sortBuilder);
				if(null != list && list.size() > 0){
					id = (String) list.get(0).get("_index_id");
				}else{
					return null;
				}
			}
			BoolQueryBuilder qb = QueryBuilders.boolQuery();
			qb.must(QueryBuilders.termQuery("delflag", false));
			if(null != file){
				qb.must(QueryBuilders.wildcardQuery("name", "?*"+file+"?*"))
				.must(QueryBuilders.termQuery("parent", id))
				.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
			}else{
				qb.must(QueryBuilders.termQuery("parent", id))
				.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
			}
			@SuppressWarnings("rawtypes")
			List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb);
			return map2CloudFile(list);
	}
	
	
	@Override
	public List<CloudFile> listFiles(String file, int from, int size)
			throws Exception {
		if(getConfig().isUseEs()){
			QueryBuilder qb = null;
			if(null != file){
				qb = QueryBuilders.wildcardQuery("name", "*"+file+"*");
			}else{
				qb = QueryBuilders.matchAllQuery();
			}
			@SuppressWarnings("rawtypes")
			SortBuilder sortBuilder =SortBuilders.fieldSort("path").order(SortOrder.ASC);
			List<Map<String, Object>> maps = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb,from, size, sortBuilder);
			return map2CloudFile(maps);
		}else{
			List<CloudFile> list = listFiles(file);
			return list.subList(from, from+size);
		}
			
	}


	@Override
	public List<CloudFile> listFiles(String path, String file, int from,
			int size) throws Exception {
		if(getConfig().isUseEs()){
			String id = "";
			if(null != path){
				BoolQueryBuilder qb = QueryBuilders.boolQuery();
				qb.must(QueryBuilders.termQuery("path", path));
				qb.must(QueryBuilders.termQuery("delflag", false));
				@SuppressWarnings("rawtypes")
				SortBuilder sortBuilder =SortBuilders.fieldSort("path").order(SortOrder.ASC);
				List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb, 1, sortBuilder);
				if(null != list && list.size() > 0){
					id = (String) list.get(0).get("_index_id");
				}else{
					return null;
				}
			}
			BoolQueryBuilder qb = QueryBuilders.boolQuery();
			qb.must(QueryBuilders.termQuery("delflag", false));
			if(null != file){
				qb.must(QueryBuilders.wildcardQuery("name", "*"+file+"*"))
				.must(QueryBuilders.termQuery("parent", id))
				.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
			}else{
				qb.must(QueryBuilders.termQuery("parent", id))
				.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
			}
			@SuppressWarnings("rawtypes")
			List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb,from, size, new SortBuilder[0]);
			return map2CloudFile(list);
		}else{
			List<CloudFile> list = listFiles(path, file);
			return list.subList(from, from+size);
		}
	}
	
	@Override
	public long countFiles(String path, String file) throws Exception {
		if(getConfig().isUseEs()){
			String id = "";
			if(null != path){
				BoolQueryBuilder qb = QueryBuilders.boolQuery();
				qb.must(QueryBuilders.termQuery("path", path));
				qb.must(QueryBuilders.termQuery("delflag", false));
				List<Map<String, Object>> list = indexClientUtil.getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb, 1);
				if(null != list && list.size() > 0){
					id = (String) list.get(0).get("_index_id");
				}else{
					return 0;
				}
			}
			BoolQueryBuilder qb = QueryBuilders.boolQuery();
			if(null != file){
				qb.must(QueryBuilders.wildcardQuery("name", "*"+file+"*"))
				.must(QueryBuilders.termQuery("parent", id))
				.must(QueryBuilders.termQuery("delflag", false))
				.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
			}else{
				qb.must(QueryBuilders.termQuery("parent", id))
				.must(QueryBuilders.termQuery("delflag", false))
				.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
			}
			return indexClientUtil.getClient().countByQuery(config.getEsIndex(), config.getEsDocType(), qb);
		}else{
			return listFiles(path, file).size();
		}
	}
	
	

	@Override
	public long count(String path, String file) throws Exception {
			if(getConfig().isUseEs()){
				String id = "";
				if(null != path){
					BoolQueryBuilder qb = QueryBuilders.boolQuery();
					qb.must(QueryBuilders.termQuery("path", path));
					qb.must(QueryBuilders.termQuery("delflag", false));
					List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(), getConfig().getEsDocType(), qb, 1);
					if(null != list && list.size() > 0){
						id = (String) list.get(0).get("_index_id");
					}else{
						return 0;
					}
				}
				BoolQueryBuilder qb = QueryBuilders.boolQuery();
				qb.must(QueryBuilders.termQuery("delflag", false));
				if(null != file){
					qb.must(QueryBuilders.wildcardQuery("name", "*"+file+"*"));
					qb.must(QueryBuilders.termQuery("parent", id));
				}else{
					qb.must(QueryBuilders.termQuery("parent", id));
				}
				return getIndexClientUtil().getClient().countByQuery(getConfig().getEsIndex(), getConfig().getEsDocType(), qb);
			}else{
				return listFiles(path, file).size();
			}
	}

	@Override
	public boolean cpFile(String src, String dst) throws Exception {
		TachyonFile tf = getClient().openIfExists(new TachyonURI(src));
		if(null != tf){
			String[] fp = splitFilePath(dst);
			String id = saveFile(getClient().getInStream(tf, uContext), fp[1], fp[0]);
			return (null != id);
		}
		return false;
	}
	
	private void saveDirsIndex(String path) throws Exception {
		Map<String,Object> doc = new HashMap<String,Object>();
		//es里不保存的目录具体的数据，保存根据路径找到的目录的信息，包括计算parent
		TachyonURI uri = new TachyonURI(path);
		TachyonFile tf = getClient().openIfExists(new TachyonURI(path));
		if(null != tf){
			long id = tf.getFileId();
			if(path.split("/").length>2){
				String[] ps = splitFilePath(path);
				String parentPath = ps[0];
				long parentId = getClient().openIfExists(new TachyonURI(parentPath)).getFileId();
				doc.put("parent", parentId);
				saveDirsIndex(parentPath);
			}else{
				doc.put("parent", "");
			}
			FileInfo fileInfo = getClient().getInfo(tf);
			doc.put("path", fileInfo.getPath());
			doc.put("length", "0");
			doc.put("date", new Date());
			doc.put("file", CloudFile.FILE_ISDIR);
			doc.put("name", fileInfo.getName());
			doc.put("tfsname", id);
			doc.put("token", "");
			doc.put("delflag", false);
			
			getIndexClientUtil().getClient().saveDoc(getConfig().getEsIndex(), getConfig().getEsDocType(), String.valueOf(id),doc, true);
		}
	}
	
	@SuppressWarnings("unused")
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
	public String mkDirs(String path) throws Exception {
		if("".equals(path) || "/".equals(path)){
			return "";
		}
		String tfs = mkDirsInFs(path);
		
		//以下工作都是index里的
		if(getConfig().isUseEs()){
			try {
				if(!path.startsWith("/")){
					path = "/"+path;
				}
				int splen = path.split("/").length;
				if(splen == 2){
					return saveDirIndex(null, path, tfs);
				}else if(splen > 2){
					saveDirsIndex(path);
				}else{
					throw new RuntimeException("the dir ["+path+"] is invalid!");
				}
				return tfs;
			} catch (Exception e) {
				throw e;
			}
		}else{
			return tfs;
		}
		
	}
	
	@Override
	public String mkDir(String path) throws Exception {
		String id = null;
		try {
			if(!path.startsWith("/")){
				path = "/"+path;
			}
			int splen = path.split("/").length;
			if(splen == 2){
				id = mkDir(null, path);
			}else if(splen > 2){//有父目录的
				String tfs = mkDirInFs(path);
				if(getConfig().isUseEs()){
					String[] fp = splitFilePath(path);
					String parentId = "";
					BoolQueryBuilder qb = QueryBuilders.boolQuery();
					qb.must(QueryBuilders.termQuery("path", fp[0]));
					List<Map<String,Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(), getConfig().getEsDocType(), qb, 1);
					if(null != list && list.size() > 0){
						Map<String,Object> parent = list.get(0);
						parentId = (String) parent.get("_index_id");
					}else{
						throw new RuntimeException("this parent dir " + fp[0] + " is not exist.");
					}
					Map<String,Object> doc = new HashMap<String,Object>();
					doc.put("parent", parentId);
					doc.put("path", path);
					doc.put("length", "0");
					doc.put("date", new Date());
					doc.put("file", CloudFile.FILE_ISDIR);
					doc.put("name", fp[1]);
					doc.put("tfsname", tfs);
					doc.put("token", "");
					doc.put("delflag", false);
					
					if(null != tfs && tfs.length() > 0){
						id = getIndexClientUtil().getClient().saveDoc(getConfig().getEsIndex(), getConfig().getEsDocType(), tfs, doc, true);
					}else{
						throw new RuntimeException("fs mkdir error.");
					}
				}
			}else{
				throw new RuntimeException("the dir ["+path+"] is invalid!");
			}
			return id;
		} catch (Exception e) {
			deleteInFS(path);
			throw e;
		}
	}

	@Override
	public String mkDir(String parentId, String dir) throws Exception {
		String tfs = mkDirInFs(parentId, dir);
		if(getConfig().isUseEs()){
			return saveDirIndex(parentId, dir, tfs);
		}else{
			return tfs;
		}
	}
	
	@Override
	public void deleteInFS(String path) throws IOException{
		try {
			TachyonFile tf = getClient().openIfExists(new TachyonURI(path));
			if(null != tf){
				DeleteOptions dop = new DeleteOptions.Builder(ClientContext.getConf()).setRecursive(true).build();
				getClient().delete(tf, dop);
			}
		} catch (TachyonException e) {
			throw new IOException(e);
		} 
	}
	
	@Override
	protected String mkDirsInFs(String path) throws IOException{
		MkdirOptions mo = new MkdirOptions.Builder(ClientContext.getConf()).setRecursive(true).build();
		boolean flag = false;
		try {
			flag = getClient().mkdir(new TachyonURI(path), mo);
		} catch (TachyonException e) {
			throw new IOException(e);
		}
		if(flag){
			try {
				TachyonFile tf = getClient().openIfExists(new TachyonURI(path));
				if(tf == null){
					return null;
				}
				return String.valueOf(tf.getFileId());
			} catch (TachyonException e) {
				throw new IOException(e);
			} 
		}
		return null;
	}

	@Override
	protected String mkDirInFs(String path) throws Exception {
		MkdirOptions mo = new MkdirOptions.Builder(ClientContext.getConf()).setRecursive(false).build();
		boolean flag = false;
		try {
			if(!"/".equals(path)){
				flag = getClient().mkdir(new TachyonURI(path), mo);
			}
		} catch (TachyonException e) {
			throw new IOException(e);
		}
		if(flag){
			try {
				TachyonFile tf = getClient().openIfExists(new TachyonURI(path));
				if(tf == null){
					return null;
				}
				return String.valueOf(tf.getFileId());
			} catch (TachyonException e) {
				throw new IOException(e);
			} 
		}
		return null;
	}
	
	@Override
	protected String mkDirInFs(String parentId, String dir) throws Exception {
		if(!dir.startsWith("/")){
			dir = "/"+dir;
		}
		if(parentId == null){
			return mkDirInFs(dir);
		}else{
			MkdirOptions mo = new MkdirOptions.Builder(ClientContext.getConf()).setRecursive(false).build();
			boolean flag = false;
			String path = null;
			try {
				path = getClient().getInfo(new TachyonFile(Long.parseLong(parentId))).getPath();
				flag = getClient().mkdir(new TachyonURI(path+dir), mo);
			} catch (TachyonException e) {
				throw new IOException(e);
			}
			if(flag){
				try {
					TachyonFile tf = getClient().openIfExists(new TachyonURI(path+dir));
					if(tf == null){
						return null;
					}
					return String.valueOf(tf.getFileId());
				} catch (TachyonException e) {
					throw new IOException(e);
				} 
			}
			return null;
		}
	}
	
	@Override
	public void rmDir(String path) throws Exception {
		if(!path.startsWith("/")){
			path = "/"+path;
		}
		try {
			TachyonFile tf = getClient().openIfExists(new TachyonURI(path));
			if(null != tf){
				DeleteOptions dop = new DeleteOptions.Builder(ClientContext.getConf()).setRecursive(true).build();
				getClient().delete(tf, dop);
			}
		} catch (TachyonException e) {
			throw new IOException(e);
		}
		
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("path", path));
		List<Map<String,Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb, 1);
		if(null != list && list.size() > 0){
			Map<String,Object> map = list.get(0);
			rmDirIndex((String)map.get("_index_id"));
		}else{
			throw new RuntimeException(" the dir["+path+"] is not exist.");
		}
	}

	private void rmDirIndex(String id) throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("parent", id));
		List<Map<String,Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb);
		if(null !=list && list.size() > 0){
			for(Map<String,Object> sub : list){
				if(CloudFile.FILE_ISDIR.equals(sub.get("file"))){
					rmDirIndex((String)sub.get("_index_id"));
				}else{
					
					getIndexClientUtil().getClient().deleteDoc(config.getEsIndex(), config.getEsDocType(), (String)sub.get("_index_id"), true);
				}
			}
			getIndexClientUtil().getClient().deleteDoc(config.getEsIndex(), config.getEsDocType(), id, true);
		}else{
			getIndexClientUtil().getClient().deleteDoc(config.getEsIndex(), config.getEsDocType(), id, true);
		}
	}

	@Override
	public void rmDirById(String id) throws Exception{
		rmDirIndex(id);
		try {
			DeleteOptions dop = new DeleteOptions.Builder(ClientContext.getConf()).setRecursive(true).build();
			getClient().delete(new TachyonFile(Long.parseLong(id)), dop);
		} catch (TachyonException e) {
			throw new IOException(e);
		}
	}

	
	@Override
	public List<CloudFile> listAllDir() throws Exception {
		if(getConfig().isUseEs()){
			BoolQueryBuilder qb = QueryBuilders.boolQuery();
			qb.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISDIR));
			@SuppressWarnings("rawtypes")
			SortBuilder sortBuilder =SortBuilders.fieldSort("path").order(SortOrder.ASC);
			List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb, sortBuilder);
			List<CloudFile> resList = new ArrayList<CloudFile>();
			for(Map<String, Object> map : list){
				CloudFile cf = new CloudFile();
				BeanUtils.populate(cf, map);
				cf.setId(map.get("_index_id").toString());
				resList.add(cf);
			}
			return resList;
		}else{
			return null;
		}
	}

	@Override
	public List<CloudFile> listAllFiles() throws Exception {
		List<CloudFile> resList = new ArrayList<CloudFile>();
		if(getConfig().isUseEs()){
			BoolQueryBuilder qb = QueryBuilders.boolQuery();
			qb.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
			@SuppressWarnings("rawtypes")
			SortBuilder sortBuilder =SortBuilders.fieldSort("path").order(SortOrder.ASC);
			List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb, sortBuilder);
			for(Map<String, Object> map : list){
				CloudFile cf = new CloudFile();
				
				BeanUtils.populate(cf, map);
				cf.setId(map.get("_index_id").toString());
				resList.add(cf);
			}
		}
		return resList;
	}

	@Override
	public List<CloudFile> listDir(String path) throws Exception {
		if(null == path || "/".equals(path)){
			return listDirById(null);
		}else{
			BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
			queryBuilder.must(QueryBuilders.termQuery("path", path));
			queryBuilder.must(QueryBuilders.termQuery("delflag", false));
			@SuppressWarnings("rawtypes")
			List<Map<String, Object>> list = getCloudIndexClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), queryBuilder, 1);
			if(null != list && list.size()>0){
				String id = list.get(0).get("_index_id").toString();
				return listDirById(id);
			}else{
				return null;
			}
		}
	}

	@Override
	public List<CloudFile> listDirById(String id) throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		if(null == id){
			qb.must(QueryBuilders.termQuery("parent", ""));
		}else{
			qb.must(QueryBuilders.termQuery("parent", id));
		}
		qb.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISDIR));
		@SuppressWarnings("rawtypes")
		SortBuilder sortBuilder =SortBuilders.fieldSort("path").order(SortOrder.ASC);
		@SuppressWarnings("rawtypes")
		List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb, sortBuilder);
		return map2CloudFile(list);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<CloudFile> listFileAndDir(String path) throws Exception {
		if(null == path){
			return listFileAndDirById(null);
		}else{
			BoolQueryBuilder qb = QueryBuilders.boolQuery();
			qb.must(QueryBuilders.termQuery("path", path));
			List<Map<String,Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(), getConfig().getEsDocType(), qb, 1);
			if(null != list && list.size() > 0){
				Map<String,Object> map = list.get(0);
				String id = (String)map.get("_index_id");
				return listFileAndDirById(id);
			}else{
				throw new RuntimeException("this path is not exist.");
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<CloudFile> listFileAndDirById(String id) throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		if(null == id){
			qb.must(QueryBuilders.termQuery("parent", ""));
		}else{
			qb.must(QueryBuilders.termQuery("parent", id));
		}
		SortBuilder sortBuilder =SortBuilders.fieldSort("name").order(SortOrder.ASC);
		List<Map<String,Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(), getConfig().getEsDocType(), qb, Integer.MAX_VALUE, sortBuilder);
		
		List<CloudFile> resList = new ArrayList<CloudFile>();
		for(Map<String,Object> map : list){
			CloudFile cf = new CloudFile();
			BeanUtils.populate(cf, map);
			cf.setId(map.get("_index_id").toString());
			resList.add(cf);
		}
		return resList;
	}

	@Override
	public boolean renameDir(String path, String name) throws Exception {
		TachyonFile file = getClient().openIfExists(new TachyonURI(path));
		if(null != file){
			String[] fp = FileUtil.splitFilePath(path);
			String dstPath = fp[0] + "/" + name;
			getClient().rename(file, new TachyonURI(dstPath));
		}
		renameIndex(String.valueOf(file.getFileId()), name);
		return true;
	}

	
	private boolean renameIndex(String id, String name) throws Exception{
		Map<String,Object> map = getIndexClientUtil().getClient().getDocByID(config.getEsIndex(), config.getEsDocType(), id);
		String path = (String)map.get("path");
		String mpath = "";
		if(path.split("/").length > 1){
			String[] fp = splitFilePath(path);
			mpath = fp[0] + "/" + name;
		}
		QueryBuilder qb = QueryBuilders.regexpQuery("path", path+".*");
		List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb);
		List<Map<String, Object>> requestList = new ArrayList<Map<String, Object>>();
		for(Map<String, Object> m : list){
			Map<String, Object> req = new HashMap<String, Object>();
			req.put("_index_id", m.get("_index_id"));
			req.put("path", ((String)m.get("path")).replace(path, mpath));
			requestList.add(req);
		}
		getIndexClientUtil().getClient().bulkUpdate(config.getEsIndex(), config.getEsDocType(), requestList, true);
		
		//修改下自己的数据
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("name", name);
		int index = path.lastIndexOf("/");
		String parentPath = path.substring(0,index);
		m.put("path", parentPath+"/"+name);
		return getIndexClientUtil().getClient().updateDoc(config.getEsIndex(), config.getEsDocType(), id, m,true);
	}
	
	
	@Override
	public boolean renameDirById(String id, String name) throws Exception {
		TachyonFile tf = new TachyonFile(Long.parseLong(id));
		FileInfo file = getFileInfo(tf);
		String dstPath = null;
		if(null != file){
			String[] fp = FileUtil.splitFilePath(file.getPath());
			dstPath = fp[0] + "/" + name;
		}
		boolean flag = getClient().rename(tf, new TachyonURI(dstPath));
		if(flag && getConfig().isUseEs()){
			renameIndex(id, name);
		}
		return flag;
	}

	@Override
	public void reset(IFsConfig config) throws InitException {
		getIndexClientUtil().getClient().getManager().close();
		setConfig(config);
	}

	@Override
	public void setConfig(IFsConfig config) throws InitException {
		this.config = (BigFileConfig)config;
		try{
			TachyonURI tachyonURI = new TachyonURI(this.config.getMasteruri());
			InetSocketAddress netAddr =  new InetSocketAddress(tachyonURI.getHost(), tachyonURI.getPort());
			TachyonConf conf = new TachyonConf();
			conf.set("tachyon.master.hostname", tachyonURI.getHost());
			conf.set("tachyon.master.port", Integer.toString(tachyonURI.getPort()));
			conf.set("tachyon.user.heartbeat.interval.ms", this.config.getHeartbeatInterval());
			conf.set("tachyon.user.network.netty.timeout.ms", this.config.getNettyTimeout());
			
			uContext = new ClientContextMulti(netAddr, conf);
			client = TachyonFileSystemMulti.TachyonFileSystemFactory.get(uContext);
			client.openIfExists(new TachyonURI("/"));
			this.conf = conf;
		}catch(Exception e){
			throw new RuntimeException("bigfs client init error.");
		}
		if(getConfig().isUseEs()){
			indexClientUtil = new IndexClientUtil();
			if(null == this.config.getEsHosts() || null == this.config.getEsClusterName()){
				throw new RuntimeException("config error, no elasticsearch's settings.");
			}
	
			try{
				getIndexClientUtil().connection(this.config.getEsHosts(), this.config.getEsClusterName());
			}catch(Exception e){
				log.error("init smallfsclient error!", e);
				throw new RuntimeException("init smallfsclient error!",e);
			}
			
			if(null == this.config.getEsIndex()){
				throw new InitException("config error, no elasticsearch's indexname.");
			}
			if(!getIndexClientUtil().getClient().getManager().existIndex(this.config.getEsIndex())){
				try {
					getIndexClientUtil().getClient().getManager().createIndex(this.config.getEsIndex(), this.config.getShardsNumber(), this.config.getReplicasNumber());
				} catch (Exception e) {
					throw new InitException("create index error.", e);
				}
			}
			String json = getMapping(this.config.getEsDocType());
			
			try {
				if(!getIndexClientUtil().getClient().getManager().existMapping(this.config.getEsIndex(), this.config.getEsDocType())){
					try {
						getIndexClientUtil().getClient().getManager().createMapping(this.config.getEsIndex(), this.config.getEsDocType(), json);
					} catch (Exception e) {
						throw new InitException("create mapping error.", e);
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	@Override
	public boolean exist(String path) throws Exception {
		TachyonFile tf = getClient().openIfExists(new TachyonURI(path));
		return (null != tf);
	}

	@Override
	public InputStream getInputStream(String path) throws Exception {
		TachyonFile tf = getClient().openIfExists(new TachyonURI(path));
		if(null == tf){
			return null;
		}
		FileInStreamMulti fi = getClient().getInStream(tf,uContext);
		return fi;
	}

	@Override
	public void close() throws IOException {
		getIndexClientUtil().getClient().getManager().close();
		if(null != uContext){
            uContext.getmContext().closeFileSystemMasterClientPool();
            uContext.getmContextb().closeBlockMasterClientPool();
		}
	}

	@Override
	public FSStatus getStatus() throws IOException {
		FSStatus status = new FSStatus();
		Configuration config=new Configuration();
        config.set("fs.default.name", uContext.getmContext().acquireMasterClient().getUfsAddress());
        FileSystem fs=FileSystem.get(config);
        status.setCapacity(fs.getStatus().getCapacity());
        status.setUsed(fs.getStatus().getUsed());
		return status;
	}

	private TachyonFileSystemMulti getClient() {
		return client;
	}
	
	@Override
	public AbstractFsConfig getConfig() {
		return config;
	}

	@Override
	public IndexClientUtil getIndexClientUtil() {
		return indexClientUtil;
	}

	@Override
	protected boolean existTfs(String tfsName) throws Exception {
		try {
			getClient().getInfo(new TachyonFile(Long.parseLong(tfsName)));
			return true;
		} catch (Exception e) {
			if(e instanceof FileDoesNotExistException){
				return false;
			}else{
				throw e;
			}
		}
	}

	@Override
	protected boolean rmFile(String file) throws IOException {
		try {
			getClient().delete(new TachyonFile(Long.parseLong(file)));
		} catch (TachyonException e) {
			throw new IOException(e);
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
		TachyonFile tf = new TachyonFile(Long.parseLong(tfsName));
		FileInfo file = getClient().getInfo(tf);
		if(null == file){
			throw new FileNotExistException("no exist:" + tfsName);
		}
		FileInStreamMulti in = getClient().getInStream(tf, uContext);
		return in;
	}

}
