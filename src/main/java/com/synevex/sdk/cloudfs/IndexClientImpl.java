/*
 * Stores file and directory records as documents in one search index and type, and answers
 * lookups, listings, counts, renames and deletes by building term or regexp queries for the index
 * client. The tree lives in the documents themselves: each one carries its full path and its
 * parent's id, and a null directory is looked up as parent "0". Read results pass through reMap,
 * which turns each raw document into a map with typed id, parent, date, file and length values.
 * The constructor must finish first, because it builds the transport config and creates the index
 * and mapping when they are missing.
 */
package com.synevex.sdk.cloudfs;

import com.alibaba.fastjson.JSON;
import com.synevex.sdk.cloudfs.exception.DirNotExistException;
import com.synevex.sdk.cloudindexdb.CloudIndexClient;
import com.synevex.sdk.cloudindexdb.CloudIndexClientConfig;
import com.synevex.sdk.cloudindexdb.ICloudIndexClient;
import com.synevex.sdk.cloudindexdb.exception.InitException;

import java.net.InetAddress;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexClientImpl implements IIndexClient {

	private static final Logger log = LoggerFactory
			.getLogger(IndexClientImpl.class);

	/**
	 * Connection settings built by buildConfig from the host list; kept only so the constructor
	 * can hand them to the client.
	 */
	private CloudIndexClientConfig config;

	private ICloudIndexClient client;

	/**
	 * Index name passed to every client call; updateDir refers to it as this.index because a local
	 * variable there has the same name.
	 */
	private String index;

	private String docType;

	/**
	 * Returns null when the client finds no document, otherwise the reMap form of it.
	 */
	@Override
	public Map<String, Object> getById(String id) throws Exception {
		Map<String, Object> map = client.getDocByID(index, docType, id);
		if (map != null)
			return reMap(map);
		else
			return null;
	}

	/**
	 * Exact match on the whole path string, since the mapping stores path as not_analyzed; only
	 * the first of at most one hit is used, and null means no such path.
	 */
	@Override
	public Map<String, Object> getByPath(String path) throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("path", path));
		List<Map<String, Object>> dirsMap = client.searchByQuery(index,
				docType, qb, 1);
		if (dirsMap != null && dirsMap.size() > 0) {
			return reMap(dirsMap.get(0));
		}
		return null;
	}

	/**
	 * Direct children of the given id, sorted by name ascending; reMap turns a null result into an
	 * empty list.
	 */
	@Override
	public List<Map<String, Object>> getByParent(String parentId)
			throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("parent", parentId));
		SortBuilder sortBuilder = SortBuilders.fieldSort("name")
				.order(SortOrder.ASC);
		List<Map<String, Object>> list = client.searchByQuery(index, docType,
				qb, sortBuilder);
		return reMap(list);
	}

	@Override
	public String saveFile(String id, Map<String, Object> map) throws Exception {
		return client.saveDoc(index, docType, id, map);
	}

	@Override
	public boolean deleteFile(String id) throws Exception {
		return client.deleteDoc(index, docType, id, true);
	}

	/**
	 * The map must contain an "id" entry, or toString throws NullPointerException before anything
	 * is sent.
	 */
	@Override
	public boolean updateFile(Map<String, Object> map) throws Exception {
		String id = map.get("id").toString();
		return client.updateDoc(index, docType, id, map);
	}

	/**
	 * Matches the name across the whole index with no parent or file filter, so directories with
	 * that name are returned too.
	 */
	@Override
	public List<Map<String, Object>> listFiles(String file) throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("name", file));
		List<Map<String, Object>> list = client.searchByQuery(index, docType,
				qb);
		return reMap(list);
	}

	/**
	 * Resolves the path to a directory id, then keeps only children whose file field equals
	 * FILE_ISFILE. A null file lists every file in the directory, and an unknown path returns
	 * null.
	 */
	@Override
	public List<Map<String, Object>> listFiles(String path, String file)
			throws Exception {
		Map<String, Object> map = getByPath(path);
		if (map != null) {
			String id = map.get("id").toString();
			BoolQueryBuilder qb = QueryBuilders.boolQuery();
			List<Map<String, Object>> list = null;
			if (file != null) {
				qb.must(QueryBuilders.termQuery("name", file))
						.must(QueryBuilders.termQuery("parent", id))
						.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
			} else {
				qb.must(QueryBuilders.termQuery("parent", id))
				.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
			}
			return reMap(client.searchByQuery(index, docType, qb));
		}
		return null;
	}

	@Override
	public List<Map<String, Object>> listFiles(String file, int from, int size)
			throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("name", file));
		List<Map<String, Object>> list = client.searchByQuery(
				index,
				docType,
				qb,
				from,
				size);
		return reMap(list);
	}

	/**
	 * Same query as the two-argument form but paged by from and size; an unknown path leaves list
	 * null, so this returns an empty list instead of null.
	 */
	@Override
	public List<Map<String, Object>> listFiles(String path, String file,
			int from, int size) throws Exception {
		Map<String, Object> map = getByPath(path);
		List<Map<String, Object>> list = null;
		if (map != null) {
			String id = map.get("id").toString();
			BoolQueryBuilder qb = QueryBuilders.boolQuery();
			if (file != null) {
				qb.must(QueryBuilders.termQuery("name", file))
						.must(QueryBuilders.termQuery("parent", id))
						.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
			} else {
				qb.must(QueryBuilders.termQuery("parent", id))
						.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
			}
			list = client.searchByQuery(index, docType, qb, from, size);
		}
		return reMap(list);
	}

	/**
	 * The directory id is read from the raw hit's "_index_id" rather than through reMap. With a
	 * null path the id stays "", so only documents whose parent is the empty string are counted;
	 * an unknown path returns 0 without a count query.
	 */
	@Override
	public long countFiles(String path, String file) throws Exception {
		String id = "";
		if (path != null) {
			BoolQueryBuilder qb = QueryBuilders.boolQuery();
			qb.must(QueryBuilders.termQuery("path", path));
			List<Map<String, Object>> list = client.searchByQuery(index, docType, qb, 1);
			if (list != null && list.size() > 0) {
				id = (String) list.get(0).get("_index_id");
			} else {
				return 0;
			}
		}

		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		if (file != null) {
			qb.must(QueryBuilders.termQuery("name", file))
					.must(QueryBuilders.termQuery("parent", id))
					.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
		} else {
			qb.must(QueryBuilders.termQuery("parent", id))
					.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
		}
		return client.countByQuery(index, docType, qb);
	}

	/**
	 * Unlike countFiles this has no file filter, so subdirectories are counted with files, and it
	 * goes through countByFilter rather than countByQuery.
	 */
	@Override
	public long count(String path, String file) throws Exception {
		String id = "";
		if (path != null) {
			Map<String, Object> map = getByPath(path);
			if (map != null) {
				id = map.get("id").toString();
			} else {
				return 0;
			}
		}

		QueryBuilder qb = null;
		if (file != null) {
			qb = QueryBuilders.boolQuery()
					.must(QueryBuilders.termQuery("name", file))
					.must(QueryBuilders.termQuery("parent", id));
		} else {
			qb = QueryBuilders.boolQuery().must(
					QueryBuilders.termQuery("parent", id));
		}
		return client.countByFilter(index, docType, qb);
	}

	@Override
	public List<Map<String, Object>> listAllDir() throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISDIR));
		List<Map<String, Object>> list = client.searchByQuery(index, docType,
				qb);
		return reMap(list);
	}

	// 浏览目录，返回完整路径
	@Override
	public List<Map<String, Object>> listDir(String dir) throws Exception {
		if (dir == null) {
			return listDirById("0");
		}

		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("path", dir));
		List<Map<String, Object>> list = client.searchByQuery(index, docType,
				qb, 1);
		if (list != null && list.size() > 0) {
			String id = (String) list.get(0).get("_index_id");
			return listDirById(id);
		}

		throw new RuntimeException("this path is not exist.");
	}

	// 按id浏览目录
	@Override
	public List<Map<String, Object>> listDirById(String id) throws Exception {
		// A null id is treated as "0", the same top level that listDir uses for a null path.
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		if (id == null) {
			qb.must(QueryBuilders.termQuery("parent", "0"));
		} else {
			qb.must(QueryBuilders.termQuery("parent", id));
		}
		qb.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISDIR));
		List<Map<String, Object>> list = client.searchByQuery(
				index,
				docType,
				qb);
		return reMap(list);
	}

	@Override
	public List<Map<String, Object>> listFileAndDir(String path)
			throws Exception {
		// Only the first hit's id is used, then listFileAndDirById returns both files and
		// directories under it, sorted by name.
		if (path == null) {
			return listFileAndDirById("0");
		}

		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("path", path));
		SortBuilder sortBuilder = SortBuilders.fieldSort("name").order(
				SortOrder.ASC);
		List<Map<String, Object>> list = client.searchByQuery(
				index,
				docType,
				qb,
				sortBuilder);
		if (list != null && list.size() > 0) {
			String id = (String) list.get(0).get("_index_id");
			return listFileAndDirById(id);
		}

		throw new RuntimeException("this path is not exist.");
	}

	@Override
	public List<Map<String, Object>> listFileAndDirById(String id)
			throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		if (id == null) {
			qb.must(QueryBuilders.termQuery("parent", "0"));
		} else {
			qb.must(QueryBuilders.termQuery("parent", id));
		}
		SortBuilder sortBuilder = SortBuilders.fieldSort("name").order(
				SortOrder.ASC);
		List<Map<String, Object>> list = client.searchByQuery(index, docType,
				qb, sortBuilder);
		return reMap(list);
	}

	// 更新文件夹名称
	@Override
	public boolean updateDir(String path, String name) throws Exception {
		// 更新子文件和子文件夹的path字段，再更新文件夹自身的path和name字段
		Map<String, Object> map = getByPath(path);
		// Example: path "/a/b" renamed to "c". Descendants such as "/a/b/x.txt" get mpath plus
		// "/x.txt", and the directory itself becomes "/a/c". Descendants are bulk-updated before
		// the directory document is changed.
		if (map == null) {
			throw new DirNotExistException("dir not exist.");
		}
		String mpath = "";
		String id = map.get("id").toString();
		// Only a path with at least one "/" gets a prefix from FileUtil.splitFilePath; for a path
		// with no slash, mpath stays "" and descendants keep just their tail.
		if (path.split("/").length > 1) {
			String[] fp = FileUtil.splitFilePath(path);
			mpath = fp[0] + "/" + name;
		}
		// Escaping makes the old path match literally, and the trailing "/.*" limits the match to
		// descendants, so "/a/bc" is not caught when renaming "/a/b".
		QueryBuilder qb = QueryBuilders.regexpQuery("path", escapeRegexp(path) + "/.*");
		List<Map<String, Object>> list = client.searchByQuery(this.index, docType, qb);
		List<Map<String, Object>> requestList = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : list) {
			Map<String, Object> req = new HashMap<String, Object>();
			req.put("_index_id", m.get("_index_id"));
			// substring(path.length()) keeps everything after the old prefix, including the
			// leading "/".
			req.put("path", mpath + ((String) m.get("path")).substring(path.length()));
			// tfsname follows the new path only when it was equal to the old path; any other
			// tfsname is copied unchanged.
			if (m.get("tfsname") != null)
				req.put("tfsname", m.get("path").equals(m.get("tfsname")) ? req.get("path") : m.get("tfsname"));
			requestList.add(req);
		}
		client.bulkUpdate(this.index, docType, requestList);

		// 更新目录
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("name", name);
		// This local index shadows the field, which is why the updateDoc call below has to use
		// this.index.
		int index = path.lastIndexOf("/");
		String parentPath = path.substring(0, index);
		m.put("path", parentPath + "/" + name);

		return client.updateDoc(this.index, docType, id, m);
	}

	@Override
	public void close() {
		// Closes the manager the constructor opened; the client is not reopened afterwards.
		client.getManager().close();
	}

	// 删除文件夹
	@Override
	public boolean rmDir(String path) throws Exception {

		// Returns true whether or not the path existed; failures reach the caller only as
		// exceptions. Descendants are removed by the escaped regexp first, then the directory
		// document by its id.
		Map<String, Object> doc = getByPath(path);
		if (doc != null) {
			// 1、删除path下文件，使用正则
			QueryBuilder qb = QueryBuilders.regexpQuery("path", escapeRegexp(path) + "/.*");
			client.deleteDocByQuery(index, docType, qb);

			// 2、删除(path自己)目录
			client.deleteDoc(index, docType, doc.get("id").toString());
		}
		return true;
	}

	@Override
	public ICloudIndexClient getCloudIndexClient() {
		return client;
	}

	@Override
	public String getIndex() {
		return index;
	}
	
	@Override
	public String getDocType(){
		return docType;
	}

	@Override
	public List<Map<String, Object>> listAllFiles() throws Exception {
		BoolQueryBuilder qb = QueryBuilders.boolQuery();
		qb.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
		List<Map<String, Object>> list = client.searchByQuery(index, docType,
				qb);
		return reMap(list);
	}

	/**
	 * hosts is a comma-separated list such as "hostA:9300,hostB:9301"; sn and rn are passed
	 * unchanged to createIndex. If index creation fails, the manager is closed and the error is
	 * wrapped in InitException.
	 */
	public IndexClientImpl(String hosts, String clusterName, String index,
			String docType, int sn, int rn) throws Exception {
		config = buildConfig(hosts, clusterName);
		this.index = index;
		this.docType = docType;
		client = new CloudIndexClient(config);
		if (!client.getManager().existIndex(index)) {
			try {
				client.getManager().createIndex(index, sn, rn);
			} catch (Exception e) {
				client.getManager().close();
				throw new InitException("create index error.", e);
			}
		}
		// The outer catch also wraps the inner InitException and any existMapping error in
		// RuntimeException, after closing the manager.
		try {
			if (!client.getManager().existMapping(index, docType)) {
				String json = getMapping(docType);
				try {
					client.getManager().createMapping(index, docType, json);
				} catch (Exception e) {
					throw new InitException("create mapping error.", e);
				}
			}
		} catch (Exception e) {
			client.getManager().close();
			throw new RuntimeException(e);
		}

	}

	/**
	 * Each comma-separated entry must split on ":" into exactly two parts, or InitException is
	 * thrown. A port that is not a number makes parseInt throw, and an unresolvable host makes
	 * getByName throw. Transport sniffing is turned on for the client.
	 */
	private CloudIndexClientConfig buildConfig(String ips, String clusterName)
			throws Exception {
		CloudIndexClientConfig config = new CloudIndexClientConfig();
		config.setClusterName(clusterName);
		String[] hosts = ips.split(",");
		List<InetSocketTransportAddress> addressList = new ArrayList<InetSocketTransportAddress>();
		for (String host : hosts) {
			String[] ip = host.split(":");
			if (ip.length != 2)
				throw new InitException("address[" + host + "] is invalid ");
			addressList.add(new InetSocketTransportAddress(InetAddress
					.getByName(ip[0]), Integer.parseInt(ip[1])));
		}

		config.setHosts(addressList);
		config.setTransportSniff(true);
		return config;
	}

	/**
	 * Escapes Lucene regexp meta characters so the path is matched literally.
	 */
	public static String escapeRegexp(String s) {
		// A null input stays null. Example: "/a.b(1)" becomes "/a\.b\(1\)", and characters not in
		// the list are copied unchanged.
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (".?+*|{}[]()\"\\#@&<>~".indexOf(c) >= 0) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * A null list from the client becomes an empty list, so the callers that use this never return
	 * null for a search result.
	 */
	private List<Map<String, Object>> reMap(List<Map<String, Object>> list)
			throws ParseException {
		List<Map<String, Object>> resList = new ArrayList<Map<String,Object>>();
		if (list != null) {
			for (Map<String, Object> map : list) {
				resList.add(reMap(map));
			}
		}
		return resList;
	}
	
	/**
	 * _index_id and parent must hold numeric text, or parseLong throws NumberFormatException. The
	 * date must match "yyyy-MM-dd'T'HH:mm:ss", and file must already be a Boolean in the source
	 * map for the cast to succeed.
	 */
	private Map<String, Object> reMap(Map<String, Object> map) throws ParseException {
		Map<String, Object> res = new HashMap<String, Object>();
		res.put("id", Long.parseLong((String) map.get("_index_id")));
		res.put("tfsname", map.get("tfsname"));
		res.put("parent", Long.parseLong(map.get("parent").toString()));
		// A new formatter is made on each call, so no SimpleDateFormat instance is shared between
		// threads.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		res.put("date", df.parse((String)map.get("date")));
		res.put("file", (Boolean) map.get("file"));
		res.put("length", Long.parseLong(map.get("length").toString()));
		res.put("path", map.get("path"));
		res.put("name", map.get("name"));
		res.put("token", map.get("token"));
		return res;
	}

	/**
	 * Produces JSON of the form {docType:{properties:{field:{settings}}}}. Name, tfsname, path,
	 * parent and token are not_analyzed, so the term queries above match whole values. Length and
	 * file are declared as stored strings with no index setting.
	 */
	protected String getMapping(String docType) {
		Map<String, Map<String, String>> properties = new HashMap<String, Map<String, String>>();

		Map<String, String> nameMap = new HashMap<String, String>();
		nameMap.put("type", "string");
		nameMap.put("store", "yes");
		nameMap.put("index", "not_analyzed");
		properties.put("name", nameMap);

		Map<String, String> tfsnameMap = new HashMap<String, String>();
		tfsnameMap.put("type", "string");
		tfsnameMap.put("store", "yes");
		tfsnameMap.put("index", "not_analyzed");
		properties.put("tfsname", tfsnameMap);

		Map<String, String> pathMap = new HashMap<String, String>();
		pathMap.put("type", "string");
		pathMap.put("store", "yes");
		pathMap.put("index", "not_analyzed");
		properties.put("path", pathMap);

		Map<String, String> parentMap = new HashMap<String, String>();
		parentMap.put("type", "string");
		parentMap.put("store", "yes");
		parentMap.put("index", "not_analyzed");
		properties.put("parent", parentMap);

		Map<String, String> lengthMap = new HashMap<String, String>();
		lengthMap.put("type", "string");
		lengthMap.put("store", "yes");
		properties.put("length", lengthMap);
		
		Map<String, String> fileMap = new HashMap<String, String>();
		fileMap.put("type", "string");
		fileMap.put("store", "yes");
		properties.put("file", fileMap);
		
		Map<String, String> tokenMap = new HashMap<String, String>();
		tokenMap.put("type", "string");
		tokenMap.put("store", "yes");
		tokenMap.put("index", "not_analyzed");
		properties.put("token", tokenMap);

		Map<String, Object> docTypeMap = new HashMap<String, Object>();
		docTypeMap.put("properties", properties);

		Map<String, Object> retMap = new HashMap<String, Object>();
		retMap.put(docType, docTypeMap);
		return JSON.toJSONString(retMap);
	}

}
