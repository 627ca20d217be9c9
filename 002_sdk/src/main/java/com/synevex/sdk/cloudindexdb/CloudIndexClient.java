package com.synevex.sdk.cloudindexdb;

import com.alibaba.fastjson.JSON;
import com.synevex.sdk.cloudindexdb.exception.InitException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.count.CountRequestBuilder;
import org.elasticsearch.action.count.CountResponse;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.deletebyquery.DeleteByQueryResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.geo.GeoDistance;
import org.elasticsearch.common.geo.ShapeRelation;
import org.elasticsearch.common.geo.builders.ShapeBuilder;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.VersionType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.FuzzyLikeThisQueryBuilder;
import org.elasticsearch.index.query.GeoBoundingBoxFilterBuilder;
import org.elasticsearch.index.query.GeoDistanceFilterBuilder;
import org.elasticsearch.index.query.GeoDistanceRangeFilterBuilder;
import org.elasticsearch.index.query.GeoPolygonFilterBuilder;
import org.elasticsearch.index.query.GeoShapeFilterBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.sort.SortBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudIndexClient implements ICloudIndexClient {

	private static final Logger log = LoggerFactory.getLogger(CloudIndexClient.class);
	private CloudIndexClientConfig config;
	private Client elasticSearchClient;
	private ICloudIndexManager manager;
	public static final int MAX_QUERY_TERMS=20;//模糊查询的最大词项数

	public CloudIndexClient(CloudIndexClientConfig config) throws Exception {
		this.config = config;
		init();
	}

	public void init() throws Exception {
		try {

			ImmutableSettings.Builder settings = ImmutableSettings
					.settingsBuilder()
					.put("client.transport.sniff", config.isTransportSniff())
					.put("cluster.name", config.getClusterName());

			TransportClient transportClient = new TransportClient(
					settings.build());
			for (InetSocketTransportAddress host : config.getHosts()) {
				transportClient.addTransportAddress(host);
			}

			elasticSearchClient = transportClient;

			manager = new CloudIndexManager(transportClient);

		} catch (Exception e) {
			log.error("create elasticsearch's connection error.", e);
			throw new InitException("create elasticsearch's connection error.",
					e);
		}

	}

	@Override
	public void setConfig(CloudIndexClientConfig config) throws Exception {
		this.config = config;
		this.init();
	}

	/* 构建文档 */
	private XContentBuilder buildDoc(Map<String, Object> doc) throws Exception {
		XContentBuilder xContentBuilder = XContentFactory.jsonBuilder().startObject();
		Iterator iterator = doc.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> entry = (Map.Entry<String, Object>)iterator
					.next();
			String filedName = entry.getKey();
			Object value = entry.getValue();
			xContentBuilder.field(entry.getKey(), entry.getValue());
		}
		xContentBuilder.endObject();
		return xContentBuilder;
	}

	/* 新建文档 */
	@Override
	public String saveDoc(String indexName, String docType,
			XContentBuilder xContentBuilder, boolean refresh) throws Exception {

		IndexResponse response = elasticSearchClient
				.prepareIndex(indexName, docType).setRefresh(refresh)
				.setSource(xContentBuilder).execute().actionGet();
		return response.getId();
	}

	/* 新建文档 */
	@Override
	public String saveDoc(String indexName, String docType,
			Map<String, Object> doc, boolean refresh) throws Exception {
		IndexResponse response = elasticSearchClient
				.prepareIndex(indexName, docType).setRefresh(refresh)
				.setSource(buildDoc(doc)).execute().actionGet();
		return response.getId();
	}

	/* 新建文档 */
	@Override
	public String saveDoc(String indexName, String docType, String id,
			Map<String, Object> doc, boolean refresh) throws Exception {
		IndexResponse response = elasticSearchClient
				.prepareIndex(indexName, docType, id).setRefresh(refresh)
				.setSource(buildDoc(doc)).execute().actionGet();
		return response.getId();
	}

	/* 新建文档 */
	@Override
	public String saveDoc(String indexName, String docType, String id,
			Map<String, Object> doc, boolean refresh, VersionType vt,
			long version) throws Exception {
		IndexResponse response = elasticSearchClient
				.prepareIndex(indexName, docType, id).setRefresh(refresh)
				.setSource(buildDoc(doc)).setVersionType(vt)
				.setVersion(version).execute().actionGet();
		return response.getId();
	}

	/* 新建文档 */
	@Override
	public String saveDoc(String indexName, String docType, String docJson,
			boolean refresh) throws Exception {
		IndexResponse response = elasticSearchClient
				.prepareIndex(indexName, docType).setRefresh(refresh)
				.setSource(docJson).execute().actionGet();
		return response.getId();
	}

	/* 新建文档 */
	@Override
	public String saveDoc(String indexName, String docType, String id,
			String docJson, boolean refresh) throws Exception {
		IndexResponse response = elasticSearchClient
				.prepareIndex(indexName, docType, id).setRefresh(refresh)
				.setSource(docJson).execute().actionGet();
		return response.getId();
	}

	/* 新建文档 */
	@Override
	public String saveDoc(String indexName, String docType,
			XContentBuilder xContentBuilder) throws Exception {
		IndexResponse response = elasticSearchClient
				.prepareIndex(indexName, docType).setSource(xContentBuilder)
				.execute().actionGet();
		return response.getId();
	}

	/* 新建文档 */
	@Override
	public String saveDoc(String indexName, String docType,
			Map<String, Object> doc) throws Exception {
		IndexResponse response = elasticSearchClient
				.prepareIndex(indexName, docType).setSource(buildDoc(doc))
				.execute().actionGet();

		return response.getId();
	}

	/* 新建文档 */
	@Override
	public String saveDoc(String indexName, String docType, String id,
			Map<String, Object> doc) throws Exception {
		IndexResponse response = elasticSearchClient
				.prepareIndex(indexName, docType, id).setSource(buildDoc(doc))
				.execute().actionGet();
		return response.getId();
	}

	/* 新建文档 */
	@Override
	public String saveDoc(String indexName, String docType, String docJson)
			throws Exception {
		IndexResponse response = elasticSearchClient
				.prepareIndex(indexName, docType).setSource(docJson).execute()
				.actionGet();
		return response.getId();
	}

	/* 新建文档 */
	@Override
	public String saveDoc(String indexName, String docType, String id,
			String docJson) throws Exception {

		IndexResponse response = elasticSearchClient
				.prepareIndex(indexName, docType, id).setSource(docJson)
				.execute().actionGet();
		return response.getId();
	}

	/* 更新文档 */
	/* version, version_type不能传 */
	@Override
	public boolean updateDoc(String indexName, String docType, String id,
			Map<String, Object> map, boolean refresh) throws Exception {

		UpdateRequest updateRequest = new UpdateRequest().refresh(refresh);
		updateRequest.index(indexName);
		updateRequest.type(docType);
		updateRequest.id(id);
		updateRequest.doc(buildDoc(map));
		UpdateResponse response = elasticSearchClient.update(updateRequest)
				.get();

		return true;
	}

	/* 更新文档 */
	/* version, version_type不能传 */
	@Override
	public boolean updateDoc(String indexName, String docType, String id,
			Map<String, Object> map) throws Exception {
		UpdateRequest updateRequest = new UpdateRequest();
		updateRequest.index(indexName);
		updateRequest.type(docType);
		updateRequest.id(id);
		updateRequest.doc(buildDoc(map));
		UpdateResponse response = elasticSearchClient.update(updateRequest)
				.get();
		return true;
	}

	/* 更新文档 */
	/* version, version_type不能传 */
	@Override
	public boolean updateDoc(String indexName, String docType, String id,
			String script, boolean refresh) throws Exception {

		UpdateResponse response = elasticSearchClient
				.prepareUpdate(indexName, docType, id).setRefresh(refresh)
				.setScript(script, ScriptService.ScriptType.INLINE).get();
		return true;
	}

	/* 更新文档 */
	/* version, version_type不能传 */
	@Override
	public boolean updateDoc(String indexName, String docType, String id,
			String script) throws Exception {
		UpdateResponse response = elasticSearchClient
				.prepareUpdate(indexName, docType, id)
				.setScript(script, ScriptService.ScriptType.INLINE).get();
		return true;
	}

	/* 更新文档 */
	/* 当id不存在对象时，将insert的新对象插入 */
	/* version, version_type不能传 */
	/* 更新文档的生效时机是实时，而search的生效是近实时 */
	@Override
	public boolean upsertDoc(String indexName, String docType, String id,
			Map<String, Object> updateMap, Map<String, Object> insertMap,
			boolean refresh) throws Exception {
		IndexRequest pIndexRequest = new IndexRequest(indexName, docType,
				id).source(buildDoc(insertMap));
		UpdateRequest updateRequest = new UpdateRequest(indexName, docType, id)
				.source(buildDoc(updateMap)).refresh(refresh)
				.upsert(pIndexRequest);

		UpdateResponse response = elasticSearchClient.update(updateRequest)
				.get();
		return true;
	}

	/* 更新文档 */
	/* 当id不存在对象时，将insert的新对象插入 */
	/* version, version_type不能传 */
	/* 更新文档的生效时机是实时，而search的生效是近实时 */
	@Override
	public boolean upsertDoc(String indexName, String docType, String id,
			Map<String, Object> updateMap, Map<String, Object> insertMap)
			throws Exception {
		IndexRequest pIndexRequest = new IndexRequest(indexName, docType,
				id).source(buildDoc(insertMap));
		UpdateRequest updateRequest = new UpdateRequest(indexName, docType, id)
				.source(buildDoc(updateMap)).upsert(pIndexRequest);
		UpdateResponse response = elasticSearchClient.update(updateRequest)
				.get();
		return true;
	}

	/* 删除文档 */
	@Override
	public boolean deleteDoc(String indexName, String docType, String id)
			throws Exception {

		DeleteResponse response = elasticSearchClient
				.prepareDelete(indexName, docType, id).execute().actionGet();
		return response.isFound();
	}

	/* 删除文档 */
	@Override
	public boolean deleteDoc(String indexName, String docType, String id,
			boolean refresh) throws Exception {
		DeleteResponse response = elasticSearchClient
				.prepareDelete(indexName, docType, id).setRefresh(refresh)
				.execute().actionGet();
		return response.isFound();
	}

	/* 按查询条件删除文档 */
	@Override
	public boolean deleteDocByQuery(String indexName, String docType,
			QueryBuilder queryBuilder) throws Exception {
		DeleteByQueryResponse response = elasticSearchClient
				.prepareDeleteByQuery(indexName).setTypes(docType)
				.setQuery(queryBuilder).execute().actionGet();
		return true;
	}

	/* 获取文档 */
	@Override
	public Map<String, Object> getDocByID(String indexName, String docType,
			String id) throws Exception {
		Map<String, Object> resMap = null;
		GetResponse response = elasticSearchClient
				.prepareGet(indexName, docType, id).execute().actionGet();

		if (response != null && response.isExists()) {
			resMap = response.getSource();
			resMap.put("_index_id", response.getId());
		}

		return resMap;
	}

	@Override
	public long getDocCount(String indexName, String docType, QueryBuilder qb)
			throws Exception {
		CountRequestBuilder builder = elasticSearchClient
				.prepareCount(indexName).setTypes(docType);
		if (qb != null)
			builder.setQuery(qb);
		CountResponse cr = builder.execute().actionGet();
		return cr.getCount();
	}

	@Override
	public long getDocCount(String indexName, String docType) throws Exception {

		return getDocCount(indexName, docType, null);
	}

	/**
	 * 通过过滤条件获取文档列表
	 * 
	 * @param indexName
	 * @param docType
	 * @param filterBuilder
	 * @return
	 * @throws Exception
	 */
	@Override
	public List<Map<String, Object>> searchByFilter(String indexName,
			String docType, FilterBuilder filterBuilder, SortBuilder... sort)
			throws Exception {

		List<Map<String, Object>> list = new ArrayList();

		long size = this.countByFilter(indexName, docType, filterBuilder);

		SearchRequestBuilder request = elasticSearchClient
				.prepareSearch(indexName).setTypes(docType)
				.setPostFilter(filterBuilder).setSize(((int) size));

		if (sort != null) {
			for (SortBuilder s : sort) {
				if (s != null)
					request.addSort(s);
			}
		}

		SearchResponse sr = request.setExplain(true).execute().actionGet();

		SearchHit[] shs = sr.getHits().hits();

		for (SearchHit sh : shs) {

			Map<String, Object> map = sh.getSource();
			map.put("_index_id", sh.getId());
			list.add(map);
		}

		return list;
	}

	/**
	 * 通过过滤条件获取文档列表
	 * 
	 * @param indexName
	 * @param docType
	 * @param filterBuilder
	 * @param size
	 * @return
	 * @throws Exception
	 */
	@Override
	public List<Map<String, Object>> searchByFilter(String indexName,
			String docType, FilterBuilder filterBuilder, Integer size,
			SortBuilder... sort) throws Exception {

		if (size == null)
			size = (int) this.countByFilter(indexName, docType, filterBuilder);

		List<Map<String, Object>> list = new ArrayList();

		SearchRequestBuilder request = elasticSearchClient
				.prepareSearch(indexName).setTypes(docType)
				.setPostFilter(filterBuilder).setSize(size);
		if (sort != null) {
			for (SortBuilder s : sort) {
				if (s != null)
					request.addSort(s);
			}
		}
		SearchResponse sr = request.setExplain(true).execute().actionGet();

		SearchHit[] shs = sr.getHits().hits();

		for (SearchHit sh : shs) {

			Map<String, Object> map = sh.getSource();
			map.put("_index_id", sh.getId());
			list.add(map);
		}
		return list;
	}

	/**
	 * 检索文档列表
	 * 
	 * @param indexName
	 *            索引名称
	 * @param docType
	 *            文档类型
	 * @param queryBuilder
	 *            Query查询条件
	 * @return
	 * @throws Exception
	 */
	@Override
	public List<Map<String, Object>> searchByQuery(String indexName,
			String docType, QueryBuilder queryBuilder, SortBuilder... sort)
			throws Exception {
		List<Map<String, Object>> list = new ArrayList();

		long size = this.countByQuery(indexName, docType, queryBuilder);

		SearchRequestBuilder request = elasticSearchClient
				.prepareSearch(indexName).setTypes(docType)
				.setQuery(queryBuilder).setSize(((int) size));

		if (sort != null) {
			for (SortBuilder s : sort) {
				if (s != null)
					request.addSort(s);
			}
		}

		SearchResponse sr = request.execute().actionGet();
		SearchHit[] shs = sr.getHits().hits();

		for (SearchHit sh : shs) {
			Map<String, Object> map = sh.getSource();
			map.put("_index_id", sh.getId());
			list.add(map);
		}

		return list;
	}

	/**
	 * 检索文档列表
	 * 
	 * @param indexName
	 *            索引名称
	 * @param docType
	 *            文档类型
	 * @param queryBuilder
	 *            Query查询条件
	 * @param size
	 *            行数
	 * @return
	 * @throws Exception
	 */
	@Override
	public List<Map<String, Object>> searchByQuery(String indexName,
			String docType, QueryBuilder queryBuilder, Integer size,
			SortBuilder... sort) throws Exception {

		if (size == null)
			size = (int) this.countByQuery(indexName, docType, queryBuilder);

		List<Map<String, Object>> list = new ArrayList();
		SearchRequestBuilder request = elasticSearchClient
				.prepareSearch(indexName).setTypes(docType)
				.setQuery(queryBuilder).setSize(size);

		if (sort != null) {
			for (SortBuilder s : sort) {
				if (s != null)
					request.addSort(s);
			}
		}

		SearchResponse sr = request.execute().actionGet();
		SearchHit[] shs = sr.getHits().hits();

		for (SearchHit sh : shs) {
			Map<String, Object> map = sh.getSource();
			map.put("_index_id", sh.getId());
			list.add(map);
		}

		return list;
	}

	/**
	 * 检索文档个数
	 * 
	 * @param indexName
	 *            索引名称
	 * @param docType
	 *            文档类型
	 * @param query
	 *            Query查询条件
	 * @return
	 * @throws Exception
	 */
	@Override
	public long countByQuery(String indexName, String docType,
			QueryBuilder query) throws Exception {

		CountResponse response = elasticSearchClient
				.prepareCount(indexName).setTypes(docType).setQuery(query)
				.execute().actionGet();
		return response.getCount();
	}

	/**
	 * 检索符合条件得文档个数
	 * 
	 * @param indexName
	 *            索引名称
	 * @param docType
	 *            索引类型
	 * @param query
	 *            条件
	 * @param filter
	 * @return
	 * @throws Exception
	 */
	@Override
	public long countByQueryAndFilter(String indexName, String docType,
			QueryBuilder query, FilterBuilder filter) throws Exception {

		SearchRequestBuilder request = elasticSearchClient
				.prepareSearch(indexName).setTypes(docType).setQuery(query)
				.setPostFilter(filter).setSize(1);

		SearchResponse response = request.execute().actionGet();

		return response.getHits().getTotalHits();
	}

	/**
	 * 检索文档列表
	 * 
	 * @param indexName
	 *            索引名称
	 * @param docType
	 *            文档类型
	 * @param queryBuilder
	 *            Query查询条件
	 * @param filterBuilder
	 *            Filter过滤条件
	 * @return
	 * @throws Exception
	 */
	@Override
	public List<Map<String, Object>> searchByQuery(String indexName,
			String docType, QueryBuilder queryBuilder,
			FilterBuilder filterBuilder, SortBuilder... sort) throws Exception {
		List<Map<String, Object>> list = new ArrayList();

		int size = (int) this.countByQuery(indexName, docType, queryBuilder);

		SearchRequestBuilder request = elasticSearchClient
				.prepareSearch(indexName).setTypes(docType)
				.setQuery(queryBuilder).setSize(size);

		if (sort != null) {

			for (SortBuilder s : sort) {
				if (s != null)
					request.addSort(s);
			}
		}
		SearchResponse sr = request.setPostFilter(filterBuilder).execute()
				.actionGet();

		SearchHit[] shs = sr.getHits().hits();

		for (SearchHit sh : shs) {
			Map<String, Object> map = sh.getSource();
			map.put("_index_id", sh.getId());
			list.add(map);
		}
		return list;
	}

	/**
	 * 检索文档列表
	 * 
	 * @param indexName
	 *            索引名称
	 * @param docType
	 *            文档类型
	 * @param queryBuilder
	 *            Query查询条件
	 * @param filterBuilder
	 *            Filter过滤条件
	 * @return
	 * @throws Exception
	 */
	@Override
	public List<Map<String, Object>> searchByQuery(String indexName,
			String docType, QueryBuilder queryBuilder,
			FilterBuilder filterBuilder, Integer size, SortBuilder... sort)
			throws Exception {
		if (size == null)
			size = (int) this.countByQuery(indexName, docType, queryBuilder);

		List<Map<String, Object>> list = new ArrayList();
		SearchRequestBuilder request = elasticSearchClient
				.prepareSearch(indexName).setTypes(docType)
				.setQuery(queryBuilder).setSize(size);

		if (sort != null) {

			for (SortBuilder s : sort) {
				if (s != null)
					request.addSort(s);
			}
		}

		SearchResponse sr = request.setPostFilter(filterBuilder).execute()
				.actionGet();
		SearchHit[] shs = sr.getHits().hits();

		for (SearchHit sh : shs) {
			Map<String, Object> map = sh.getSource();
			map.put("_index_id", sh.getId());
			list.add(map);
		}
		return list;
	}

	/**
	 * 分页检索文档列表
	 * 
	 * @param indexName
	 *            索引名称
	 * @param docType
	 *            文档类型
	 * @param queryBuilder
	 *            Query条件
	 * @param filterBuilder
	 *            Filter过滤条件
	 * @param from
	 *            开始行
	 * @param size
	 *            行数
	 * @return
	 * @throws Exception
	 */
	@Override
	public List<Map<String, Object>> searchByQuery(String indexName,
			String docType, QueryBuilder queryBuilder,
			FilterBuilder filterBuilder, int from, int size,
			SortBuilder... sort) throws Exception {
		List<Map<String, Object>> list = new ArrayList();

		SearchRequestBuilder request = elasticSearchClient
				.prepareSearch(indexName).setTypes(docType)
				.setQuery(queryBuilder);
		if (sort != null) {
			for (SortBuilder sb : sort) {
				if (sb != null)
					request.addSort(sb);
			}
		}
		SearchResponse sr = request.setPostFilter(filterBuilder).setFrom(from)
				.setSize(size).execute().actionGet();
		SearchHit[] shs = sr.getHits().hits();

		for (SearchHit sh : shs) {
			Map<String, Object> map = sh.getSource();
			map.put("_index_id", sh.getId());
			list.add(map);
		}
		return list;
	}

	/**
	 * 分页检索文档列表
	 * 
	 * @param indexName
	 *            索引名称
	 * @param docType
	 *            文档类型
	 * @param filterBuilder
	 *            Filter条件
	 * @param from
	 *            从哪开始
	 * @param size
	 *            多少行
	 * @return
	 * @throws Exception
	 */
	@Override
	public List<Map<String, Object>> searchByFilter(String indexName,
			String docType, FilterBuilder filterBuilder, int from, int size,
			SortBuilder... sort) throws Exception {
		List<Map<String, Object>> list = new ArrayList();
		SearchRequestBuilder request = elasticSearchClient
				.prepareSearch(indexName).setTypes(docType)
				.setPostFilter(filterBuilder);
		if (sort != null) {
			for (SortBuilder sb : sort) {
				if (sb != null)
					request.addSort(sb);
			}
		}
		SearchResponse sr = request.setFrom(from).setSize(size).execute()
				.actionGet();
		SearchHit[] shs = sr.getHits().hits();

		for (SearchHit sh : shs) {
			Map<String, Object> map = sh.getSource();
			map.put("_index_id", sh.getId());
			list.add(map);
		}
		return list;
	}

	/**
	 * 获取根据filterBuilder获取 hits总数
	 * 
	 * @param indexName
	 *            索引名称
	 * @param docType
	 *            文档类型
	 * @param filterBuilder
	 *            Filter过滤条件
	 * @return
	 * @throws Exception
	 */
	@Override
	public long countByFilter(String indexName, String docType,
			FilterBuilder filterBuilder) throws Exception {
		SearchResponse response = elasticSearchClient
				.prepareSearch(indexName).setTypes(docType)
				.setPostFilter(filterBuilder).execute().actionGet();
		return response.getHits().getTotalHits();
	}

	/**
	 * 分页检索文档列表
	 * 
	 * @param indexName
	 *            索引名称
	 * @param docType
	 *            文档类型
	 * @param queryBuilder
	 *            Query条件
	 * @param from
	 *            开始行
	 * @param size
	 *            行数
	 * @return
	 * @throws Exception
	 */
	@Override
	public List<Map<String, Object>> searchByQuery(String indexName,
			String docType, QueryBuilder queryBuilder, int from, int size,
			SortBuilder... sort) throws Exception {
		List<Map<String, Object>> list = new ArrayList();
		SearchRequestBuilder request = elasticSearchClient
				.prepareSearch(indexName).setTypes(docType)
				.setQuery(queryBuilder);

		if (sort != null) {

			for (SortBuilder sb : sort) {
				if (sb != null)
					request.addSort(sb);
			}
		}

		SearchResponse sr = request.setFrom(from).setSize(size).execute()
				.actionGet();
		SearchHit[] shs = sr.getHits().hits();

		for (SearchHit sh : shs) {
			Map<String, Object> map = sh.getSource();
			map.put("_index_id", sh.getId());
			list.add(map);
		}
		return list;
	}

	/**
	 * 获取CloudIndexManager
	 * 
	 * @return
	 */
	@Override
	public ICloudIndexManager getManager() {
		return manager;
	}

	private Map<Integer, Boolean> getBulkMap(BulkResponse bulkResponse) {
		BulkItemResponse[] birs = bulkResponse.getItems();
		Map<Integer, Boolean> resMap = new HashMap();
		if (birs != null) {

			for (BulkItemResponse bir : birs) {
				resMap.put(bir.getItemId(), !bir.isFailed());
			}
		}
		return resMap;
	}

	/**
	 * 批量提交索引请求
	 * 
	 * @param index
	 * @param docType
	 * @param requests
	 * @return
	 */
	@Override
	public Map<Integer, Boolean> bulkRequest(String index, String docType,
			IndexRequest[] requests) {
		if (requests != null) {
			BulkRequestBuilder bulkRequest = elasticSearchClient.prepareBulk();
			for (IndexRequest ir : requests) {
				bulkRequest.add(ir);
			}
			BulkResponse bulkResponse = bulkRequest.execute().actionGet();
			return getBulkMap(bulkResponse);
		}
		return null;
	}

	/**
	 * 批量修改
	 * 
	 * @param index
	 *            索引名称
	 * @param docType
	 *            索引类型
	 * @param list
	 * @param refresh
	 * @return Map<Integer, Boolean>
	 */
	@Override
	public Map<Integer, Boolean> bulkUpdate(String index, String docType,
			List<Map<String, Object>> list, boolean refresh) {
		if (list != null && list.size() > 0) {
			BulkRequestBuilder bulkRequest = elasticSearchClient.prepareBulk()
					.setRefresh(refresh);
			for (Map<String, Object> map : list) {
				String id = (String)map.remove("_index_id");
				bulkRequest.add(elasticSearchClient
						.prepareUpdate(index, docType, id).setDoc(map));
			}

			BulkResponse bulkResponse = bulkRequest.execute().actionGet();
			return getBulkMap(bulkResponse);
		}
		return null;
	}

	/**
	 * 批量更新
	 * 
	 * @param index
	 *            索引名称
	 * @param docType
	 *            索引类型
	 * @param list
	 * @return Map<Integer, Boolean>
	 */
	@Override
	public Map<Integer, Boolean> bulkUpdate(String index, String docType,
			List<Map<String, Object>> list) {
		return bulkUpdate(index, docType, list, false);
	}

	/**
	 * 批量插入、修改
	 * 
	 * @param index
	 *            索引名称
	 * @param docType
	 *            索引类型
	 * @param list
	 * @param refresh
	 * @return Map<Integer, Boolean>
	 * @throws Exception
	 */
	@Override
	public Map<Integer, Boolean> bulkIndex(String index, String docType,
			List<Map<String, Object>> list, boolean refresh) throws Exception {
		if (list != null && list.size() > 0) {
			BulkRequestBuilder bulkRequest = elasticSearchClient.prepareBulk()
					.setRefresh(refresh);
			for (Map<String, Object> map : list) {
				String id = (String)map.remove("_index_id");
				if (id == null)
					bulkRequest.add(elasticSearchClient
							.prepareIndex(index, docType)
							.setSource(buildDoc(map)));
				else
					bulkRequest.add(elasticSearchClient
							.prepareIndex(index, docType, id).setSource(
									buildDoc(map)));

			}

			BulkResponse bulkResponse = bulkRequest.execute().actionGet();
			return getBulkMap(bulkResponse);
		}
		return null;
	}

	/**
	 * 批量插入、修改
	 * 
	 * @param index
	 *            索引名称
	 * @param docType
	 *            索引类型
	 * @param list
	 * @param refresh
	 * @param vt
	 * @param version
	 * @return Map<Integer, Boolean>
	 * @throws Exception
	 */
	@Override
	public Map<Integer, Boolean> bulkIndex(String index, String docType,
			List<Map<String, Object>> list, boolean refresh, VersionType vt,
			long version) throws Exception {
		if (list != null && list.size() > 0) {
			BulkRequestBuilder bulkRequest = elasticSearchClient.prepareBulk()
					.setRefresh(refresh);
			for (Map<String, Object> map : list) {
				String id = (String)map.remove("_index_id");
				if (id == null)
					bulkRequest.add(elasticSearchClient
							.prepareIndex(index, docType)
							.setSource(buildDoc(map)).setVersionType(vt)
							.setVersion(version));
				else
					bulkRequest.add(elasticSearchClient
							.prepareIndex(index, docType, id)
							.setSource(buildDoc(map)).setVersion(version)
							.setVersionType(vt));

			}

			BulkResponse bulkResponse = bulkRequest.execute().actionGet();
			return getBulkMap(bulkResponse);
		}
		return null;
	}

	/**
	 * 批量插入、修改
	 * 
	 * @param index
	 *            索引名称
	 * @param docType
	 *            索引类型
	 * @param list
	 * @return Map<Integer, Boolean>
	 * @throws Exception
	 */
	@Override
	public Map<Integer, Boolean> bulkIndex(String index, String docType,
			List<Map<String, Object>> list) throws Exception {

		return bulkIndex(index, docType, list, false);
	}

	@Override
	public SearchResponse searchByFieldFuzzyLikeFilter(String index,
			String docType, HashMap fields, int from, int size) throws Exception {
		try {

			FuzzyLikeThisQueryBuilder builder = null;

			String[] fuzzyFields = new String[MAX_QUERY_TERMS];
			String fuzzyValue = null;
			int n = 0;
			Iterator iterator = null;

			if (fields != null && !fields.isEmpty()) {

				iterator = fields.entrySet().iterator();

				while (iterator.hasNext()) {

					Map.Entry entry = (Map.Entry) iterator.next();

					fuzzyFields[n++] = (String) entry.getKey();
					fuzzyValue = (String) entry.getValue();
				}

				builder = QueryBuilders.fuzzyLikeThisQuery(fuzzyFields)
						.likeText(fuzzyValue).maxQueryTerms(MAX_QUERY_TERMS);
			}

			SearchRequestBuilder requestBuilder = getClient()
					.prepareSearch(index).setTypes(docType).setFrom(from)
					.setSize(size);

			if (builder != null)
				requestBuilder.setQuery(builder);

			SearchResponse response = requestBuilder.execute().actionGet();

			return response;
		} catch (Exception e) {

			throw new Exception(e.getMessage());
		}
	}

	@Override
	public SearchResponse searchByFieldsFilter(String index, String docType,
			HashMap fields, int from, int size) throws Exception {
		try {
			BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();

			Iterator iterator = null;

			if (fields != null && !fields.isEmpty()) {

				iterator = fields.entrySet().iterator();

				while (iterator.hasNext()) {

					Map.Entry entry = (Map.Entry) iterator.next();

					queryBuilder.must(QueryBuilders.termQuery(
							(String) entry.getKey(), entry.getValue()));
				}

			}

			SearchRequestBuilder requestBuilder = getClient()
					.prepareSearch(index).setTypes(docType).setFrom(from)
					.setSize(size);

			if (queryBuilder != null)
				requestBuilder.setQuery(queryBuilder);

			SearchResponse response = requestBuilder.execute().actionGet();

			return response;
		} catch (Exception e) {

			throw new Exception(e.getMessage());
		}
	}

	@Override
	public SearchResponse searchByGeoDistanceFilter(String index,
			String docType, String geoFieldName, HashMap fields, Point point,
			String distance) throws Exception {
		try {

			FuzzyLikeThisQueryBuilder builder = null;

			String[] fuzzyFields = new String[10];
			String fuzzyValue = null;
			int n = 0;
			Iterator iterator = null;

			if (distance.isEmpty())
				throw new Exception("distance must not be empty");

			if (fields != null && !fields.isEmpty()) {

				iterator = fields.entrySet().iterator();

				while (iterator.hasNext()) {

					Map.Entry entry = (Map.Entry) iterator.next();

					fuzzyFields[n++] = (String) entry.getKey();
					fuzzyValue = (String) entry.getValue();
				}

				builder = QueryBuilders.fuzzyLikeThisQuery(fuzzyFields)
						.likeText(fuzzyValue).maxQueryTerms(MAX_QUERY_TERMS);
			}

			GeoDistanceFilterBuilder builder1 = FilterBuilders
					.geoDistanceFilter(geoFieldName)
					.point(point.getX(), point.getY()).distance(distance)
					.optimizeBbox("memory").geoDistance(GeoDistance.ARC);

			SearchRequestBuilder requestBuilder = getClient()
					.prepareSearch(index).setTypes(docType);

			if (builder != null)
				requestBuilder.setQuery(builder);

			int size = (int) this.countByQuery(index, docType, builder);
			SearchResponse response = requestBuilder.setPostFilter(builder1)
					.setSize(size).execute().actionGet();

			return response;

		} catch (Exception e) {

			throw new Exception(e.getMessage());
		}

	}

	@Override
	public SearchResponse searchByGeoDistanceRangeFilter(String index,
			String docType, String geoFieldName, HashMap fields, Point point,
			String from, String to) throws Exception {
		try {

			FuzzyLikeThisQueryBuilder builder = null;

			String[] fuzzyFields = new String[MAX_QUERY_TERMS];
			String fuzzyValue = null;
			int n = 0;
			Iterator iterator = null;

			if (from == null || from.isEmpty() || to == null || to.isEmpty())

				throw new Exception("params from and to are invalid");

			if (fields != null && !fields.isEmpty()) {

				iterator = fields.entrySet().iterator();

				while (iterator.hasNext()) {

					Map.Entry entry = (Map.Entry) iterator.next();

					fuzzyFields[n++] = (String) entry.getKey();
					fuzzyValue = (String) entry.getValue();
				}

				builder = QueryBuilders.fuzzyLikeThisQuery(fuzzyFields)
						.likeText(fuzzyValue).maxQueryTerms(MAX_QUERY_TERMS);
			}

			GeoDistanceRangeFilterBuilder builder1 = FilterBuilders
					.geoDistanceRangeFilter(geoFieldName)
					.point(point.getX(), point.getY()).from(from).to(to)
					.includeLower(true).includeUpper(true)
					.optimizeBbox("memory").geoDistance(GeoDistance.ARC);

			SearchRequestBuilder requestBuilder = getClient()
					.prepareSearch(index).setTypes(docType);

			if (builder != null)
				requestBuilder.setQuery(builder);

			int size = (int) this.countByQuery(index, docType, builder);

			SearchResponse response = requestBuilder.setPostFilter(builder1)
					.setSize(size).execute().actionGet();

			return response;

		} catch (Exception e) {

			throw new Exception(e.getMessage());
		}
	}

	@Override
	public SearchResponse searchByGeoBoundingBoxFilter(String index,
			String docType, String geoFieldName, HashMap fields,
			Point topLeft, Point bottomRight) throws Exception {
		try {

			FuzzyLikeThisQueryBuilder builder = null;

			String[] fuzzyFields = new String[MAX_QUERY_TERMS];
			String fuzzyValue = null;
			int n = 0;
			Iterator iterator = null;

			if (fields != null && !fields.isEmpty()) {

				iterator = fields.entrySet().iterator();

				while (iterator.hasNext()) {

					Map.Entry entry = (Map.Entry) iterator.next();

					fuzzyFields[n++] = (String) entry.getKey();
					fuzzyValue = (String) entry.getValue();
				}

				builder = QueryBuilders.fuzzyLikeThisQuery(fuzzyFields)
						.likeText(fuzzyValue).maxQueryTerms(MAX_QUERY_TERMS);
			}
			GeoBoundingBoxFilterBuilder builder1 = FilterBuilders
					.geoBoundingBoxFilter(geoFieldName)
					.topLeft(topLeft.getX(), topLeft.getY())
					.bottomRight(bottomRight.getX(), bottomRight.getY());

			SearchRequestBuilder requestBuilder = getClient()
					.prepareSearch(index).setTypes(docType);

			if (builder != null)
				requestBuilder.setQuery(builder);

			int size = (int) this.countByQuery(index, docType, builder);

			SearchResponse response = requestBuilder.setPostFilter(builder1)
					.setSize(size).execute().actionGet();

			return response;

		} catch (Exception e) {

			throw new Exception(e.getMessage());
		}

	}

	@Override
	public SearchResponse searchByGeoPolygonFilter(String index,
			String docType, String geoFieldName, HashMap fields,
			ArrayList<Point> points) throws Exception {
		try {

			FuzzyLikeThisQueryBuilder builder = null;

			String[] fuzzyFields = new String[MAX_QUERY_TERMS];
			String fuzzyValue = null;
			int n = 0;
			Iterator iterator = null;

			if (fields != null && !fields.isEmpty()) {

				iterator = fields.entrySet().iterator();

				while (iterator.hasNext()) {

					Map.Entry entry = (Map.Entry) iterator.next();

					fuzzyFields[n++] = (String) entry.getKey();
					fuzzyValue = (String) entry.getValue();
				}

				builder = QueryBuilders.fuzzyLikeThisQuery(fuzzyFields)
						.likeText(fuzzyValue).maxQueryTerms(MAX_QUERY_TERMS);
			}

			GeoPolygonFilterBuilder filter = FilterBuilders
					.geoPolygonFilter(geoFieldName);

			for (int i = 0; i < points.size(); i++) {

				filter.addPoint(points.get(i).getX(), points.get(i).getY());
			}

			SearchRequestBuilder requestBuilder = getClient()
					.prepareSearch(index).setTypes(docType);

			if (builder != null)
				requestBuilder.setQuery(builder);

			int size = (int) this.countByQuery(index, docType, builder);

			SearchResponse response = requestBuilder.setPostFilter(filter)
					.setSize(size).execute().actionGet();

			return response;

		} catch (Exception e) {

			throw new Exception(e.getMessage());

		}
	}

	@Override
	public SearchResponse searchByGeoShapeFilter(String index, String docType,
			String geoFieldName, HashMap fields, String type,
			ArrayList<Point> points) throws Exception {
		try {

			GeoShapeFilterBuilder builder = null;
			FuzzyLikeThisQueryBuilder builder1 = null;

			String[] fuzzyFields = new String[MAX_QUERY_TERMS];
			String fuzzyValue = null;
			int n = 0;
			Iterator iterator = null;

			if (fields != null && !fields.isEmpty()) {

				iterator = fields.entrySet().iterator();

				while (iterator.hasNext()) {

					Map.Entry entry = (Map.Entry) iterator.next();

					fuzzyFields[n++] = (String) entry.getKey();
					fuzzyValue = (String) entry.getValue();
				}

				builder1 = QueryBuilders.fuzzyLikeThisQuery(fuzzyFields)
						.likeText(fuzzyValue).maxQueryTerms(MAX_QUERY_TERMS);
			}
			if ("point".equals(type.toLowerCase())) {

				if (points.size() != 1)

					throw new Exception("points size must be 1");

				builder = FilterBuilders.geoShapeFilter("the_geom",
						ShapeBuilder.newPoint(points.get(0).getX(), points
								.get(0).getY()), ShapeRelation.INTERSECTS);

			} else if ("envelope".equals(type.toLowerCase())) {

				if (points.size() != 2)

					throw new Exception("points size must be 2");

				builder = FilterBuilders.geoShapeFilter(
						geoFieldName,
						ShapeBuilder
								.newEnvelope()
								.bottomRight(points.get(0).getX(),
										points.get(0).getY())
								.topLeft(points.get(1).getX(),
										points.get(1).getY()),
						ShapeRelation.WITHIN);
			}

			if (builder == null)
				throw new Exception("filter is invalid");

			SearchRequestBuilder requestBuilder = getClient()
					.prepareSearch(index).setTypes(docType);

			if (builder1 != null)
				requestBuilder.setQuery(builder1);

			int size = (int) this.countByQuery(index, docType, builder1);

			SearchResponse response = requestBuilder.setPostFilter(builder)
					.setSize(size).execute().actionGet();

			return response;

		} catch (Exception e) {

			throw new Exception(e.getMessage());

		}
	}

	/**
	 * 按图层和行列号查询热点数据
	 * 
	 */
	@Override
	public SearchResponse searchHotPoint(String indexName, String indexType,
										 String layer, String layerValue,
										 String columnRow, String columnRowValue) throws Exception {

		try {

			QueryBuilder queryBuilder = null;

			String[] fuzzyFields = new String[MAX_QUERY_TERMS];
			String fuzzyValue = null;
			int n = 0;

			queryBuilder = QueryBuilders.boolQuery()
					.must(QueryBuilders.matchQuery(layer, layerValue))
					.must(QueryBuilders.matchQuery(columnRow, columnRowValue));

			SearchRequestBuilder requestBuilder = getClient()
					.prepareSearch(indexName).setTypes(indexType);

			if (queryBuilder != null)
				requestBuilder.setQuery(queryBuilder);

			SearchResponse response = requestBuilder.execute().actionGet();

			return response;

		} catch (Exception e) {

			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 数据导出
	 * 
	 * @param indexName
	 * @param docType
	 * @param path
	 * @throws IOException
	 */
	@Override
	public void exportData(String indexName, String docType, String path)
			throws IOException {

		File outFile = new File(path);
		FileOutputStream out = new FileOutputStream(outFile);

		try {
			SearchResponse scrollResp = getClient()
					.prepareSearch(indexName)
					.setTypes(docType)
					.setSearchType(SearchType.SCAN)
					.setScroll(new TimeValue(600000))
					.setQuery(QueryBuilders.matchAllQuery())
					.setSize(1000).execute().actionGet();

			boolean flag = true;
			long len = 0;

			while (flag) {
				scrollResp = getClient()
						.prepareSearchScroll(scrollResp.getScrollId())
						.setScroll(new TimeValue(600000)).execute()
						.actionGet();

				SearchHit[] searchHits = scrollResp.getHits().hits();

				if ((len = searchHits.length) == 0)
					flag = false;

				for (SearchHit sh : searchHits) {

					out.write((JSON.toJSONString(sh.getSource()) + "\n")
							.getBytes());

				}
			}

		} finally {

			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 数据导入
	 * 
	 * @param indexName
	 * @param docType
	 * @param path
	 * @throws Exception
	 */
	@Override
	public void importData(String indexName, String docType, String path)
			throws Exception {

		File inFile = new File(path);
		BufferedReader reader = new BufferedReader(new FileReader(inFile));

		try {

			String line = reader.readLine();
			while (line != null) {

				saveDoc(indexName, docType, line);

				line = reader.readLine();
			}

		} finally {

			reader.close();
		}

	}

	@Override
	public ScrollResult scrollResult(String indexName, String docType,
			QueryBuilder queryBuilder, int pageSize, long timeout)
			throws Exception {
		SearchResponse scrollResp = getClient()
				.prepareSearch(indexName)
				.setTypes(docType)
				.setSearchType(SearchType.SCAN)
				.setScroll(new TimeValue(timeout))
				.setQuery(queryBuilder)
				.setSize(pageSize)
				.execute()
				.actionGet();

		return new ScrollResult(getClient(), scrollResp, timeout);
	}

	public Client getClient() {

		return elasticSearchClient;
	}

	@Override
	public void close() throws Exception {
		getManager().close();

	}

}
