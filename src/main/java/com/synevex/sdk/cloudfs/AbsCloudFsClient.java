/*
 * Keeps a search index (Elasticsearch) of files and directories in step with a backing store whose
 * operations subclasses supply through abstract hooks. Each entry is an index document holding
 * path, name, parent (the parent document's id, empty for top level), a file/dir flag, tfsname,
 * length, date and token. Lookups use exact term queries on path or parent; creation calls the
 * store hook first, then writes the document and polls until it is searchable; deletion consults
 * existTfs/rmFile before removing the document. Documents are mapped to CloudFile beans through
 * BeanUtils, which relies on the Date converter registered at class load.
 */
package com.synevex.sdk.cloudfs;

import com.alibaba.fastjson.JSON;
import com.synevex.sdk.cloudfs.smallfile.IndexClientUtil;

import java.io.IOException;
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
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public abstract class AbsCloudFsClient implements ICloudFsClient {
	/**
	 * Used only for the debug output in waitCommit.
	 */
	private static final Logger log=LoggerFactory.getLogger(AbsCloudFsClient.class);

	static{
		// Registered once when the class loads, into the process-wide ConvertUtils registry, so
		// BeanUtils.populate can turn the stored "date" value into a Date property of CloudFile.
		ConvertUtils.register(new DateTimeConverter(), Date.class);
	}

	@Override
	public CloudFile getFileById(String id) throws Exception {
		// A null map means no document has this id, which the method passes on as a null result.
		Map<String, Object> map=getIndexClientUtil().getClient().getDocByID(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(), id);
		if(map!=null) {
			return map2CloudFile(map);
		}
		return null;
	}

	@Override
	public CloudFile getFile(String path, String name) throws Exception {
		// For path "/a" and name "b.txt" the term is "/a/b.txt"; the term query matches only that
		// exact string, so a path ending in "/" gives "/a//b.txt" and finds nothing.
		String filePath=path+"/"+name;
		BoolQueryBuilder qb=QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("path", filePath));
		// Capped at one hit; if several documents share the path, only the first returned is used.
		List<Map<String,Object>> dirsMap=getIndexClientUtil().getClient().searchByQuery(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(), qb,1);
		if(dirsMap!=null&&dirsMap.size()>0) {
			Map<String, Object> dirMap=dirsMap.get(0);
			return map2CloudFile(dirMap);
		} 
		return null;
	}

	/**
	 * Builds, but does not save, a file document under the directory whose path equals dir, with
	 * parent set to that directory's _index_id; throws when no such directory document exists.
	 */
	protected HashMap<String,Object> buildFile(String file,String dir) throws Exception{
		QueryBuilder qb=QueryBuilders.termQuery("path", dir);
		List<Map<String,Object>> dirsMap=getIndexClientUtil().getClient().searchByFilter(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(), qb);
		if(dirsMap!=null&&dirsMap.size()>0) {
			Map<String, Object> dirMap=dirsMap.get(0);
			String path=(String)dirMap.get("path");
			HashMap<String, Object> doc=new HashMap<String, Object>();
			doc.put("path", path+"/"+file);
			doc.put("file", CloudFile.FILE_ISFILE);
			doc.put("date", new Date());
			doc.put("parent", dirMap.get("_index_id"));
			doc.put("name", file);
			return doc;
		}
		throw new RuntimeException("not found the dir.");
	}

	/**
	 * Splits at the last "/": "/a/b/c" gives ["/a/b", "c"] and "/a" gives ["", "a"]; a path with
	 * no "/" or ending in "/" throws.
	 */
	protected String[] splitFilePath(String path) {
		if(path.endsWith("/")) {
			throw new RuntimeException("dir is invaild.");
		}else{
			int lindex=path.lastIndexOf("/");
			if(lindex==-1)
				throw new RuntimeException("dir is invaild.");
			String dir=path.substring(0,lindex);
			String name=path.substring(lindex+1,path.length());
			String[] fp={dir,name};
			return fp;
		}
	}

	/**
	 * Splits at the first "/" after an optional leading one: "/a/b/c" gives substring "a/b/c",
	 * index 1, plus one is 2, so ["/a", "b/c"]; "a/b" gives ["a", "b"]; "/a" gives index -1 plus
	 * one is 0, so ["", "a"].
	 */
	protected String[] splitParentPath(String path) {
		if(path.endsWith("/")) {
			throw new RuntimeException("dir is invaild.");
		}else{
			int lindex=-1;
			if(path.startsWith("/")) {
				lindex=path.substring(1).indexOf("/");
				lindex++;
			}else{
				lindex=path.indexOf("/");
			}
			if(lindex==-1)
				throw new RuntimeException("dir is invaild.");
			String parent=path.substring(0,lindex);
			String sub=path.substring(lindex+1,path.length());
			String[] fp={parent,sub};
			return fp;
		}
	}

	/**
	 * Returns true only when a document with this exact path is found and deleteDoc succeeds; if
	 * existTfs reports true for its tfsname the document is deleted at once, otherwise rmFile must
	 * succeed first.
	 */
	@Override
	public boolean deleteFile(String filePath) throws Exception {
		BoolQueryBuilder qb=QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("path", filePath));
		List<Map<String,Object>> dirsMap=getIndexClientUtil().getClient().searchByQuery(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(), qb,1);
		if(dirsMap!=null&&dirsMap.size()>0) {
			Map<String, Object> dirMap=dirsMap.get(0);
			if(existTfs(dirMap.get("tfsname").toString())) {
				return getIndexClientUtil().getClient().deleteDoc(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(), (String)dirMap.get("_index_id"));
			}else if(rmFile(dirMap.get("tfsname").toString())){
				return getIndexClientUtil().getClient().deleteDoc(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(), (String)dirMap.get("_index_id"));
			}
		}
		return false;
	}

	@Override
	public boolean deleteFileById(String id) throws Exception {
		Map<String, Object> map=getIndexClientUtil().getClient().getDocByID(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(), id);
		if(map==null) {
			return false;
		}
		// A missing tfsname becomes "", which is still passed to existTfs and, if that returns
		// false, to rmFile.
		String tfsNameVal=map.get("tfsname")!=null ? map.get("tfsname").toString():"";
		if(!existTfs(tfsNameVal)) {
			if(rmFile(tfsNameVal)){

				return getIndexClientUtil().getClient().deleteDoc(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(), (String)map.get("_index_id"),true);
			}		
		}else{
			return getIndexClientUtil().getClient().deleteDoc(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(), (String)map.get("_index_id"),true);
		}
		return false;
	}

	//create a dir in file system
	@Override
	public String mkDirs(String path) throws Exception {
		// Runs before any store call, so an existing path fails without side effects.
		if(exist(path)) {
			throw new RuntimeException("the dir "+path+" has exist!");
		}
		// The store is called first so its returned name can be saved as tfsname and, when
		// non-empty, used as the document id.
		String tfs=mkDirsInFs(path);
		if(this.getConfig().isUseEs()) {
			//create a dir in es
			if(!path.startsWith("/")) {
				path="/"+path;
			}
			// "/a".split("/") is ["", "a"], length 2, a top-level directory; "/a/b" has length 3;
			// "/" splits to an empty array, length 0, and falls to the exception.
			int splen=path.split("/").length;
			if(splen==2) {
				return mkDir(null,path);		
			} else if(splen>2) {
				String[] fp=splitFilePath(path);

				String parentId="";
				BoolQueryBuilder qb=QueryBuilders.boolQuery();
				qb.must(QueryBuilders.termQuery("path", fp[0]));
				List<Map<String,Object>> list=getIndexClientUtil().getClient().searchByQuery(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(), qb,1);
				if(list!=null&&list.size()>0) {
					Map<String, Object> parent=list.get(0);
					parentId=(String)parent.get("_index_id");
				}else{
					// A missing parent is created by recursion, which climbs until an indexed
					// ancestor or a top-level directory is reached, and returns the new parent's
					// id.
					parentId=mkDirs(fp[0]);
				}
				Map<String, Object> doc=new HashMap<String, Object>();
				doc.put("parent", parentId);
				doc.put("path", path);
				doc.put("length", "0");
				doc.put("date", new Date());
				doc.put("file", CloudFile.FILE_ISDIR);
				doc.put("name", fp[1]);
				doc.put("tfsname", tfs);
				doc.put("token", "");

				// A non-empty store name becomes the document id; otherwise the index assigns one.
				if(tfs!=null&&tfs.length()>0) {
					String id=getIndexClientUtil().getClient().saveDoc(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(),tfs,doc);
					// Blocks until the new document is searchable by path, so a caller recursing
					// through mkDirs finds this parent on its next term query.
					waitCommit(path);
					return id;
				}else{
					String id= getIndexClientUtil().getClient().saveDoc(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(), doc);
					waitCommit(path);
					return id;
				}
			} else {
				throw new RuntimeException("the dir ["+path+"] is invalid!");
			}
		} else {
			return tfs;
		}
	}

	@Override
	public String mkDir(String path) throws Exception {
		if(exist(path)) {
			throw new RuntimeException("the dir "+path+" has exist!");
		}
		String tfs=mkDirInFs(path);
		String id=null;
		if(this.getConfig().isUseEs()) {
			try{
				//create a dir in es
				if(!path.startsWith("/")) {
					path="/"+path;
				}
				int splen=path.split("/").length;
				if(splen==2) {
					return mkDir(null,path);		
				} else if(splen>2) {
					String[] fp=splitFilePath(path);

					String parentId="";
					BoolQueryBuilder qb=QueryBuilders.boolQuery();
					qb.must(QueryBuilders.termQuery("path", fp[0]));
					List<Map<String,Object>> list=getIndexClientUtil().getClient().searchByQuery(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(), qb,1);
					if(list!=null&&list.size()>0) {
						Map<String, Object> parent=list.get(0);
						parentId=(String)parent.get("_index_id");
					}else{
						throw new RuntimeException("this parent dir "+fp[0]+" is not exist.");
					}
					Map<String, Object> doc=new HashMap<String, Object>();
					doc.put("parent", parentId);
					doc.put("path", path);
					doc.put("length", "0");
					doc.put("date", new Date());
					doc.put("file", CloudFile.FILE_ISDIR);
					doc.put("name", fp[1]);
					doc.put("tfsname", tfs);
					doc.put("token", "");

					if(tfs!=null&&tfs.length()>0) {
						id=getIndexClientUtil().getClient().saveDoc(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(),tfs,doc);
					}else{
						id=getIndexClientUtil().getClient().saveDoc(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(), doc);

					}
				} else {
					throw new RuntimeException("the dir ["+path+"] is invalid!");
				} 
			} catch(Exception e){
				// By now path may carry the leading "/" added above, so deleteInFS receives that
				// form.
				deleteInFS(path);
				throw e;
			}
			waitCommit(path);
			return id;
		} else {
			return tfs;
		}
	}
	/**
	 * Rollback hook used by mkDir(String) to undo the store directory when indexing fails.
	 */
	public abstract  void deleteInFS(String path) throws IOException ;
	//create a dir in file system
	@Override
	public String mkDir(String parentId,String dir) throws Exception{
		String tfs=mkDirInFs(parentId,dir);
		if(this.getConfig().isUseEs()) {
			//create a dir in es
			return saveDirIndex(parentId, dir, tfs);
		} else {
			return tfs;
		}
	}

	//将文件夹信息保存到索引中
	protected String saveDirIndex(String parentId,String dir,String tfs) throws Exception {
		HashMap<String, Object> doc=new HashMap<String, Object>();
		String pid="";
		String path=dir.startsWith("/")?dir:("/"+dir);
		if(parentId!=null) {
			Map<String, Object> map=getIndexClientUtil().getClient().getDocByID(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(),parentId);
			if(map==null) {
				throw new RuntimeException("this parent dir is not exist.");
			}
			path=(String)map.get("path")+path;
			pid=parentId;
		}else{
			BoolQueryBuilder qb=QueryBuilders.boolQuery();
			qb.must(QueryBuilders.termQuery("path", path));
			List<Map<String,Object>> list=getIndexClientUtil().getClient().searchByQuery(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(), qb,1);
			if(list!=null&&list.size()>0) {
				throw new RuntimeException("the dir "+path+" has exist!");
			}
		}
		doc.put("parent", pid);
		doc.put("path", path);
		doc.put("length", "0");
		doc.put("date", new Date());
		doc.put("file", CloudFile.FILE_ISDIR);
		// Only one leading "/" is stripped, so "/b" is stored with name "b".
		doc.put("name", dir.startsWith("/")?dir.substring(1):dir);
		doc.put("tfsname", tfs);
		doc.put("token", "");

		if(tfs!=null&&tfs.length()>0) {
			String id=getIndexClientUtil().getClient().saveDoc(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(),tfs,doc);
			waitCommit(path);
			return id;
		}else{
			String id= getIndexClientUtil().getClient().saveDoc(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(), doc);
			waitCommit(path);
			return id;
		}
	}

	@Override
	public List<CloudFile> listFileAndDir(String path) throws Exception {
		if(path==null) {
			return listFileAndDirById(null);
		}
		BoolQueryBuilder qb=QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("path", path));
		SortBuilder sortBuilder=SortBuilders.fieldSort("name").order(SortOrder.ASC);
		List<Map<String,Object>> list=getIndexClientUtil().getClient().searchByQuery(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(), qb,100,sortBuilder);
		if(list!=null&&list.size()>0) {
			String id=(String) list.get(0).get("_index_id");
			return listFileAndDirById(id);
		}else{
			throw new RuntimeException("this path is not exist.");
		}
	}
	/**
	 * Polls every 100 ms with no retry limit until a document with the exact path is visible, then
	 * sleeps another second, so each indexed directory creation takes at least 1.1 s.
	 */
	private void waitCommit(String path) throws Exception{
		List<Map<String,Object>> list;
		do{
			Thread.sleep(100);
			QueryBuilder qb=QueryBuilders.termQuery("path", path);
			list=getIndexClientUtil().getClient().searchByFilter(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(), qb);
		}while(list==null||list.size()<=0);
		if(log.isDebugEnabled()){
			log.debug(path+" compeleted."+JSON.toJSONString(list));
		}
		Thread.sleep(1000);
	}

	@Override
	public List<CloudFile> listFileAndDirById(String id) throws Exception {
		BoolQueryBuilder qb=QueryBuilders.boolQuery();
		if(id==null) {
			qb.must(QueryBuilders.termQuery("parent", ""));
		}else{
			qb.must(QueryBuilders.termQuery("parent", id));
		}
		SortBuilder sortBuilder=SortBuilders.fieldSort("name").order(SortOrder.ASC);
		List<Map<String,Object>> list=getIndexClientUtil().getClient().searchByQuery(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(), qb,10000,sortBuilder);
		List<CloudFile> resList=new ArrayList<CloudFile>();
		for(Map<String,Object> map:list) {
			CloudFile cf=new CloudFile();
			// Same mapping as map2CloudFile: matching keys fill bean properties and _index_id
			// becomes the id.
			BeanUtils.populate(cf, map);
			cf.setId(map.get("_index_id").toString());
			resList.add(cf);
		}
		return resList;
	}
	/**
	 * Produces {docType: {"properties": {...}}}; name, tfsname, path, parent and token are
	 * not_analyzed so the term queries elsewhere match whole strings, while length and file keep
	 * default indexing.
	 */
	protected String getMapping(String docType) {
		Map<String,Map<String, String>> properties=new HashMap<String,Map<String, String>>();
		Map<String, String> nameMap=new HashMap<String, String>();
		nameMap.put("type", "string");
		nameMap.put("store", "yes");
		nameMap.put("index", "not_analyzed");
		properties.put("name",nameMap);

		Map<String, String> tfsnameMap=new HashMap<String, String>();
		tfsnameMap.put("type", "string");
		tfsnameMap.put("store", "yes");
		tfsnameMap.put("index", "not_analyzed");
		properties.put("tfsname",tfsnameMap);

		Map<String, String> pathMap=new HashMap<String, String>();
		pathMap.put("type", "string");
		pathMap.put("store", "yes");
		pathMap.put("index", "not_analyzed");
		properties.put("path", pathMap);

		Map<String, String> parentMap=new HashMap<String, String>();
		parentMap.put("type", "string");
		parentMap.put("store", "yes");
		parentMap.put("index", "not_analyzed");
		properties.put("parent", parentMap);

		Map<String, String> lengthMap=new HashMap<String, String>();
		lengthMap.put("type", "string");
		lengthMap.put("store", "yes");
		properties.put("length", lengthMap);

		Map<String, String> fileMap=new HashMap<String, String>();
		fileMap.put("type", "string");
		fileMap.put("store", "yes");
		properties.put("file", fileMap);

		Map<String, String> tokenMap=new HashMap<String, String>();
		tokenMap.put("type", "string");
		tokenMap.put("store", "yes");
		tokenMap.put("index", "not_analyzed");
		properties.put("token", tokenMap);

		Map<String,Object> docTypeMap=new HashMap<String, Object>();
		docTypeMap.put("properties", properties);

		Map<String,Object> retMap=new HashMap<String,Object>();
		retMap.put(docType,docTypeMap);

		return JSON.toJSONString(retMap);
	}	

	/**
	 * Converts in the order given, one CloudFile per map.
	 */
	protected List<CloudFile> map2CloudFile(List<Map<String,Object>> maps) throws Exception{
		List<CloudFile> list=new ArrayList<CloudFile>();
		for(Map<String,Object> map:maps) {
			list.add(map2CloudFile(map));
		}
		return list;
	}

	/**
	 * populate copies each map entry to the bean property of the same name, using the Date
	 * converter registered above for "date".
	 */
	protected CloudFile map2CloudFile(Map<String,Object> map) throws Exception{
		CloudFile cf=new CloudFile();

		BeanUtils.populate(cf, map);
		cf.setId(map.get("_index_id").toString());
		return cf;
	}

	@Override
	public long count(String path,String file) throws Exception{
		if(this.getConfig().isUseEs()){
			String id="";
			if(path!=null) {
				BoolQueryBuilder qb=QueryBuilders.boolQuery();
				qb.must(QueryBuilders.termQuery("path", path));
				List<Map<String,Object>> list=getIndexClientUtil().getClient().searchByQuery(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(), qb,1);
				if(list!=null&&list.size()>0) {
					id=(String) list.get(0).get("_index_id");
				}else{
					return 0l;
				}
			}
			QueryBuilder qb=null;
			if(file!=null){
				qb=QueryBuilders.boolQuery().filter(QueryBuilders.termQuery("name", file)).filter(QueryBuilders.termQuery("parent", id));
			} else {
				qb=QueryBuilders.termQuery("parent", id);
			}
			return getIndexClientUtil().getClient().countByFilter(this.getConfig().getEsIndex(), this.getConfig().getEsDocType(), qb);
		} else{
			return listFiles(path,file).size();
		}

	}

	/**
	 * Creates one directory in the store and returns its store name, which callers use as tfsname
	 * and, when non-empty, as the document id.
	 */
	protected abstract String mkDirInFs(String path) throws Exception;

	/**
	 * Variant addressed by parent document id and directory name, used by mkDir(String, String).
	 */
	protected abstract String mkDirInFs(String parentId,String dir) throws Exception;

	/**
	 * Creates a directory path in the store and returns its store name; used by mkDirs.
	 */
	protected abstract String mkDirsInFs(String path) throws IOException;

	/**
	 * Used by both deletes: when it returns true the index document is removed without calling
	 * rmFile.
	 */
	protected abstract boolean existTfs(String tfsName) throws Exception;

	/**
	 * Called by the deletes only when existTfs returns false; the document is removed only if this
	 * returns true.
	 */
	protected abstract boolean rmFile(String tfsName) throws IOException;

	/**
	 * Supplies the index name, document type and the switch that enables index writes.
	 */
	@Override
	public abstract AbstractFsConfig getConfig();

	/**
	 * Source of the index client used for every search, save, count and delete here.
	 */
	public abstract IndexClientUtil getIndexClientUtil();

}
