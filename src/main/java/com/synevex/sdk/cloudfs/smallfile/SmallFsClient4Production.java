/*
 * Stores file content in a TFS cluster through DefaultTfsManager and keeps one Elasticsearch
 * document per file and per directory, so most operations first query the index by "path",
 * "parent" or "_index_id" and only then read or write TFS using the stored "tfsname". Directory
 * documents form a tree: each entry's "parent" holds its parent's "_index_id", or an empty string
 * at top level. Removing a directory only sets "delflag" to true, and many reads filter on delflag
 * false. setConfig must run before anything else, because it points the TFS manager at the name
 * server, opens the index client and creates the index and mapping when absent. getStatus gets
 * capacity and usage by running commands on the TFS host over SSH.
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
import com.synevex.sdk.cloudfs.AbsCloudFsClient4Production;
import com.synevex.sdk.cloudfs.AbstractFsConfig;
import com.synevex.sdk.cloudfs.CloudFile;
import com.synevex.sdk.cloudfs.DigestUtils;
import com.synevex.sdk.cloudfs.FSStatus;
import com.synevex.sdk.cloudfs.IFsConfig;
import com.synevex.sdk.cloudfs.exception.DirExistException;
import com.synevex.sdk.cloudfs.exception.FileNotExistException;
import com.synevex.sdk.cloudfs.exception.SaveFileException;
import com.synevex.sdk.cloudindexdb.ICloudIndexClient;
import com.synevex.sdk.cloudindexdb.exception.InitException;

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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 文件内容保存在TFS中，文件与目录的索引信息保存在ES中。
 */
public class SmallFsClient4Production extends AbsCloudFsClient4Production {
    /**
     * Used only by setConfig, to log a failed index connection before rethrowing.
     */
    private static final Logger log = LoggerFactory.getLogger(SmallFsClient.class);

    /**
     * Set only through setConfig. Index name, doc type, SSH settings and TFS settings are all read
     * from here, so most methods fail with a NullPointerException until it is set.
     */
    private SmallFileConfig config;
    
    private boolean useEs(){
    	return config.isUseEs();
    }

    /**
     * Created with the instance, but it cannot reach TFS until setConfig gives it the name server
     * address. reset destroys it and builds a new one.
     */
    private DefaultTfsManager tfsManager = new DefaultTfsManager();

    /**
     * Replaced by a newly connected instance on each setConfig call; its getClient() serves every
     * index query in this class.
     */
    private IndexClientUtil indexClientUtil;

    /**
     * @return 返回 CloudFile
     * @throws Exception
     * @Description:
     * 根据云文件目录与文件名返回文件在ES中的一些属性信息
     */
    @Override
    public CloudFile getFile(String path, String name) throws Exception {
        // The stored path is matched exactly against the directory and name joined by a slash,
        // e.g. path "/a" with name "b.txt" looks up "/a/b.txt". A trailing slash on path would
        // produce "//" and find nothing.
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        qb.must(QueryBuilders.termQuery("path", path + "/" + name));
        // Entries marked deleted are excluded, so a removed file yields null.
        qb.must(QueryBuilders.termQuery("delflag", false));
        // At most one hit is requested; if several documents share the path, the first one
        // returned is used.
        List<Map<String, Object>> dirsMap = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),
            getConfig().getEsDocType(), qb, 1);
        if (dirsMap != null && dirsMap.size() > 0) {
            return map2CloudFile(dirsMap.get(0));
        }
        return null;
    }

    /**
     * @return 记录在ES中的id
     * @throws Exception
     */
    @Override
    public String saveFileWithDir(InputStream in, String dst) throws Exception {
        // fp[0] is used as the directory path and fp[1] as the file name throughout this method.
        String[] fp = splitFilePath(dst);
        String id = null;
        //先根据目录路径查询该目录是否存在，需要保存文件所在的目录。
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        // This lookup has no delflag filter, so a directory document marked deleted still counts
        // as existing and the file is attached to it.
        qb.must(QueryBuilders.termQuery("path", fp[0]));
        List<Map<String, Object>> dirsMap = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),
            getConfig().getEsDocType(), qb, 1);
        if (dirsMap != null && dirsMap.size() > 0) {
            //如果目录存在，则保存文件
            id = saveFile(in, fp[1], fp[0]);
        } else {
            //如果目录不存在，则需要创建该目录
            String parentId = mkDirs(fp[0]);
            //然后才开始保存文件
            byte[] bs = readBytes(in);
            // Content goes to TFS before the index document is written, so a TFS failure leaves no
            // index entry behind.
            String tfsName = saveFile(bs);
            // An empty stream makes saveFile(byte[]) return "" rather than null, so an empty file
            // passes this check and is indexed with length 0 and an empty tfsname.
            if (tfsName == null) {//保存失败则抛出异常
                throw new SaveFileException("tfs save file error.");
            }
            // The full dst becomes the document path, and the id returned by mkDirs becomes its
            // parent.
            Map<String, Object> doc = buildDoc(dst, fp[1], parentId, tfsName, bs);
            // If indexing fails, the TFS copy is unlinked so it is not left unreferenced. The
            // exception is only printed and id stays null, so the caller receives null rather than
            // an exception.
            try {
            	id = indexClientUtil.getClient().saveDoc(config.getEsIndex(), config.getEsDocType(), doc);
            } catch (Exception e) {
				rmFile(tfsName);
				e.printStackTrace();
			}
        }
        return id;
    }

    /**
     * @return 记录在ES中的id
     * @throws Exception
     */
    @Override
    public String saveFileWithDir(String local, String dst) throws Exception {
        // Opens the local file and delegates to the stream variant. The finally block closes the
        // stream whether or not saving throws.
        InputStream in = null;
        try {
			in = new FileInputStream(local);
			return saveFileWithDir(in, dst);
		} finally {
			if(in != null)
			in.close();
		}
    }

    /**
     * @return 记录在ES中的id
     * @throws Exception
     * @Description:
     * 保存文件（只存储文件，不负责创建目录）
     */
    @Override
    public String saveFile(InputStream in, String name, String dir) throws Exception {
        // dir is normalised to start and end with a slash before buildFile runs, e.g. "docs"
        // becomes "/docs/".
        if (!dir.startsWith("/")) {
            dir = "/" + dir;
        }
        if (!dir.endsWith("/")) {
            dir += "/";
        }
        HashMap<String, Object> doc = buildFile(name, dir);
        String id = null;
        // The whole stream is read into memory, because TFS receives a byte array and the length
        // and token are computed from those same bytes.
        byte[] bs = readBytes(in);
        String tfsName = saveFile(bs);
        if (tfsName == null) {
            throw new SaveFileException("tfs save file error.");
        }
        try{
            // length, token (hex MD5 of the content) and tfsname complete the document that
            // buildFile started.
            doc.put("length", bs.length);
            doc.put("token", buildToken(bs));
            doc.put("tfsname", tfsName);
           id = indexClientUtil.getClient().saveDoc(config.getEsIndex(), config.getEsDocType(), doc);
           // A null id means the index did not store the document. The TFS copy is then unlinked
           // and null returned. On an exception the copy is unlinked as well and the exception
           // rethrown.
           if( id != null )
               return id;
           rmFile(tfsName);
            return null;

        }catch (Exception e){
            rmFile(tfsName);
            throw e;
        }
    }
    
    @Override
    public boolean write2Fs(RandomAccessFile file, long offset, long length, String name, String dir) throws Exception {
    	// Follows saveFile(InputStream, ...) but takes its bytes from a region of a random-access
    	// file and reports the outcome as a boolean. dir is passed to buildFile as given, without
    	// slash normalisation.
    	HashMap<String,Object> doc = buildFile(name, dir);
    	String id = null;
    	byte[] bs = readBytes(file,offset,length);
        String tfsName = saveFile(bs);
        if (tfsName == null) {
            throw new SaveFileException("tfs save file error.");
        }
        try {
	        doc.put("length", bs.length);
	        doc.put("token", buildToken(bs));
	        doc.put("tfsname", tfsName);
	        id = indexClientUtil.getClient().saveDoc(config.getEsIndex(), config.getEsDocType(), doc);
			// true only when the index write returned an id; otherwise the uploaded TFS file is
			// unlinked before false is returned.
			if (id != null)
				return true;
			rmFile(tfsName);
			return false;
		} catch (Exception e) {
			rmFile(tfsName);
			throw e;
		}
    }
    
    @Override
    public List<CloudFile> getDirs(String path) throws Exception {
    	// First adds all direct child directories, then appends each child's descendants in turn.
    	// E.g. /a with children /a/b and /a/c, where /a/b holds /a/b/x, gives [/a/b, /a/c,
    	// /a/b/x].
    	List<CloudFile> resList = new ArrayList<CloudFile>();
    	List<CloudFile> list = listDir(path);
    	// listDir returns null for a path without a document, which ends recursion on that branch.
    	if(list != null && list.size() > 0) {
    		resList.addAll(list);
    		for(CloudFile cf : list) {
    			resList.addAll(getDirs(cf.getPath()));
    		}
    	}
    	return resList;
    }

    /**
     * @return 记录在ES中的id
     * @throws Exception
     * @Description: 保存本地文件
     */
    @Override
    public String saveFile(String local, String dst) throws Exception {
        // try-with-resources closes the local file after the stream variant has read all of it.
        try (FileInputStream fin = new FileInputStream(local)) {
            String[] fp = splitFilePath(dst);
            return saveFile(fin, fp[1], fp[0]);
        }
    }

	/**
	 * @param filePath
	 * @param fileName
	 *
	 */
    @Override
	public boolean rename(String filePath, String fileName) throws Exception {
		// Matches the exact path with no delflag filter and renames the first hit; returns false
		// when nothing matches.
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("path", filePath));
		List<Map<String, Object>> filesMap = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(),
				config.getEsDocType(), qb, 1);
		if (filesMap != null && filesMap.size() > 0) {
			Map<String, Object> file = filesMap.get(0);
			return rename(fileName, file);
		}
		return false;
	}
    
    @Override
	public boolean renameById(String id, String fileName) throws Exception {
		// The fetched document goes straight to the private rename, which reads its path and
		// _index_id.
		Map<String, Object> file = indexClientUtil.getClient().getDocByID(config.getEsIndex(), config.getEsDocType(), id);
		return rename(fileName, file);
	}

	/**
	 * Builds a partial update that changes name and replaces the last path segment while keeping
	 * fp[0], e.g. path "/a/old.txt" with fileName "new.txt" becomes "/a/new.txt".
	 */
	private boolean rename(String fileName, Map<String, Object> file) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", fileName);
		String path = (String) file.get("path");
		String[] fp = splitFilePath(path);
		map.put("path", fp[0] + "/" + fileName);
		// The update targets the _index_id carried in the fetched map. Only name and path change,
		// and no descendant paths are rewritten, unlike renameDir.
		String id = (String) file.get("_index_id");
		return indexClientUtil.getClient().updateDoc(config.getEsIndex(), config.getEsDocType(), id, map, true);
	}
    
    
    /**
	 * @param filePath
	 *            文件在ES中的路径
	 * @param fos
	 *            文件内容写入的输出流
	 * @return 是否保存成功
	 * @throws Exception
	 * 
	 * @Description: 根据云文件目录找到对应的tfs文件名称,并将文件写入输出流
	 */
	@Override
	public boolean fetchFile(String filePath,OutputStream fos) throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("path", filePath));
		qb.must(QueryBuilders.termQuery("delflag", false));
		List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),
				getConfig().getEsDocType(), qb, 1);
		if (list == null || list.size() == 0) {
			return false;
		}
		///增加空白文件或者文件夹的下载
		Map<String, Object> map = list.get(0);
		// length is read through String.valueOf, so it parses whether stored as the string "0" (as
		// mkDirs does) or as a number (as files do). A missing length gives "null" and parseLong
		// throws NumberFormatException. When length is 0 and the file flag is true, success is
		// reported without reading TFS and nothing is written to fos.
		if(Long.parseLong(String.valueOf(map.get("length"))) == 0 && (boolean)map.get("file")){
			return true;
		}
		
		String tfsName = (String) map.get("tfsname");
		// The stored tfsname goes to the TFS manager with a null suffix, and the manager's boolean
		// result is returned unchanged.
		return tfsManager.fetchFile(tfsName, null, fos);
	}

	/**
	 * @param filePath 文件路径
	 * @param localFile 要保存的路径
	 * @return
	 * @throws Exception
	 * 
	 * @Description:
	 * 根据云文件目录找到对应的tfs文件名称,并拉取文件到本地
	 */
	@Override
	public boolean fetchFile(String filePath, String localFile) throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("path", filePath));
		qb.must(QueryBuilders.termQuery("delflag", false));
		// Same delflag-filtered exact-path lookup as the stream variant; false when nothing
		// matches.
		List<Map<String, Object>> list = indexClientUtil.getClient().searchByQuery(config.getEsIndex(),
				config.getEsDocType(), qb, 1);
		if (list == null || list.size() == 0) {
			return false;
		}
		///增加空白文件或者文件夹的下载
		Map<String, Object> map = list.get(0);
		// Opening and closing a FileOutputStream leaves an empty local file, truncating any
		// existing one, so the caller still gets a file for zero-length content.
		if(Long.parseLong(String.valueOf(map.get("length"))) == 0 && (boolean)map.get("file")){
			FileOutputStream fout = new FileOutputStream(new File(localFile));
			fout.close();
			return true;
		}
		
		String tfsName = (String) map.get("tfsname");
		boolean flag = tfsManager.fetchFile(tfsName, null, localFile);
		return flag;
	}

	/**
	 * 通过id获取文件内容并保存到本地文件
	 * @param id 
	 * @param file 
	 * @return
	 * @throws Exception
	 */
	@Override
	public boolean fetchFileById(String id, String file) throws Exception {
		// Lookup by id has no delflag check, so a document marked deleted can still be fetched
		// this way.
		Map<String, Object> map = indexClientUtil.getClient().getDocByID(config.getEsIndex(),
				config.getEsDocType(), id);
		if (map == null) {
			return false;
		}
		///增加空白文件或者文件夹的下载
		if(Long.parseLong(String.valueOf(map.get("length"))) == 0 && (boolean)map.get("file")){
			// As in fetchFile(String, String), a zero-length entry with the file flag set produces
			// an empty local file instead of a TFS read.
			FileOutputStream fout = new FileOutputStream(new File(file));
			fout.close();
			return true;
		}
		
		String tfsName = (String) map.get("tfsname");
		return tfsManager.fetchFile(tfsName, null, file);
	}

	/**
	 * 通过id获取文件内容
	 * @param id 
	 * @param fos 
	 * @return
	 * @throws Exception
	 */
	@Override
	public boolean fetchFileById(String id, OutputStream fos) throws Exception {
		Map<String, Object> map = indexClientUtil.getClient().getDocByID(config.getEsIndex(),
				config.getEsDocType(), id);
		if (map == null) {
			return false;
		}
		///增加空白文件或者文件夹的下载
		if(Long.parseLong(String.valueOf(map.get("length"))) == 0 && (boolean)map.get("file")){
			return true;
		}
		
		String tfsName = (String) map.get("tfsname");
		return tfsManager.fetchFile(tfsName, null, fos);
	}
    

    /**
     * @param path
     *            文件路径
     * @return 文件内容
     * @throws Exception
     * 
     * @Description:
     * 根据云文件目录找到对应的tfs文件名称,并返回文件内容
     */
    @Override
    public byte[] fetchFileContent(String path) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // fetchFile's result is ignored, so a missing path or a failed fetch gives an empty array,
        // which looks the same as an empty file.
        fetchFile(path, baos);
        return baos.toByteArray();
    }
    
    /**
     * 通过id获取文件内容
     * @param id 文件id
     * @return 文件内容
     * @throws Exception
     * 
     */
	@Override
	public byte[] fetchFileContentById(String id) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // As with fetchFileContent, a missing id or failed fetch yields an empty array.
        fetchFileById(id, baos);
        return baos.toByteArray();
	}

    /**
     * @param file
     * @return List<CloudFile>
     * @throws Exception
     */
    @Override
    public List<CloudFile> listFiles(String file) throws Exception {
        // Searches the whole index, not one directory. name must contain file as a substring
        // through a *file* wildcard, so * or ? inside file also act as wildcards. A null or empty
        // file lists every entry not marked deleted, sorted by path ascending.
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        if (file != null && !"".equals(file))
            qb.must(QueryBuilders.wildcardQuery("name", "*" + file + "*"));
        qb.must(QueryBuilders.termQuery("delflag", false));
        SortBuilder sb = SortBuilders.fieldSort("path").order(SortOrder.ASC);
        List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),
            getConfig().getEsDocType(), qb, sb);
        return map2CloudFile(list);
    }

    /**
     * @param path 文件路径
     * @param file 文件名称
     * @return List<CloudFile>
     * @throws Exception
     */
    @Override
	public List<CloudFile> listFiles(String path, String file) throws Exception {
    	// A null path falls back to the index-wide search. Otherwise path is normalised to a
    	// leading slash and no trailing slash, e.g. "a/b/" becomes "/a/b", the form mkDirs stores.
    	if(path == null){
    		return listFiles(file);
    	} else {
    		if (!path.startsWith("/")) {
	            path = "/" + path;
	        }
	        if (path.endsWith("/")) {
	            path = path.substring(0, path.length() - 1);
	        }
    		
    		//获取父id
	        BoolQueryBuilder qb = QueryBuilders.boolQuery();
	        qb.must(QueryBuilders.termQuery("delflag", false));
	        qb.must(QueryBuilders.termQuery("path", path));
	        // Resolves the directory's own document to get its _index_id; only the first hit is
	        // used.
	        List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),
	        		getConfig().getEsDocType(), qb);
	        //根据父id查询子文件
    		if(list != null && list.size()>0){
    			Map<String, Object> dirMap = list.get(0);
    			qb = QueryBuilders.boolQuery();
    	        qb.must(QueryBuilders.termQuery("delflag", false));
    	        // Children are matched by parent id, so only direct entries are listed, both files
    	        // and directories, not deeper descendants.
    	        qb.must(QueryBuilders.termQuery("parent", dirMap.get("_index_id")));
    	        if (file != null && !"".equals(file))
    	            qb.must(QueryBuilders.wildcardQuery("name", "*" + file + "*"));
    	        SortBuilder sb = SortBuilders.fieldSort("path").order(SortOrder.ASC);
    			List<Map<String, Object>> files = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),
    					getConfig().getEsDocType(), qb,sb);
    			return map2CloudFile(files);
    		}
    	}
    	// Returns null, not an empty list, when the directory has no document.
    	return null;
	}

    /**
     * @param file
     * @param from
     * @param size
     * @return List<CloudFile>
     * @throws Exception
     */
    @Override
	public List<CloudFile> listFiles(String file, int from, int size) throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();

        qb.must(QueryBuilders.termQuery("delflag", false));
        // Unlike the two-argument form, an empty file string still adds a "**" wildcard. from and
        // size select a page of the path-sorted results.
        if (file != null)
            qb.must(QueryBuilders.wildcardQuery("name", "*" + file + "*"));
        SortBuilder sb = SortBuilders.fieldSort("path").order(SortOrder.ASC);
        List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),
            getConfig().getEsDocType(), qb, from, size ,sb);
        return map2CloudFile(list);
	}

    /**
     * @param path 文件路径
     * @param file 文件名称
     * @return List<CloudFile>
     * @throws Exception
     */
    @Override
	public List<CloudFile> listFiles(String path, String file, int from, int size) throws Exception {
		// Paged form of listFiles(path, file): same normalisation and parent lookup, returning
		// null for an unknown directory.
		if(path == null){
    		return listFiles(file, from, size);
    	} else {
    		if (!path.startsWith("/")) {
	            path = "/" + path;
	        }
	        if (path.endsWith("/")) {
	            path = path.substring(0, path.length() - 1);
	        }
    		
    		//获取父id
	        BoolQueryBuilder qb = QueryBuilders.boolQuery();
	        qb.must(QueryBuilders.termQuery("delflag", false));
	        qb.must(QueryBuilders.termQuery("path", path));
	        List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),
	        		getConfig().getEsDocType(), qb);
	        //根据父id查询子文件
    		if(list != null && list.size()>0){
    			Map<String, Object> dirMap = list.get(0);
    			qb = QueryBuilders.boolQuery();
    	        qb.must(QueryBuilders.termQuery("delflag", false));
    	        qb.must(QueryBuilders.termQuery("parent", dirMap.get("_index_id")));
    	        if (file != null && !"".equals(file))
    	            qb.must(QueryBuilders.wildcardQuery("name", "*" + file + "*"));
    	        SortBuilder sb = SortBuilders.fieldSort("path").order(SortOrder.ASC);
    			// from and size page only the children query; the directory lookup above is
    			// unpaged.
    			List<Map<String, Object>> files = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),
    					getConfig().getEsDocType(), qb, from, size ,sb);
    			return map2CloudFile(files);
    		}
    	}
    	return null;
	}

	/**
	 * Counts only entries whose file flag is true and that are not deleted. With a path, counting
	 * is limited to direct children of that directory, and an unknown directory returns 0 without
	 * a count query.
	 */
	@Override
	public long countFiles(String path, String file) throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("delflag", false));
		qb.must(QueryBuilders.termQuery("file", true));

		if (path != null && !"".equals(path)) {
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			BoolQueryBuilder dqb = QueryBuilders.boolQuery();
			dqb.must(QueryBuilders.termQuery("delflag", false));
			dqb.must(QueryBuilders.termQuery("path", path));
			List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),
					getConfig().getEsDocType(), dqb);
			if (list != null && list.size() > 0) {
				qb.must(QueryBuilders.termQuery("parent", list.get(0).get("_index_id")));
			} else {
				return 0;
			}
		}
		if (file != null && !"".equals(file)) {
			qb.must(QueryBuilders.wildcardQuery("name", "*" + file + "*"));
		}
        return getIndexClientUtil().getClient().countByQuery(getConfig().getEsIndex(), getConfig().getEsDocType(), qb);
	}

	/**
	 * @param path 文件路径
	 * @param file 文件名称
	 * @return
	 * @throws Exception
	 */
	@Override
	public long count(String path, String file) throws Exception {
		// Same as countFiles but without the file-flag filter, so directories are counted too.
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("delflag", false));

		if (path != null && !"".equals(path)) {
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
			BoolQueryBuilder dqb = QueryBuilders.boolQuery();
			dqb.must(QueryBuilders.termQuery("delflag", false));
			dqb.must(QueryBuilders.termQuery("path", path));
			List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),
					getConfig().getEsDocType(), dqb);
			if (list != null && list.size() > 0) {
				qb.must(QueryBuilders.termQuery("parent", list.get(0).get("_index_id")));
			} else {
				return 0;
			}
		}
		if (file != null && !"".equals(file)) {
			qb.must(QueryBuilders.wildcardQuery("name", "*" + file + "*"));
		}
		return getIndexClientUtil().getClient().countByQuery(getConfig().getEsIndex(), getConfig().getEsDocType(), qb);
	}

    /**
     * @param src 被复制文件
     * @param dst 复制到的路径
     * @return 是否复制成功
     * @throws Exception
     */
    @Override
	public boolean cpFile(String src, String dst) throws Exception {
		// Copies by re-reading the source content and storing it as a new TFS file, then indexing
		// a copy of the source document with new path, name, parent, date and tfsname. length and
		// token are kept, since the content is the same.
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("path", src));
		List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),
				getConfig().getEsDocType(), qb, 1);
		if (list != null && list.size() > 0) {
			Map<String, Object> map = list.get(0);
			// The source's _index_id is dropped from the map, so the copy is indexed without the
			// source's id.
			map.remove("_index_id");
			String[] fp = splitFilePath(dst);
			BoolQueryBuilder qb2 = QueryBuilders.boolQuery();
			// The destination directory must already have a document; otherwise nothing is stored
			// and false is returned.
			qb2.must(QueryBuilders.termQuery("path", fp[0]));
			list = indexClientUtil.getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb2, 1);
			if (list != null && list.size() > 0) {
				map.put("path", dst);
				map.put("name", fp[1]);
				map.put("parent", list.get(0).get("_index_id"));
				map.put("date",new Date());
				// fetchFileContent re-queries src by path. For an empty source the array is empty
				// and saveFile(byte[]) returns "", matching how empty files are first stored.
				map.put("tfsname", saveFile(fetchFileContent(src)));
				if(indexClientUtil.getClient().saveDoc(config.getEsIndex(), config.getEsDocType(), map) != null){
				return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Throws DirExistException when the path already exists. The check runs before the trailing
	 * slash is stripped, and exist only adds a leading slash, so "/a/" is checked as "/a/".
	 */
	@Override 
	public String mkDirs(String path) throws Exception {
		//先判断文件夹是否已经存在
    	if (exist(path))
			throw new DirExistException("the dir " + path + " has exist!");
		if(!path.startsWith("/")){
			path = "/" + path;
		}
		if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
		
		Map<String, Object> doc = new HashMap<String, Object>();
		//查看目录是否逐级存在，如果不存在先创建。
		if (path.split("/").length > 2) {
			String[] ps = splitFilePath(path);
			String parentPath = ps[0];
	
			BoolQueryBuilder qb = QueryBuilders.boolQuery();
			qb.must(QueryBuilders.termQuery("path", parentPath));
			// The parent lookup has no delflag filter; if no document is found, a recursive call
			// creates the parent first and its returned id becomes this entry's parent.
			List<Map<String, Object>> list = getCloudIndexClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb, 1);
			if (list != null && list.size() > 0) {
				doc.put("parent", list.get(0).get("_index_id"));
			} else {
				doc.put("parent", mkDirs(parentPath));
			}
		}else {
			doc.put("parent", "");
		}
		
		String[] fp = splitFilePath(path);
		doc.put("path", path);
		// Directories store length as the string "0"; the fetch methods parse it through
		// String.valueOf, so both forms are read correctly.
		doc.put("length", "0");
		doc.put("date", new Date());
		doc.put("file", CloudFile.FILE_ISDIR);
		doc.put("name", fp[1]);
		doc.put("tfsname", "");
	    doc.put("token", "");
	    doc.put("delflag", false);
		// The new document's id is returned, and recursive callers use it as their parent.
		return getIndexClientUtil().getClient().saveDoc(getConfig().getEsIndex(), getConfig().getEsDocType(), doc,true);
	}
	
	
	/**
	 * Creates exactly one level: unlike mkDirs, a missing parent raises a RuntimeException rather
	 * than being created.
	 */
	@Override
	public String mkDir(String path) throws Exception {
		try{
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		if (exist(path))
			throw new DirExistException("the dir " + path + " has exist!");
		int splen = path.split("/").length;
		// A split length of 2 is a top-level name such as "/a", which mkDir(null, path) stores
		// under parent "".
		if (splen == 2) return mkDir(null,path);
		// Only lengths below 2 reach this check, e.g. "/" splits into an empty array.
		if (splen <= 2 ) throw new RuntimeException("the dir ["+path+"] is invalid!");
		String[] fp = splitFilePath(path);
		String parentId = "";
			BoolQueryBuilder qb = QueryBuilders.boolQuery();
			qb.must(QueryBuilders.termQuery("path", fp[0]));
			List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),
					getConfig().getEsDocType(), qb, 1);
			if (list == null || list.size()<=0) throw new RuntimeException("this parent dir "+ fp[0] +" is not exist.");
			Map<String, Object> parent = list.get(0);
			parentId = (String)parent.get("_index_id");
			Map<String, Object> doc = new HashMap<String, Object>();
			doc.put("parent", parentId);
			doc.put("path", path);
			doc.put("length", "0");
			doc.put("date", new Date());
			doc.put("file", CloudFile.FILE_ISDIR);
			doc.put("name", fp[1]);
			doc.put("tfsname", "");
		    doc.put("token", "");
		    doc.put("delflag", false);
		    return getIndexClientUtil().getClient().saveDoc(getConfig().getEsIndex(), getConfig().getEsDocType(), doc,true);
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Rejects a name already used by a non-deleted child of the same parent, where null parentId
	 * means top level (""). One leading slash is stripped from dir for the name match, and
	 * saveDirIndex stores the new directory.
	 */
	@Override
	public String mkDir(String parentId, String dir) throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("parent", parentId == null ? "" : parentId));
		qb.must(QueryBuilders.termQuery("delflag", false));
		qb.must(QueryBuilders.termQuery("name", dir.startsWith("/")?dir.substring(1):dir));
		List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),
				getConfig().getEsDocType(), qb);
		if (list.size() == 0){
			return saveDirIndex(parentId, dir, null);
		}
		throw new DirExistException("the dir " + dir + " has exist!");
	}
	
	
	/**
	 * Marks the directory and everything under it as deleted; TFS content is left in place.
	 */
	@Override
	public void rmDir(String path) throws Exception {
		if (path != null) {
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
			BoolQueryBuilder qb = QueryBuilders.boolQuery();
			// The should clauses match the exact path or any path starting with path + "/", e.g.
			// /a matches /a and /a/b/c but not /ab. escapeRegexp makes characters such as "." in
			// names match literally.
			qb.should(QueryBuilders.regexpQuery("path", escapeRegexp(path) + "/" + ".*"));
			qb.should(QueryBuilders.termQuery("path", path));
			long count = getIndexClientUtil().getClient().countByQuery(config.getEsIndex(), config.getEsDocType(), qb);
			// The page count is the ceiling of count / 1000, e.g. 2500 matches give 3 pages at
			// offsets 0, 1000 and 2000.
			int rqn = (int) ((count % 1000) == 0 ? (count / 1000) : (count / 1000 + 1));
			// delflag is not part of this query, so updated entries keep matching and offset
			// paging stays aligned. Entries already marked deleted are counted and marked again.
			for (int i = 0; i < rqn; i++) {
				List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(),
						config.getEsDocType(), qb, i * 1000, 1000);
				if (list != null && list.size() > 0) {
					List<Map<String, Object>> requestList = new ArrayList<Map<String, Object>>();
					for (Map<String, Object> m : list) {
						// Each bulk item carries only the document id and delflag true.
						Map<String, Object> req = new HashMap<String, Object>();
						req.put("_index_id", m.get("_index_id"));
						req.put("delflag", true);
						requestList.add(req);
					}
					getIndexClientUtil().getClient().bulkUpdate(config.getEsIndex(), config.getEsDocType(), requestList);
				}
			}
		}
	}
	
	/**
	 * Same soft delete as rmDir, but the starting path comes from the document fetched by id, and
	 * each page is sorted by tfsname. An unknown id does nothing.
	 */
	@Override
	public void rmDirById(String id) throws Exception {
		//先根据id查询到目录名称(不能直接根据parent来查询，要查所有子孙目录及文件)
		Map<String, Object> dirMap = getCloudIndexClient().getDocByID(config.getEsIndex(), config.getEsDocType(), id);
		if(dirMap != null){
			// The stored path is already normalised by mkDirs, so it is used as it stands.
			String path = (String)dirMap.get("path");
			BoolQueryBuilder qb = QueryBuilders.boolQuery();
			qb.should(QueryBuilders.regexpQuery("path", escapeRegexp(path) + "/" + ".*"));
			qb.should(QueryBuilders.termQuery("path", path));
			long count = getIndexClientUtil().getClient().countByQuery(config.getEsIndex(), config.getEsDocType(), qb);
			int rqn = (int) ((count % 1000) == 0 ? (count / 1000) : (count / 1000 + 1));
			for (int i = 0; i < rqn; i++) {
				SortBuilder sb = SortBuilders.fieldSort("tfsname").order(SortOrder.ASC);
				List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(),
						config.getEsDocType(), qb, i * 1000, 1000,sb);
				if (list != null && list.size() > 0) {
					List<Map<String, Object>> requestList = new ArrayList<Map<String, Object>>();
					for (Map<String, Object> m : list) {
						Map<String, Object> req = new HashMap<String, Object>();
						req.put("_index_id", m.get("_index_id"));
						req.put("delflag", true);
						requestList.add(req);
					}
					getIndexClientUtil().getClient().bulkUpdate(config.getEsIndex(), config.getEsDocType(), requestList);
				}
			}
		}
	} 

	@Override
	public List<CloudFile> listAllDir() throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		// Every non-deleted directory in the index, at any depth, sorted by path.
		qb.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISDIR));
		qb.must(QueryBuilders.termQuery("delflag", false));
		SortBuilder sb = SortBuilders.fieldSort("path").order(SortOrder.ASC);
		List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),
				getConfig().getEsDocType(), qb, sb);
		return map2CloudFile(list);
	}
	
	@Override
	public List<CloudFile> listAllFiles() throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		// Every non-deleted file in the index, at any depth, sorted by path.
		qb.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
		qb.must(QueryBuilders.termQuery("delflag", false));
		SortBuilder sb = SortBuilders.fieldSort("path").order(SortOrder.ASC);
		List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),
				getConfig().getEsDocType(), qb, sb);
		return map2CloudFile(list);
	}

	@Override
	public List<CloudFile> listDir(String path) throws Exception {
		// A null path keeps id "" so listDirById matches top-level directories. An unknown path
		// returns null. The lookup has no delflag filter.
		String id = "";
		if(path != null){
			BoolQueryBuilder pqb = QueryBuilders.boolQuery();
			pqb.must(QueryBuilders.termQuery("path", path));
			List<Map<String, Object>> mList = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(),
					config.getEsDocType(), pqb);
			if(mList != null && mList.size()>0) {
				id = (String) mList.get(0).get("_index_id");
			} else {
				return null;
			}
		}
		return listDirById(id);
	}
	
	
	@Override
	public List<CloudFile> listDirById(String id) throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		// Both null and "" select top-level entries, since top-level directories store parent "".
		if (id == null) {
			qb.must(QueryBuilders.termQuery("parent", ""));
		} else {
			qb.must(QueryBuilders.termQuery("parent", id));
		}
		// Only direct child directories are returned, not files, sorted by path.
		qb.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISDIR));
		qb.must(QueryBuilders.termQuery("delflag", false));
		SortBuilder sb = SortBuilders.fieldSort("path").order(SortOrder.ASC);
		List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),
				getConfig().getEsDocType(), qb, sb);
		return map2CloudFile(list);
	}
	
	@Override
	public List<CloudFile> listFileAndDir(String path) throws Exception {
		// Unlike listDir, path is required and used as given without normalisation. An unknown
		// path returns null.
		BoolQueryBuilder pqb = QueryBuilders.boolQuery();
		pqb.must(QueryBuilders.termQuery("path", path));
		SortBuilder sb = SortBuilders.fieldSort("path").order(SortOrder.ASC);
		List<Map<String, Object>> mList = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(),
				config.getEsDocType(), pqb, sb);
		String id = "";
		if(mList != null && mList.size()>0) {
			id = (String) mList.get(0).get("_index_id");
		} else {
			return null;
		}
		return listFileAndDirById(id);
	}
	

	@Override
	public List<CloudFile> listFileAndDirById(String id) throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		// Direct children of both kinds, files and directories, that are not deleted.
		qb.must(QueryBuilders.termQuery("parent", id));
		qb.must(QueryBuilders.termQuery("delflag", false));
		SortBuilder sb = SortBuilders.fieldSort("path").order(SortOrder.ASC);
		List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),
				getConfig().getEsDocType(), qb, sb);
		return map2CloudFile(list);
	}
	
	/**
	 * Renames a directory and rewrites the path of every entry under it, in pages of 1000.
	 * Descendants keep their name field. Returns true for any non-null path, even when nothing
	 * matched.
	 */
	@Override
	public boolean renameDir(String path, String name) throws Exception {
		if (path != null) {
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            String[] fp = splitFilePath(path);
			BoolQueryBuilder qb = QueryBuilders.boolQuery();
			qb.should(QueryBuilders.regexpQuery("path", escapeRegexp(path) + "/" + ".*"));
			qb.should(QueryBuilders.termQuery("path", path));
			long count = getIndexClientUtil().getClient().countByQuery(config.getEsIndex(), config.getEsDocType(), qb);
			// The page count is fixed from the count taken before any update.
			int rqn = (int) ((count % 1000) == 0 ? (count / 1000) : (count / 1000 + 1));
			for (int i = 0; i < rqn; i++) {
				// renamed entries leave the query: each round takes the first page that is left
				List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(),
						config.getEsDocType(), qb, 0, 1000);
				if (list != null && list.size() > 0) {
					List<Map<String, Object>> requestList = new ArrayList<Map<String, Object>>();
					// newDir keeps fp[0], the parent part, so only the renamed segment changes,
					// e.g. renaming "/a/b" to "c" turns "/a/b/x/y.txt" into "/a/c/x/y.txt".
					String oldDir = path + "/";
					String newDir = fp[0] + "/" + name + "/";
					for (Map<String, Object> m : list) {
						Map<String, Object> req = new HashMap<String, Object>();
						req.put("_index_id", m.get("_index_id"));
						// The directory's own document matches path exactly. Its path is cut at
						// the last slash and given the new name, e.g. "/a/b" becomes "/a/c", and
						// its name field is updated too.
						if(path.equals(m.get("path"))){
							String mp = (String)m.get("path");
							int index = mp.lastIndexOf("/");
							String str = mp.substring(0,index);
							req.put("path", str +"/"+ name);
							req.put("name", name);
						} else {
							String mp = (String)m.get("path");
							// The oldDir prefix is removed and newDir put in its place; the rest
							// of the path is kept.
							req.put("path", newDir + mp.substring(oldDir.length()));
						}
						requestList.add(req);
					}
					getIndexClientUtil().getClient().bulkUpdate(config.getEsIndex(), config.getEsDocType(), requestList, true);
				}
			}
        return true;
		}
		return false;
	}

	
	@Override
	public boolean renameDirById(String id, String name) throws Exception {
		// An unknown id returns false; otherwise the stored path is renamed through renameDir.
		Map<String, Object> map = getCloudIndexClient().getDocByID(config.getEsIndex(), config.getEsDocType(), id);
		if(map != null){
			 return renameDir((String)map.get("path"), name);
		}
		return false;
	}
	
	

	@Override
	public boolean exist(String path) throws Exception {
		// Only a leading slash is added. A trailing slash is kept, so "/a/" does not match the
		// stored "/a".
		if(!path.startsWith("/")){
			path = "/" + path;
		}
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("path", path));
		qb.must(QueryBuilders.termQuery("delflag", false));
		List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),
				getConfig().getEsDocType(), qb, 1);
		if (list != null && list.size() > 0) {
			return true;
		}
		return false;
	}

	
	@Override
	public InputStream getInputStream(String path) throws Exception {
		// Loads the whole TFS file into memory and wraps it. There is no delflag filter and no
		// zero-length shortcut, and the fetch result is ignored, so a failed fetch gives an empty
		// stream. An unknown path returns null.
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("path", path));
		List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),
				getConfig().getEsDocType(), qb,1);
		if(list == null || list.size() == 0) return null;
		String tfsName = (String)list.get(0).get("tfsname");
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        tfsManager.fetchFile(tfsName, null, outputStream);
        byte[] bs = outputStream.toByteArray();
        return new ByteArrayInputStream(bs);
	}
	
	@Override
	public void close() throws IOException {
		// Closes the index client's manager before destroying the TFS manager; reset performs the
		// same two steps and then rebuilds both.
		getIndexClientUtil().getClient().getManager().close();
		tfsManager.destroy();
	}

    /**
     * Command templates: getStatus replaces "tfs" with the install directory and "host" with the
     * name server IP.
     */
    private static final String getServerCmd = "tfs/bin/ssm -s host -i 'server'";
    private static final String getBlockCmd = "tfs/bin/ssm -s host -i 'block'";

    /**
     * @Description:
     * 获取tfs服务状态
     * @return FSStatus
     * @throws IOException
     */
    @Override
	public FSStatus getStatus() throws IOException {
        // E.g. install dir "/opt/fs" and nsip "ns1" give "/opt/fs/bin/ssm -s ns1 -i 'server'".
        String serverCmd = getServerCmd.replace("tfs", config.getInstallDir()).replace("host", config.getNsip());
        String blockCmd = getBlockCmd.replace("tfs", config.getInstallDir()).replace("host", config.getNsip());
        FSStatus status = new FSStatus();
        Session session = null;
        try {
            session = getSession();
            // Both commands share one SSH session, each on its own exec channel that is
            // disconnected after its output is read. The server listing supplies capacity and the
            // block listing supplies used space.
            Channel ch = excuteCmd(serverCmd, session);
            status.setCapacity(getTotal(ch.getInputStream()));
            ch.disconnect();
            ch = excuteCmd(blockCmd, session);
            status.setUsed(getUsed(ch.getInputStream()));
            ch.disconnect();
        } catch (Exception e) {
            throw new RuntimeException("get tfs status error.");
        } finally {
            if (session != null) {
                session.disconnect();
            }
        }
        return status;
    }

    /**
     * @return 始终返回null
     * @throws Exception
     */
    @Override
    public String getFileId(String path) throws Exception {
        return null;
    }

    /**
     * @param in
     * @return
     * @throws IOException
     * @Description:
     * 从输入流中获取Tfs服务已使用容量
     */
    private long getUsed(InputStream in) throws IOException {
        // Reads the output to the end, keeps the last non-empty line and converts its fourth
        // non-blank space-separated token with getSize, e.g. a last line "x y z 1.5G" gives 1.5 ×
        // 1024³ bytes. Empty tokens from repeated spaces are skipped.
        BufferedReader br = new BufferedReader(new InputStreamReader(in, Charset.forName("utf-8")));
        String line = null;
        for (String tmp = br.readLine(); tmp != null; tmp = br.readLine()) {
            if (!"".equals(tmp))
                line = tmp;
        }
        // If the output had no non-empty line, line is still null here and split throws
        // NullPointerException.
        String[] strs = line.split(" ");
        int i = 0;
        for (String str : strs) {
            if (str != null && !"".equals(str))
                i++;
            if (i == 4)
                return getSize(str);
        }
        // Reached when the last line has fewer than four non-blank tokens.
        throw new RuntimeException(" parse tfs response error.");
    }

    /**
     * @Description:
     * 获取ssh2到tfs服务器的session
     * @return Session
     * @throws JSchException
     */
    private Session getSession() throws JSchException {
        // Loads ~/.ssh/known_hosts when the file exists. StrictHostKeyChecking "yes" then requires
        // the server's key to be listed, so connect fails for an unlisted host. Authentication
        // uses the configured user and password.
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

    /**
     * @Description: 执行命令
     * @param cmd  tfs命令
     * @param session
     * @return Channel
     * @throws JSchException
     * @throws IOException
     */
    private Channel excuteCmd(String cmd, Session session) throws JSchException, IOException {
        // connect starts the command with no stdin and its stderr sent to System.err. The caller
        // reads stdout from the returned channel and must disconnect it.
        Channel channel = session.openChannel("exec");
        ((ChannelExec) channel).setCommand(cmd);
        channel.setInputStream(null);
        ((ChannelExec) channel).setErrStream(System.err);
        channel.connect();
        return channel;
    }
    /**
     * @param in
     * @return
     * @throws IOException
     * @Description:
     * 从输入流中获取Tfs的总容量
     */
    private long getTotal(InputStream in) throws IOException {
    	// Parses the output the same way as getUsed (last non-empty line, fourth non-blank token,
    	// getSize), here applied to the server listing.
    	BufferedReader br = new BufferedReader(new InputStreamReader(in, Charset.forName("utf-8")));
        String line = null;
        for (String tmp = br.readLine(); tmp != null; tmp = br.readLine()) {
            if (!"".equals(tmp))
                line = tmp;
        }
        String[] strs = line.split(" ");
        int i = 0;
        for (String str : strs) {
            if (str != null && !"".equals(str))
                i++;
            if (i == 4) return getSize(str);
        }
        throw new RuntimeException(" parse tfs response error.");
	}

    /**
     * @param str 
     * @return
     * @Description:
     * 单位转换
     */
    private long getSize(String str) {
        // The last character is taken as the unit and dropped. T, G, M or K in either case scale
        // by powers of 1024, and any other last character is dropped without scaling, e.g. "512B"
        // gives 512. longValue truncates the double, e.g. "1.5K" gives 1536.
        Double size = Double.parseDouble(str.substring(0, str.length() - 1));
        if (str.endsWith("T") || str.endsWith("t")) {
            size = size * 1024 * 1024 * 1024 * 1024 ;
        } else if (str.endsWith("G") || str.endsWith("g")) {
            size = size * 1024 * 1024 * 1024 ;
        } else if (str.endsWith("M") || str.endsWith("m")) {
            size = size * 1024 * 1024;
        } else if (str.endsWith("K") || str.endsWith("k")) {
            size = size * 1024 ;
        } 
        return size.longValue();
    }
	
	/**
	 * Closes the current index manager and TFS manager, installs a new TFS manager, then runs
	 * setConfig, which also builds a new index client.
	 */
	@Override
	public void reset(IFsConfig config) throws InitException {
		getIndexClientUtil().getClient().getManager().close();
		tfsManager.destroy();
		tfsManager = new DefaultTfsManager();
		setConfig(config);
	}
	
	@Override
	public void setConfig(IFsConfig config) throws InitException {
		// Only a SmallFileConfig is accepted; any other type skips this block and reaches the
		// RuntimeException at the end.
		if (config instanceof SmallFileConfig) {
			this.config = (SmallFileConfig) config;
			// A name server IP is required, while each TFS tuning value is applied only when
			// non-null, leaving the manager's default otherwise.
			if (this.config.getNsip() != null) {
				tfsManager.setMasterIP(this.config.getNsip());
			} else {
				throw new RuntimeException("config error, no nameserver's ip.");
			}
			if(this.config.getMaxCacheItemCount() != null) tfsManager.setMaxCacheItemCount(this.config.getMaxCacheItemCount());
			if(this.config.getMaxCacheTime() != null) tfsManager.setMaxCacheTime(this.config.getMaxCacheTime());
			if(this.config.getMaxWaitThread() != null) tfsManager.setMaxWaitThread(this.config.getMaxWaitThread());
			if(this.config.getTfsClusterIndex() != null) tfsManager.setTfsClusterIndex(this.config.getTfsClusterIndex());
			if(this.config.getTimeout() != null) tfsManager.setTimeout(this.config.getTimeout());
				// A new IndexClientUtil replaces any previous one before connecting; Elasticsearch
				// hosts and cluster name are both required.
				indexClientUtil = new IndexClientUtil();
				if (this.config.getEsHosts() != null && this.config.getEsClusterName() != null) {
					try {
						indexClientUtil.connection(this.config.getEsHosts(), this.config.getEsClusterName());
					} catch (Exception e) {
						log.error("init smallfsclient error!", e);
						throw new RuntimeException("init smallfsclient error!", e);
					}
				} else {
					throw new RuntimeException("config error, no elasticsearch's settings.");
				}
				if (this.config.getEsIndex() != null) {
					try {
						// Creates the index with the configured shard and replica counts when it
						// is absent, so repeated setConfig calls reuse an existing index.
						if (!indexClientUtil.getClient().getManager().existIndex(this.config.getEsIndex())) {
							try {
								indexClientUtil.getClient().getManager().createIndex(this.config.getEsIndex(),
										this.config.getShardsNumber(), this.config.getReplicasNumber());
							} catch (Exception e) {
								throw new InitException("create index error.", e);
							}
						}
						// The mapping JSON for the doc type comes from getMapping and is created
						// only when the index lacks a mapping for that type.
						String json = getMapping(this.config.getEsDocType());
						try {
							if (!indexClientUtil.getClient().getManager().existMapping(this.config.getEsIndex(),
									this.config.getEsDocType())) {
								try {
									indexClientUtil.getClient().getManager().createMapping(this.config.getEsIndex(),
											this.config.getEsDocType(), json);
								} catch (Exception e) {
									throw new InitException("create mapping error.", e);
								}
							}
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
						// Successful setup returns here; every other path inside this branch
						// throws.
						return;
					} catch (Exception e) {
						throw e;
					}
				} else {
					throw new InitException("config error, no elasticsearch's indexname.");
				}
		}
		throw new RuntimeException("config type error.");
	}
	
	/**
	 * Directories here exist only as index documents, so nothing is created in the file store and
	 * "" is returned.
	 */
	@Override
	protected String mkDirInFs(String path) throws Exception {
		return "";
	}
	
	@Override
	protected String mkDirInFs(String parentId, String dir) throws Exception {
		return "";
	}

	/**
	 * As with mkDirInFs, nothing is created outside the index.
	 */
	@Override
	protected String mkDirsInFs(String path) {
		return "";
	}

	/**
	 * Left empty: directory removal in this client works through delflag in the index.
	 */
	@Override
	public void deleteInFS(String path) {
	}
	
	@Override
	protected boolean existTfs(String tfsName) throws Exception {
		// A null or empty name, as stored for directories and empty files, counts as absent
		// without calling TFS. Otherwise a non-null statFile result means the file exists.
		if (tfsName != null && tfsName.length() > 0) {
			FileInfo fileInfo = tfsManager.statFile(tfsName, null);
			if (fileInfo != null)
				return true;
		}
		return false;
	}
	
	/**
	 * Null or empty data is never sent to TFS and yields "". Callers treat a null name from the
	 * manager as a failed upload and throw SaveFileException.
	 */
	private String saveFile(byte[] data) { 
		if(data!= null && data.length> 0){
			return tfsManager.saveFile(data, null, null);
		}
		return "";
	}
	
	private String saveFile(String file){
		return tfsManager.saveFile(file, null, null);
	}

	/**
	 * Reads to end of stream in 1 KB chunks. The stream is not closed here; the caller owns it.
	 */
	private byte[] readBytes(InputStream  in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] bs = new byte[1024];
		int len = -1;
		while((len = in.read(bs)) != -1){
			bos.write(bs, 0, len);
		}
		bs = bos.toByteArray();
		return bs;
	}
	
	private String buildToken(File file) throws IOException {
		try(FileInputStream fin = new FileInputStream(file)){
			return DigestUtils.md5DigestAsHex(readBytes(fin));
		}
	}
	
	/**
	 * The token is the hex MD5 of the exact bytes uploaded, so it can be compared with a digest of
	 * fetched content.
	 */
	private String buildToken(byte[] bs) throws IOException {
		return DigestUtils.md5DigestAsHex(bs);
	}

	/**
	 * Unlinks the TFS file. Used to roll back an upload whose index write failed or threw.
	 */
	@Override
	protected boolean rmFile(String file) {
		return tfsManager.unlinkFile(file, null);
	}

	@Override
	public AbstractFsConfig getConfig() {
		// Returns the SmallFileConfig set by setConfig, or null before that.
		return config;
	}

	@Override
	public IndexClientUtil getIndexClientUtil() {
		return indexClientUtil;
	}

	@Override
	public ICloudIndexClient getCloudIndexClient() {
		// Same client as getIndexClientUtil().getClient(); null before setConfig.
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

	/**
	 * Unlike getInputStream, a failed fetch raises FileNotExistException instead of returning an
	 * empty stream.
	 */
	@Override
	public InputStream getInputStreamFromFs(String tfsName) throws Exception{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        boolean flag = tfsManager.fetchFile(tfsName, null, outputStream);
        if (flag) {
            byte[] bs = outputStream.toByteArray();
            return new ByteArrayInputStream(bs);
        } else {
            throw new FileNotExistException("no exist:" + tfsName);
        }
	}

	/**
	 * Document for a new file. length and token are taken from data, so data must be exactly the
	 * bytes stored under tfsName. The file flag is set to FILE_ISFILE and delflag to false.
	 */
	private Map<String, Object> buildDoc(String path, String name, String parent, String tfsName, byte[] data) throws IOException {
		HashMap<String, Object> doc = new HashMap<>();
		doc.put("path", path);
		doc.put("file", CloudFile.FILE_ISFILE);
		doc.put("date", new Date());
		doc.put("parent", parent);
		doc.put("name",name);
		doc.put("delflag", false);
		doc.put("length", data.length);
		doc.put("token", buildToken(data));
		doc.put("tfsname", tfsName);
		return doc;
	}
}
