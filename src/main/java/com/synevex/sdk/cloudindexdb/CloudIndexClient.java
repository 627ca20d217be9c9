/*
 * Wraps an Elasticsearch transport client so callers can save, update, upsert, delete, count,
 * search, aggregate, export and import documents, each addressed by an index name and a type. The
 * constructor or setConfig runs init first. init builds the transport client from the config and
 * gives that same client to a CloudIndexManager, and nearly every other method then works through
 * the elasticSearchClient field. Documents move as maps, with the document id carried in the key
 * "_index_id": search methods add it to each returned source map, and bulk methods remove it
 * before sending and put it back afterwards. Large reads page through scroll contexts or
 * search_after in pages of 10000 hits.
 */
package com.synevex.sdk.cloudindexdb;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.synevex.sdk.cloudindexdb.exception.InitException;
import com.vividsolutions.jts.geom.Coordinate;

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

import org.elasticsearch.action.DocWriteResponse;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.geo.GeoDistance;
import org.elasticsearch.common.geo.GeoPoint;
import org.elasticsearch.common.geo.ShapeRelation;
import org.elasticsearch.common.geo.builders.EnvelopeBuilder;
import org.elasticsearch.common.geo.builders.PointBuilder;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.VersionType;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.GeoPolygonQueryBuilder;
import org.elasticsearch.index.query.GeoShapeQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @class CloudIndexClient.java
 * @description 索引客户端
 **/
public class CloudIndexClient implements ICloudIndexClient {
	private static final Logger log = LoggerFactory.getLogger(CloudIndexClient.class);

	public static final int MAX_QUERY_TERMS = 20;
	/**
	 * Transport client set by init and replaced on every init call; all request methods read it
	 * through this field or getClient.
	 */
	private Client elasticSearchClient;

	/**
	 * Source of the sniffing flag, cluster name and host list that init reads.
	 */
	private CloudIndexClientConfig config;

	/**
	 * Manager built over the same client instance in init; close delegates to it.
	 */
	private ICloudIndexManager manager;

	/**
	 * @param config
	 * @throws Exception
	 */
	public CloudIndexClient(CloudIndexClientConfig config) throws Exception {
		// The config must be assigned before init, because init reads every connection setting
		// from this field.
		this.config = config;
		init();
	}

	/**
	 * @throws Exception
	 * @description 初始化
	 */
	public void init() throws Exception {
		try {

			// Sniffing lets the client look up further nodes of the cluster beyond the listed
			// hosts; the cluster name has to match the cluster those hosts belong to.
			Settings settings = Settings.builder()
					.put("client.transport.sniff", config.isTransportSniff())
					.put("cluster.name", config.getClusterName())
					.build();
			PreBuiltTransportClient client = new PreBuiltTransportClient(settings);

			// Each configured address becomes a transport node; with an empty host list the client
			// has no node to send requests to.
			for (InetSocketTransportAddress host : config.getHosts()) {
				client.addTransportAddress(host);
			}
			elasticSearchClient = client;
			// The manager receives the same client object, so index management and document calls
			// share one set of connections.
			manager = new CloudIndexManager(client);

		} catch (Exception e) {
			// Any failure while building the client is logged and rethrown as InitException with
			// the original exception attached as its cause.
			log.error("create elasticsearch's connection error.", e);
			throw new InitException("create elasticsearch's connection error.",
					e);
		}
	}

	/**
	 * @param config
	 * @throws Exception
	 * @description 配制参数
	 */
	@Override
	public void setConfig(CloudIndexClientConfig config) throws Exception {
		// Swapping the config rebuilds both the client and the manager; afterwards both fields
		// refer to the new instances.
		this.config = config;
		init();
	}

	/**
	 * @param doc
	 * @return
	 * @throws Exception
	 * @description 创建文档
	 */
	private XContentBuilder buildDoc(Map<String, Object> doc) throws Exception {
		// Turns each map entry into one top-level JSON field, and XContentBuilder serialises
		// nested maps, lists and dates itself. An empty map yields {}, and a null map fails on
		// entrySet with a NullPointerException.
		XContentBuilder xContentBuilder = XContentFactory.jsonBuilder()
				.startObject();
		Iterator<Map.Entry<String, Object>> iterator = doc.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> entry = iterator.next();
			xContentBuilder.field(entry.getKey(), entry.getValue());
		}

		// Closes the object opened above; without it the source would be incomplete JSON.
		xContentBuilder.endObject();
		return xContentBuilder;
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param builder
	 * @param refresh
	 * @return
	 * @throws Exception
	 * @description 保存文档
	 */
	@Override
	public String saveDoc(String indexName, String docType, XContentBuilder builder, boolean refresh) throws Exception {
		// RefreshPolicy.parse turns "true" into IMMEDIATE, so the document is searchable before
		// this returns, and turns "false" into NONE. No id is given, so the server generates one
		// and the response carries it back.
		IndexResponse response = elasticSearchClient.prepareIndex(indexName, docType).setRefreshPolicy(WriteRequest.RefreshPolicy.parse(refresh + "")).setSource(builder).execute().actionGet();
		return response.getId();
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param doc
	 * @param refresh
	 * @return
	 * @throws Exception
	 * @description 保存文档
	 */
	@Override
	public String saveDoc(String indexName, String docType, Map<String, Object> doc, boolean refresh) throws Exception {

		// Same as the builder overload, but the source is built from the map by buildDoc.
		IndexResponse response = elasticSearchClient.prepareIndex(indexName, docType).setRefreshPolicy(WriteRequest.RefreshPolicy.parse(refresh + "")).setSource(buildDoc(doc)).execute().actionGet();
		return response.getId();
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param id
	 * @param doc
	 * @param refresh
	 * @return 保存文档
	 * @throws Exception
	 */
	@Override
	public String saveDoc(String indexName, String docType, String id, Map<String, Object> doc, boolean refresh) throws Exception {

		// With an explicit id, an existing document of that id is replaced as a whole, and the
		// returned id equals the one passed in.
		IndexResponse response = elasticSearchClient.prepareIndex(indexName, docType, id).setRefreshPolicy(WriteRequest.RefreshPolicy.parse(refresh + "")).setSource(buildDoc(doc)).execute().actionGet();
		return response.getId();
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param id
	 * @param doc
	 * @param refresh
	 * @return 保存文档
	 * @throws Exception
	 */
	@Override
	public String saveDoc(String indexName, String docType, String id,
						  Map<String, Object> doc, boolean refresh, VersionType vt,
						  long version) throws Exception {
		// 保存文档
		IndexResponse response = elasticSearchClient.prepareIndex(indexName, docType, id).setRefreshPolicy(WriteRequest.RefreshPolicy.parse(refresh + "")).setSource(buildDoc(doc)).setVersionType(vt).setVersion(version).execute().actionGet();
		// If the version conflicts under the given VersionType, actionGet throws before this line,
		// so returning an id means the write was accepted.
		return response.getId();
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param docJson
	 * @param refresh
	 * @return 保存文档
	 * @throws Exception
	 */
	@Override
	public String saveDoc(String indexName, String docType, String docJson,
						  boolean refresh) throws Exception {
		// 保存文档
		IndexResponse response = elasticSearchClient.prepareIndex(indexName, docType).setRefreshPolicy(WriteRequest.RefreshPolicy.parse(refresh + "")).setSource(docJson).execute()
				.actionGet();
		// docJson is sent as the source unchanged and must be a JSON object string.
		return response.getId();
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param id
	 * @param docJson
	 * @param refresh
	 * @return 保存文档
	 * @throws Exception
	 */
	@Override
	public String saveDoc(String indexName, String docType, String id,
						  String docJson, boolean refresh) throws Exception {
		// 保存文档
		IndexResponse response = elasticSearchClient.prepareIndex(indexName, docType, id).setRefreshPolicy(WriteRequest.RefreshPolicy.parse(refresh + "")).setSource(docJson).execute().actionGet();
		return response.getId();
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param builder
	 * @return 保存文档
	 * @throws Exception
	 */
	@Override
	public String saveDoc(String indexName, String docType, XContentBuilder builder) throws Exception {
		// 保存文档
		IndexResponse response = elasticSearchClient.prepareIndex(indexName, docType).setSource(builder).execute().actionGet();
		// The overloads without a refresh flag set no policy, so the server default (no forced
		// refresh) applies and the new document may not show up in an immediate search.
		return response.getId();
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param doc
	 * @return 保存文档
	 * @throws Exception
	 */
	@Override
	public String saveDoc(String indexName, String docType,
						  Map<String, Object> doc) throws Exception {
		// 保存文档
		IndexResponse response = elasticSearchClient.prepareIndex(indexName, docType).setSource(buildDoc(doc)).execute().actionGet();
		return response.getId();
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param id
	 * @param doc
	 * @return 保存文档
	 * @throws Exception
	 */
	@Override
	public String saveDoc(String indexName, String docType, String id,
						  Map<String, Object> doc) throws Exception {
		// 保存文档
		IndexResponse response = elasticSearchClient.prepareIndex(indexName, docType, id).setSource(buildDoc(doc)).execute().actionGet();
		return response.getId();
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param docJson
	 * @return 保存文档
	 * @throws Exception
	 */
	@Override
	public String saveDoc(String indexName, String docType, String docJson) throws Exception {
		// 保存文档
		IndexResponse response = elasticSearchClient.prepareIndex(indexName, docType).setSource(docJson).execute().actionGet();
		return response.getId();
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param id
	 * @param docJson
	 * @return 保存文档
	 * @throws Exception
	 */
	@Override
	public String saveDoc(String indexName, String docType, String id, String docJson)
			throws Exception {
		// 保存文档
		IndexResponse response = elasticSearchClient.prepareIndex(indexName, docType, id).setSource(docJson).execute().actionGet();
		return response.getId();
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param id
	 * @param map
	 * @param refresh
	 * @return 更新文档
	 * @throws Exception
	 */
	@Override
	public boolean updateDoc(String indexName, String docType, String id,
							 Map<String, Object> map, boolean refresh) throws Exception {
		// A partial update: fields in the map are merged into the stored source and other fields
		// are kept. If no document has this id, get() throws.
		UpdateRequest request = new UpdateRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.parse(refresh + ""));
		request.index(indexName);
		request.type(docType);
		request.id(id);
		// 根据map构建一个新的content，添加到Request
		request.doc(buildDoc(map));
		// 执行更新
		elasticSearchClient.update(request).get();

		// Always true once the update has completed; failures reach the caller as exceptions,
		// never as false.
		return true;
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param id
	 * @param map
	 * @return 更新文档
	 * @throws Exception
	 */
	@Override
	public boolean updateDoc(String indexName, String docType, String id,
							 Map<String, Object> map) throws Exception {
		// Same partial merge as above, without a refresh policy.
		UpdateRequest request = new UpdateRequest();
		request.index(indexName);
		request.type(docType);
		request.id(id);
		// 根据map构建一个新的content，添加到Request
		request.doc(buildDoc(map));
		// 执行更新
		elasticSearchClient.update(request).get();

		return true;
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param id
	 * @param script
	 * @param refresh
	 * @return 更新文档
	 * @throws Exception
	 */
	@Override
	public boolean updateDoc(String indexName, String docType, String id,
							 String script, boolean refresh) throws Exception {
		// The string is used as an inline script source in the default script language and runs
		// against the stored document.
		elasticSearchClient.prepareUpdate(indexName, docType, id).setRefreshPolicy(WriteRequest.RefreshPolicy.parse(refresh + ""))
				.setScript(new Script(script)).get();
		return true;
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param id
	 * @param script
	 * @return 更新文档
	 * @throws Exception
	 */
	@Override
	public boolean updateDoc(String indexName, String docType, String id,
							 String script) throws Exception {
		// Script update without a refresh policy; like the others it returns true or throws.
		elasticSearchClient.prepareUpdate(indexName, docType, id).setScript(new Script(script)).get();
		return true;
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param id
	 * @param updateMap
	 * @param insertMap
	 * @param refresh
	 * @return 更新或插入文档
	 * @throws Exception
	 */
	@Override
	public boolean upsertDoc(String indexName, String docType, String id,
							 Map<String, Object> updateMap, Map<String, Object> insertMap,
							 boolean refresh) throws Exception {
		// The insert request is used only when no document with this id exists; otherwise
		// updateMap is merged into the stored one.
		IndexRequest insert = new IndexRequest(indexName, docType, id)
				.source(buildDoc(insertMap));
		// Index, type and id are repeated on the update so that both branches of the upsert target
		// the same document.
		UpdateRequest update = new UpdateRequest(indexName, docType, id).doc(buildDoc(updateMap)).setRefreshPolicy(WriteRequest.RefreshPolicy.parse(refresh + "")).upsert(insert);
		elasticSearchClient.update(update).get();

		return true;
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param id
	 * @param updateMap
	 * @param insertMap
	 * @return 更新或插入文档
	 * @throws Exception
	 */
	@Override
	public boolean upsertDoc(String indexName, String docType, String id,
							 Map<String, Object> updateMap, Map<String, Object> insertMap)
			throws Exception {
		// Same upsert as above without forcing a refresh.
		IndexRequest insert = new IndexRequest(indexName, docType, id)
				.source(buildDoc(insertMap));
		UpdateRequest update = new UpdateRequest(indexName, docType, id).doc(buildDoc(updateMap)).upsert(insert);
		elasticSearchClient.update(update).get();

		return true;
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param id
	 * @return 删除文档
	 * @throws Exception
	 */
	@Override
	public boolean deleteDoc(String indexName, String docType, String id) throws Exception {
		// True only for a DELETED result; deleting an absent id gives NOT_FOUND and so false
		// rather than an exception.
		DeleteResponse response = elasticSearchClient.prepareDelete(indexName, docType, id).execute().actionGet();

		return response.getResult() == DocWriteResponse.Result.DELETED;
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param id
	 * @param refresh
	 * @return 删除文档
	 * @throws Exception
	 */
	@Override
	public boolean deleteDoc(String indexName, String docType, String id, boolean refresh)
			throws Exception {
		// Same as above, with the refresh flag applied to the delete.
		DeleteResponse response = elasticSearchClient.prepareDelete(indexName, docType, id).setRefreshPolicy(WriteRequest.RefreshPolicy.parse(refresh + "")).execute().actionGet();

		return response.getResult() == DocWriteResponse.Result.DELETED;
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param queryBuilder
	 * @return 删除文档
	 * @throws Exception
	 */
	@Override
	public boolean deleteDocByQuery(String indexName, String docType, QueryBuilder queryBuilder) throws Exception {
		// Fetches the first batch of at most 10000 matching hits; only their ids are used.
		SearchResponse response = elasticSearchClient.prepareSearch(indexName).setTypes(docType).setQuery(queryBuilder).setSize(10000).execute().actionGet();

		SearchHit[] searchHits = response.getHits().getHits();
		// Repeats until the query finds nothing. Each round searches from the start again rather
		// than scrolling, because the documents already deleted no longer match.
		while (searchHits.length > 0) {
			// Forcing a refresh makes the deletions visible to the next search, so the next round
			// sees the remaining documents instead of the same hits again.
			BulkRequestBuilder bulkRequest = elasticSearchClient.prepareBulk().setRefreshPolicy("true");
			for (SearchHit searchHit : searchHits) {
				DeleteRequest deleteRequest = new DeleteRequest(indexName, docType, searchHit.getId());
				bulkRequest.add(deleteRequest);
			}

			BulkResponse bulkResponse = bulkRequest.execute().actionGet();
			if (bulkResponse.hasFailures()) {
				// Stops at the first batch that has any failed item; batches deleted before it
				// stay deleted and the remaining matches are left in place.
				return false;
			}
			// Runs the same query again to get the next batch of up to 10000 still-present
			// matches.
			response = elasticSearchClient.prepareSearch(indexName).setTypes(docType).setQuery(queryBuilder).setSize(10000).execute().actionGet();

			searchHits = response.getHits().getHits();
		}

		return true;
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param id
	 * @return 根据ID获取文档
	 * @throws Exception
	 */
	@Override
	public Map<String, Object> getDocByID(String indexName, String docType, String id) throws Exception {
		// Single get by id; no search is involved, so the result does not depend on a refresh.
		GetResponse response = elasticSearchClient.prepareGet(indexName,
				docType, id).execute().actionGet();
		Map<String, Object> resMap = null;
		if (response != null && response.isExists()) {
			// The returned map is the response's source map, and it is changed in place by the
			// next line.
			resMap = response.getSource();
			// Adds the id under "_index_id", overwriting any stored field of that name.
			resMap.put("_index_id", response.getId());
		}
		// null when the document does not exist.
		return resMap;
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param qb
	 * @return 统计文档条数
	 * @throws Exception
	 */
	@Override
	public long getDocCount(String indexName, String docType, QueryBuilder qb) throws Exception {
		// Size 0 asks only for the total hit count, with no documents returned.
		SearchRequestBuilder builder = elasticSearchClient.prepareSearch(indexName).setTypes(docType).setSearchType(SearchType.DEFAULT).setSize(0);
		// With no query set, the search matches every document of the type.
		if (qb != null) {
			builder.setQuery(qb);
		}
		SearchResponse sr = builder.get();
		return sr.getHits().getTotalHits();
	}

	/**
	 * @param indexName
	 * @param docType
	 * @return 统计文档条数
	 * @throws Exception
	 */
	@Override
	public long getDocCount(String indexName, String docType) throws Exception {
		// Counts all documents of the type by passing a null query.
		return this.getDocCount(indexName, docType, null);
	}

	/**
	 * @param list
	 * @param builder
	 * @description 滚动查询
	 */
	private void scrollSearch(List<Map<String, Object>> list,
							  SearchRequestBuilder builder) {
		// The scroll context is kept for 30000 ms between page requests, and each follow-up
		// request renews it.
		TimeValue scrollTime = new TimeValue(30000L);

		// Page size 10000 replaces whatever size the caller put on the builder, so every page
		// holds up to 10000 hits whatever count was set before.
		SearchResponse response = builder.setScroll(scrollTime).setSize(10000).get();
		String scrollId = response.getScrollId();

		while (true) {
			// An empty page marks the end of the scroll.
			SearchHit[] hits = response.getHits().getHits();
			if ((hits == null) || (hits.length <= 0))
				break;
			for (SearchHit hit : hits) {
				// The hit's source map is reused as the result entry, with the id added under
				// "_index_id".
				Map map = hit.getSource();
				map.put("_index_id", hit.getId());

				list.add(map);
			}

			// Each next page is fetched with the newest scroll id returned by the previous
			// response.
			response = elasticSearchClient.prepareSearchScroll(scrollId).setScroll(scrollTime).get();
			scrollId = response.getScrollId();
		}
	}

	/**
	 * @param list
	 * @param builder
	 * @param from
	 * @param size
	 * @description // 从from开始的size条文档
	 */
	private void scrollSearch(List<Map<String, Object>> list, SearchRequestBuilder builder, int from, int size) {
		TimeValue scrollTime = new TimeValue(30000L);

		// Scrolls through all matches in pages of 10000 and keeps only positions from inclusive to
		// from + size exclusive.
		SearchResponse response = builder.setScroll(scrollTime).setSize(10000).get();
		String scrollId = response.getScrollId();

		// Example: from 15000 and size 100 give to 15100, so positions 15000 to 15099 are
		// collected.
		int to = from + size;
		int index = 0;

		while (true) {
			SearchHit[] hits = response.getHits().getHits();
			if ((hits == null) || (hits.length <= 0))
				break;
			// Pages that lie wholly before the window are skipped by advancing index; in the
			// example the first page (positions 0 to 9999) only moves index to 10000.
			if ((from > index + hits.length) || (to < index)) {
				index += hits.length;
			} else {
				for (SearchHit hit : hits) {
					// Only hits whose overall position lies inside [from, to) are collected; index
					// counts every hit seen.
					if ((index >= from) && (index < to)) {
						Map map = hit.getSource();
						map.put("_index_id", hit.getId());

						list.add(map);
					}

					index++;
					// Once position to is reached, the rest of the page is not read.
					if (index >= to)
						break;
				}
				// Leaves the scroll loop as soon as the window is full, so no further pages are
				// requested.
				if (index >= to)
					break;
			}
			response = elasticSearchClient.prepareSearchScroll(scrollId).setScroll(scrollTime).get();
			scrollId = response.getScrollId();
		}
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param filter
	 * @param sort
	 * @return 根据过滤器查询
	 * @throws Exception
	 */
	@Override
	public List<Map<String, Object>> searchByFilter(String indexName,
													String docType, QueryBuilder filter, SortBuilder... sort)
			throws Exception {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		// The count is cast to int and set as size, but scrollSearch then sets its own page size
		// of 10000, so all matching documents are returned.
		long size = countByFilter(indexName, docType, filter);

		// The filter is applied as a post filter; with no query set every document is a candidate
		// and the filter alone decides which hits remain.
		SearchRequestBuilder request = elasticSearchClient.prepareSearch(indexName).setTypes(docType).setPostFilter(filter).setSize((int) size);

		// Sorts are added in the order given, so the first non-null one is the primary key; null
		// entries and a null array are ignored.
		if (sort != null) {
			for (SortBuilder s : sort) {
				if (s != null) {
					request.addSort(s);
				}
			}
		}
		scrollSearch(list, request);

		return list;
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param filter
	 * @param size
	 * @param sort
	 * @return 根据过滤器查询
	 * @throws Exception
	 */
	@Override
	public List<Map<String, Object>> searchByFilter(String indexName,
													String docType, QueryBuilder filter, Integer size,
													SortBuilder... sort) throws Exception {
		// A null size falls back to the filtered count, so that single request asks for every
		// match.
		if (size == null) {
			size = (int) countByFilter(indexName, docType, filter);
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		SearchRequestBuilder request = elasticSearchClient.prepareSearch(indexName).setTypes(docType).setPostFilter(filter).setSize(size);

		if (sort != null) {
			for (SortBuilder s : sort) {
				if (s != null) {
					request.addSort(s);
				}
			}
		}
		// One request with no scroll, so at most size hits come back. Explain makes the server
		// attach scoring details to each hit, but only source and id are used.
		SearchResponse sr = request.setExplain(true).execute().actionGet();
		SearchHit[] shs = sr.getHits().hits();

		for (SearchHit sh : shs) {
			Map map = sh.getSource();

			map.put("_index_id", sh.getId());

			list.add(map);
		}

		return list;
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param queryBuilder
	 * @param sort
	 * @return 根据条件查询
	 * @throws Exception
	 */
	@Override
	public List<Map<String, Object>> searchByQuery(String indexName,
												   String docType, QueryBuilder queryBuilder, SortBuilder... sort)
			throws Exception {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		// As in searchByFilter, scrollSearch overrides this size with its own page size, and the
		// full match set is collected.
		long size = countByQuery(indexName, docType, queryBuilder);

		SearchRequestBuilder request = elasticSearchClient.prepareSearch(indexName).setTypes(docType).setQuery(queryBuilder).setSize((int) size);

		if (sort != null) {
			for (SortBuilder s : sort) {
				if (s != null) {
					request.addSort(s);
				}
			}
		}
		scrollSearch(list, request);

		return list;
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param queryBuilder
	 * @param size
	 * @param sort
	 * @return 根据条件查询
	 * @throws Exception
	 */
	@Override
	public List<Map<String, Object>> searchByQuery(String indexName,
												   String docType, QueryBuilder queryBuilder, Integer size,
												   SortBuilder... sort) throws Exception {
		// A null size means "all", handled by the scrolling overload.
		if (size == null) {
			return searchByQuery(indexName, docType, queryBuilder, sort);
		}

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		SearchRequestBuilder request = elasticSearchClient.prepareSearch(indexName).setTypes(docType).setQuery(queryBuilder).setSize(size);

		if (sort != null) {
			for (SortBuilder s : sort) {
				if (s != null) {
					request.addSort(s);
				}
			}
		}
		// One plain request; the result holds at most size hits, taken from the top of the sort
		// order.
		SearchResponse sr = request.execute().actionGet();
		SearchHit[] shs = sr.getHits().hits();
		for (SearchHit sh : shs) {
			Map map = sh.getSource();

			map.put("_index_id", sh.getId());

			list.add(map);
		}

		return list;
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param query
	 * @return 统计文档条数
	 * @throws Exception
	 */
	@Override
	public long countByQuery(String indexName, String docType, QueryBuilder query)
			throws Exception {
		// Same counting request as getDocCount: size 0 and a null query mean match-all.
		SearchRequestBuilder builder = elasticSearchClient.prepareSearch(indexName).setTypes(docType).setSearchType(SearchType.DEFAULT).setSize(0);
		if (query != null) {
			builder.setQuery(query);
		}
		SearchResponse sr = builder.get();

		return sr.getHits().getTotalHits();
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param query
	 * @param filter
	 * @return 统计文档条数
	 * @throws Exception
	 */
	@Override
	public long countByQueryAndFilter(String indexName, String docType,
			QueryBuilder query, QueryBuilder filter) throws Exception {
		// Size 1 keeps the response small; only the total, taken after the post filter, is read.
		SearchRequestBuilder request = elasticSearchClient.prepareSearch(indexName).setTypes(docType).setQuery(query).setPostFilter(filter).setSize(1);
		SearchResponse sr = request.execute().actionGet();

		return sr.getHits().getTotalHits();
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param queryBuilder
	 * @param filter
	 * @param sort
	 * @return 根据条件、过滤器查询
	 * @throws Exception
	 */
	@Override
	public List<Map<String, Object>> searchByQuery(String indexName,
			String docType, QueryBuilder queryBuilder,
			QueryBuilder filter, SortBuilder... sort) throws Exception {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// The count covers the query alone, not the filter; scrollSearch replaces this size with
		// its page size anyway.
		int size = (int) countByQuery(indexName, docType, queryBuilder);
		SearchRequestBuilder request = elasticSearchClient.prepareSearch(indexName).setTypes(docType).setQuery(queryBuilder).setPostFilter(filter).setSize(size);
		if (sort != null) {
			for (SortBuilder s : sort) {
				if (s != null) {
					request.addSort(s);
				}
			}
		}
		scrollSearch(list, request);

		return list;
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param queryBuilder
	 * @param filter
	 * @param size
	 * @param sort
	 * @return 根据条件、过滤器查询
	 * @throws Exception
	 */
	@Override
	public List<Map<String, Object>> searchByQuery(String indexName,
			String docType, QueryBuilder queryBuilder,
			QueryBuilder filter, Integer size, SortBuilder... sort)
			throws Exception {
		if (size == null) {
			return searchByQuery(indexName, docType, queryBuilder, filter, sort);
		}

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		// The post filter is attached just before execution, and up to size filtered hits are
		// returned in a single request.
		SearchRequestBuilder request = elasticSearchClient.prepareSearch(indexName).setTypes(docType).setQuery(queryBuilder).setSize(size);

		if (sort != null) {
			for (SortBuilder s : sort) {
				if (s != null) {
					request.addSort(s);
				}
			}
		}

		SearchResponse sr = request.setPostFilter(filter).execute().actionGet();
		SearchHit[] shs = sr.getHits().hits();
		for (SearchHit sh : shs) {
			Map map = sh.getSource();
			map.put("_index_id", sh.getId());
			list.add(map);
		}
		return list;
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param queryBuilder
	 * @param filter
	 * @param from
	 * @param size
	 * @param sort
	 * @return 根据条件、过滤器查询
	 * @throws Exception
	 */
	@Override
	public List<Map<String, Object>> searchByQuery(String indexName,
			String docType, QueryBuilder queryBuilder,
			QueryBuilder filter, int from, int size, SortBuilder... sort)
			throws Exception {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		// No size is set here, because scrollSearch sets the page size and cuts out the from/size
		// window itself.
		SearchRequestBuilder request = elasticSearchClient
				.prepareSearch(indexName).setTypes(docType)
				.setQuery(queryBuilder).setPostFilter(filter);
		if (sort != null) {
			for (SortBuilder sb : sort) {
				if (sb != null) {
					request.addSort(sb);
				}
			}
		}

		// Positions count across all scroll pages, so a window can start beyond the first 10000
		// hits.
		scrollSearch(list, request, from, size);

		return list;
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param filter
	 * @param from
	 * @param size
	 * @param sort
	 * @return 根据过滤器查询
	 * @throws Exception
	 */
	@Override
	public List<Map<String, Object>> searchByFilter(String indexName,
			String docType, QueryBuilder filter, int from, int size,
			SortBuilder... sort) throws Exception {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		// Filter-only variant of the windowed scroll above.
		SearchRequestBuilder request = elasticSearchClient.prepareSearch(indexName).setTypes(docType).setPostFilter(filter);

		if (sort != null) {
			for (SortBuilder sb : sort) {
				if (sb != null) {
					request.addSort(sb);
				}
			}
		}

		scrollSearch(list, request, from, size);

		return list;
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param filter
	 * @return 统计文档条数
	 * @throws Exception
	 */
	@Override
	public long countByFilter(String indexName, String docType, QueryBuilder filter)
			throws Exception {
		// The total here reflects the post filter, since the filter is the only condition in the
		// request.
		SearchResponse response = elasticSearchClient.prepareSearch(indexName).setTypes(docType).setSize(0).setPostFilter(filter).execute().actionGet();
		return response.getHits().getTotalHits();
	}

	/**
	 * @param index
	 * @param type
	 * @param queryBuilder
	 * @param splitSize
	 * @param sort
	 * @return 按序号分割查询
	 * @throws Exception
	 */
	@Override
	public List<Map<String, Object>> getSplitterBySearchAfter(String index, String type, QueryBuilder queryBuilder, int splitSize, SortBuilder... sort) throws Exception {
		// count / splitSize only sizes the list's initial capacity; a splitSize of 0 throws
		// ArithmeticException at this division.
		long count = countByQuery(index, type, queryBuilder);

		int size = (int) (count / splitSize);

		List<Map<String, Object>> list = new ArrayList(size);

		SearchRequestBuilder request = elasticSearchClient.prepareSearch(index).setTypes(type);

		if (queryBuilder != null) {
			request.setQuery(queryBuilder);
		}
		if (sort != null) {
			for (SortBuilder sb : sort) {
				if (sb != null) {
					request.addSort(sb);
				}
			}
		}
		// search_after needs sort values on every hit, so without caller sorts the method sorts by
		// _uid ascending to get a stable order.
		if (sort == null || sort.length == 0) {
			request.addSort("_uid", SortOrder.ASC);
		}
		// Each page holds up to 10000 hits.
		SearchResponse response = request.setSize(10000).get();

		int start = 0;
		int curSplit = 0;

		while (true) {
			SearchHit[] hits = response.getHits().getHits();
			if ((hits == null) || (hits.length <= 0))
				break;
			int end = start + hits.length;
			// Picks every splitSize-th hit by overall position: with splitSize 3, positions 0, 3,
			// ..., 9999 come from the first page, then curSplit is 10002, which falls inside the
			// second page (10000 to 19999).
			for (; (curSplit >= start) && (curSplit < end); curSplit += splitSize) {
				Map map = hits[(curSplit - start)].getSource();

				map.put("_index_id", hits[(curSplit - start)].getId());

				list.add(map);
			}

			start = end;

			// The same request is resent starting after the last hit's sort values, which gives
			// the next page of the same ordering without a scroll context.
			response = request.searchAfter(hits[(hits.length - 1)].getSortValues()).get();
		}

		return list;
	}

	/**
	 * @param index
	 * @param type
	 * @param queryBuilder
	 * @param splitSize
	 * @param sort
	 * @return 按序号分割查询
	 * @throws Exception
	 */
	@Override
	public List<Map<String, Object>> getSplitterByScroll(String index, String type, QueryBuilder queryBuilder, int splitSize, SortBuilder... sort) throws Exception {
		long count = countByQuery(index, type, queryBuilder);

		// As in the search_after variant, the quotient only sizes the list, and splitSize 0 throws
		// here.
		int size = (int) (count / splitSize);

		List<Map<String, Object>> list = new ArrayList(size);

		SearchRequestBuilder request = elasticSearchClient.prepareSearch(index).setTypes(type);

		if (queryBuilder != null) {
			request.setQuery(queryBuilder);
		}
		if (sort != null) {
			for (SortBuilder sb : sort) {
				if (sb != null) {
					request.addSort(sb);
				}
			}
		}
		TimeValue scrollTime = new TimeValue(30000L);

		// Scroll variant of the same sampling; no default sort is added because scrolling does not
		// need sort values.
		SearchResponse response = request.setScroll(scrollTime).setSize(10000).get();
		String scrollId = response.getScrollId();

		int start = 0;
		int curSplit = 0;

		while (true) {
			SearchHit[] hits = response.getHits().getHits();
			if ((hits == null) || (hits.length <= 0))
				break;
			int end = start + hits.length;
			// Same stride as above: curSplit - start converts the overall position into an index
			// within the current page.
			for (; (curSplit >= start) && (curSplit < end); curSplit += splitSize) {
				Map map = hits[(curSplit - start)].getSource();

				map.put("_index_id", hits[(curSplit - start)].getId());

				list.add(map);
			}

			start = end;

			// Advances to the next page using the latest scroll id.
			response = elasticSearchClient.prepareSearchScroll(scrollId).setScroll(scrollTime).get();
			scrollId = response.getScrollId();
		}

		return list;
	}

	/**
	 * @param index
	 * @param type
	 * @param queryBuilder
	 * @param position
	 * @param sort
	 * @return 获取指定序号的文档
	 * @throws Exception
	 */
	@Override
	public Map<String, Object> get(String index, String type, QueryBuilder queryBuilder, int position, SortBuilder... sort) throws Exception {
		SearchRequestBuilder request = elasticSearchClient.prepareSearch(index).setTypes(type);

		if (queryBuilder != null) {
			request.setQuery(queryBuilder);
		}
		if (sort != null) {
			for (SortBuilder sb : sort) {
				if (sb != null) {
					request.addSort(sb);
				}
			}
		}
		TimeValue scrollTime = new TimeValue(30000L);

		// Scrolls pages of 10000 hits until the page containing the requested zero-based position
		// arrives.
		SearchResponse response = request.setScroll(scrollTime).setSize(10000).get();
		String scrollId = response.getScrollId();
		int skipped = 0;

		while (true) {
			SearchHit[] hits = response.getHits().getHits();
			if ((hits == null) || (hits.length <= 0)) {
				break;
			}
			// Example: position 12345 is not in the first page (0 + 10000 < 12346), so skipped
			// becomes 10000; the second page satisfies 20000 >= 12346 and hits[2345] is returned.
			// A negative position leads to a negative array index.
			if (skipped + hits.length >= position + 1) {
				Map map = hits[(position - skipped)].getSource();
				map.put("_index_id", hits[(position - skipped)].getId());

				return map;
			}

			skipped += hits.length;
			response = elasticSearchClient.prepareSearchScroll(scrollId).setScroll(scrollTime).get();
			scrollId = response.getScrollId();
		}

		// null when position is at or beyond the total number of matches.
		return null;
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param queryBuilder
	 * @param from
	 * @param size
	 * @param sort
	 * @return 根据条件查询
	 * @throws Exception
	 */
	@Override
	public List<Map<String, Object>> searchByQuery(String indexName,
			String docType, QueryBuilder queryBuilder, int from, int size,
			SortBuilder... sort) throws Exception {
		// Query-only windowed search; a null query matches everything.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		SearchRequestBuilder request = elasticSearchClient
				.prepareSearch(indexName).setTypes(docType);

		if (queryBuilder != null) {
			request.setQuery(queryBuilder);
		}
		if (sort != null) {
			for (SortBuilder sb : sort) {
				if (sb != null) {
					request.addSort(sb);
				}
			}
		}
		scrollSearch(list, request, from, size);

		return list;
	}

	/**
	 * @return 获取索引管理器
	 */
	@Override
	public ICloudIndexManager getManager() {
		// Returns the manager built in init over the same client.
		return manager;
	}

	/**
	 * @param bulkResponse
	 * @return 获取批量结果
	 */
	private Map<Integer, Boolean> getBulkMap(BulkResponse bulkResponse) {
		// Builds a map from each item's position in the bulk request to whether that item
		// succeeded.
		BulkItemResponse[] birs = bulkResponse.getItems();
		Map<Integer, Boolean> resMap = new HashMap<Integer, Boolean>();
		if (birs != null) {
			for (BulkItemResponse bir : birs) {
				// Item ids follow the order in which requests were added, so keys line up with
				// indexes in the caller's array or list.
				resMap.put(bir.getItemId(), !bir.isFailed());
			}
		}

		return resMap;
	}

	/**
	 * @param index
	 * @param docType
	 * @param requests
	 * @return 批量请求
	 */
	@Override
	public Map<Integer, Boolean> bulkRequest(String index, String docType, IndexRequest[] requests) {
		// A null array returns null and sends nothing.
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
	 * @param index
	 * @param docType
	 * @param list
	 * @return 批量更新或插入
	 * @throws Exception
	 */
	@Override
	public Map<Integer, Boolean> bulkUpsert(String index, String docType, List<Map<String, Object>> list) throws Exception {
		// Delegates without forcing a refresh.
		return bulkUpsert(index, docType, list, false);
	}

	/**
	 * @param index
	 * @param docType
	 * @param list
	 * @param refresh
	 * @return 批量更新或插入
	 * @throws Exception
	 */
	@Override
	public Map<Integer, Boolean> bulkUpsert(String index, String docType, List<Map<String, Object>> list, boolean refresh) throws Exception {
		// A null or empty list returns null, not an empty map.
		if ((list != null) && (list.size() > 0)) {
			List<String> ids = Lists.newArrayList();
			// Remembers which maps had the "_index_id" key, so that only those get it back after
			// the request.
			List<Boolean> hasIds = Lists.newArrayList();

			BulkRequestBuilder bulkRequest = elasticSearchClient.prepareBulk().setRefreshPolicy(WriteRequest.RefreshPolicy.parse(refresh + ""));
			for (Map<String, Object> map : list) {
				if (map.containsKey("_index_id")) {
					hasIds.add(true);
				} else {
					hasIds.add(false);
				}
				// The id is removed so that it is not stored as a field of the document; a value
				// that is not a String fails this cast.
				String id = (String) map.remove("_index_id");

				if (id == null) {
					// A map without an id is indexed as a new document with a generated id.
					bulkRequest.add(elasticSearchClient.prepareIndex(index, docType).setSource(buildDoc(map)));
				} else {
					XContentBuilder source = buildDoc(map);
					// The same source serves as the partial doc and the upsert body: an existing
					// document is merged with it and a missing one is created from it.
					bulkRequest.add(elasticSearchClient.prepareUpdate(index, docType, id).setDoc(source).setUpsert(source));
				}

				ids.add(id);
			}

			BulkResponse bulkResponse = bulkRequest.execute().actionGet();
			// Restores the removed ids after execution, in the same order. Example: maps with
			// keys, without a key and with keys get back their first and third ids, and the second
			// map stays without the key.
			for (int i = 0; i < list.size(); i++) {
				if (hasIds.get(i)) {
					list.get(i).put("_index_id", ids.get(i));
				}
			}

			// Per-item results keyed by list index, taken from getBulkMap.
			return getBulkMap(bulkResponse);
		}

		return null;
	}

	/**
	 * @param index
	 * @param docType
	 * @param list
	 * @param refresh
	 * @return 批量更新
	 */
	@Override
	public Map<Integer, Boolean> bulkUpdate(String index, String docType, List<Map<String, Object>> list, boolean refresh) {
		if ((list != null) && (list.size() > 0)) {
			List<String> ids = Lists.newArrayList();

			// Each map is expected to carry "_index_id", since an update request addresses an
			// existing document by id.
			BulkRequestBuilder bulkRequest = elasticSearchClient.prepareBulk().setRefreshPolicy(WriteRequest.RefreshPolicy.parse(refresh + ""));
			for (Map<String, Object> map : list) {
				String id = (String) map.remove("_index_id");

				// The map, without its id, is sent directly as the partial document to merge.
				bulkRequest.add(elasticSearchClient.prepareUpdate(index, docType, id).setDoc(map));

				ids.add(id);
			}

			BulkResponse bulkResponse = bulkRequest.execute().actionGet();
			for (int i = 0; i < list.size(); i++) {
				// Puts "_index_id" back on every map, so a map that had no key now gets one with a
				// null value.
				list.get(i).put("_index_id", ids.get(i));
			}

			return getBulkMap(bulkResponse);
		}

		return null;
	}

	/**
	 * @param index
	 * @param docType
	 * @param list
	 * @return 批量更新
	 */
	@Override
	public Map<Integer, Boolean> bulkUpdate(String index, String docType, List<Map<String, Object>> list) {
		// Delegates without forcing a refresh.
		return bulkUpdate(index, docType, list, false);
	}

	/**
	 * @param index
	 * @param docType
	 * @param list
	 * @param refresh
	 * @return 批量插入
	 * @throws Exception
	 */
	@Override
	public Map<Integer, Boolean> bulkIndex(String index, String docType,
			List<Map<String, Object>> list, boolean refresh) throws Exception {
		if ((list != null) && (list.size() > 0)) {
			List<String> ids = Lists.newArrayList();
			List<Boolean> hasIds = Lists.newArrayList();

			// Same id handling as bulkUpsert, but each item is a full index, so documents with a
			// given id are replaced rather than merged.
			BulkRequestBuilder bulkRequest = elasticSearchClient.prepareBulk().setRefreshPolicy(WriteRequest.RefreshPolicy.parse(refresh + ""));
			for (Map<String, Object> map : list) {
				if (map.containsKey("_index_id")) {
					hasIds.add(true);
				} else {
					hasIds.add(false);
				}
				String id = (String) map.remove("_index_id");

				if (id == null) {
					bulkRequest.add(elasticSearchClient.prepareIndex(index, docType).setSource(buildDoc(map)));
				} else {
					// With an id, the stored document is overwritten as a whole.
					bulkRequest.add(elasticSearchClient.prepareIndex(index, docType, id).setSource(buildDoc(map)));
				}

				ids.add(id);
			}

			BulkResponse bulkResponse = bulkRequest.execute().actionGet();
			for (int i = 0; i < list.size(); i++) {
				if (hasIds.get(i)) {
					list.get(i).put("_index_id", ids.get(i));
				}
			}

			return getBulkMap(bulkResponse);
		} else {
			return null;
		}
	}

	/**
	 * @param index
	 * @param docType
	 * @param list
	 * @param refresh
	 * @param vt
	 * @param version
	 * @return 批量插入
	 * @throws Exception
	 */
	@Override
	public Map<Integer, Boolean> bulkIndex(String index, String docType,
			List<Map<String, Object>> list, boolean refresh, VersionType vt,
			long version) throws Exception {
		if ((list != null) && (list.size() > 0)) {
			List<String> ids = Lists.newArrayList();
			List<Boolean> hasIds = Lists.newArrayList();

			// Every item in this batch gets the same version number and version type.
			BulkRequestBuilder bulkRequest = elasticSearchClient.prepareBulk().setRefreshPolicy(WriteRequest.RefreshPolicy.parse(refresh + ""));
			for (Map<String, Object> map : list) {
				if (map.containsKey("_index_id")) {
					hasIds.add(true);
				} else {
					hasIds.add(false);
				}
				String id = (String) map.remove("_index_id");

				if (id == null) {
					// A version conflict fails only the item concerned, which shows as false at
					// its index in the returned map.
					bulkRequest.add(elasticSearchClient.prepareIndex(index, docType).setSource(buildDoc(map)).setVersionType(vt).setVersion(version));
				} else {
					bulkRequest.add(elasticSearchClient.prepareIndex(index, docType, id).setSource(buildDoc(map)).setVersion(version).setVersionType(vt));
				}

				ids.add(id);
			}

			BulkResponse bulkResponse = bulkRequest.execute().actionGet();
			for (int i = 0; i < list.size(); i++) {
				if (hasIds.get(i)) {
					list.get(i).put("_index_id", ids.get(i));
				}
			}

			return getBulkMap(bulkResponse);
		} else {
			return null;
		}
	}

	/**
	 * @param index
	 * @param docType
	 * @param list
	 * @return 批量插入
	 * @throws Exception
	 */
	@Override
	public Map<Integer, Boolean> bulkIndex(String index, String docType,
			List<Map<String, Object>> list) throws Exception {
		// Delegates without forcing a refresh.
		return this.bulkIndex(index, docType, list, false);
	}

	/**
	 * @param index
	 * @param docType
	 * @param fields
	 * @param from
	 * @param size
	 * @return 根据模糊查询
	 * @throws Exception
	 */
	@Override
	public SearchResponse searchByFieldFuzzyLikeFilter(String index,
			String docType, HashMap fields, int from, int size)
			throws Exception {
		try {

			// Every entry becomes a fuzzy clause under must, so a hit has to match all of them;
			// with no entries the bool query has no clauses and matches every document.
			BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();

			if (!(fields == null || fields.isEmpty())) {
				Iterator iterator = fields.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					// Keys and values are cast to String, so a value of another type throws
					// ClassCastException.
					boolQueryBuilder.must(QueryBuilders.fuzzyQuery(
							(String) entry.getKey(), (String) entry.getValue()));
				}

			}

			// from and size page directly over the hits of a single request.
			SearchRequestBuilder requestBuilder = this.getClient()
					.prepareSearch(index)
					.setTypes(docType).setFrom(from)
					.setSize(size);
			requestBuilder.setQuery(boolQueryBuilder);
			SearchResponse response = requestBuilder.execute().actionGet();

			return response;
		} catch (Exception e) {
			// Any failure is rethrown as a plain Exception carrying only the message; the original
			// type and cause are not attached.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * @param index
	 * @param docType
	 * @param fields
	 * @param from
	 * @param size
	 * @return 根据多条件查询
	 * @throws Exception
	 */
	@Override
	public SearchResponse searchByFieldsFilter(String index, String docType,
			HashMap fields, int from, int size) throws Exception {
		try {
			BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();

			if (!(fields == null || fields.isEmpty())) {
				Iterator iterator = fields.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					// Term clauses compare stored terms exactly, without analysing the given
					// value; all of them must match.
					queryBuilder.must(QueryBuilders.termQuery(
							(String) entry.getKey(), entry.getValue()));
				}

			}
			// Same from/size paging as the fuzzy search above.
			SearchRequestBuilder requestBuilder = this.getClient()
					.prepareSearch(index)
					.setTypes(docType).setFrom(from)
					.setSize(size);
			if (queryBuilder != null) {
				requestBuilder.setQuery(queryBuilder);
			}

			SearchResponse response = requestBuilder.execute().actionGet();

			return response;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * @param index
	 * @param docType
	 * @param geoFieldName
	 * @param fields
	 * @param point
	 * @param distance
	 * @return 根据地理位置条件查询
	 * @throws Exception
	 */
	@Override
	public SearchResponse searchByGeoDistanceFilter(String index,
			String docType, String geoFieldName, HashMap fields, Point point,
			String distance) throws Exception {
		try {
			// An empty distance is rejected here; a null one fails with a NullPointerException,
			// which the catch below turns into a plain Exception.
			if (distance.isEmpty()) {
				throw new Exception("distance must not be empty");
			}
			BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();

			if (!(fields == null || fields.isEmpty())) {
				Iterator iterator = fields.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					boolQueryBuilder.must(QueryBuilders.fuzzyQuery(
							(String) entry.getKey(), (String) entry.getValue()));
				}

			}
			// The Point's Y is used as latitude and X as longitude; ARC computes distance along
			// the sphere, and the "memory" bounding-box option pre-filters candidates before the
			// exact distance check.
			QueryBuilder filter = QueryBuilders.geoDistanceQuery(geoFieldName)
					.point(point.getY(), point.getX()).distance(distance)
					.optimizeBbox("memory").geoDistance(GeoDistance.ARC);
			SearchRequestBuilder requestBuilder = this.getClient()
					.prepareSearch(index)
					.setTypes(docType);

			requestBuilder.setQuery(boolQueryBuilder);
			// The count covers only the text clauses, which match at least as many documents as
			// the geo filter leaves, capped at 10000; for example, a count of 25000 gives size
			// 10000.
			int size = (int) Math.min(countByQuery(index, docType, boolQueryBuilder), 10000);
			SearchResponse response = requestBuilder.setPostFilter(filter)
					.setSize(size).execute().actionGet();

			return response;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * @param index
	 * @param docType
	 * @param geoFieldName
	 * @param fields
	 * @param point
	 * @param from
	 * @param to
	 * @return 根据地理位置范围条件查询
	 * @throws Exception
	 */
	@Override
	public SearchResponse searchByGeoDistanceRangeFilter(String index,
			String docType, String geoFieldName, HashMap fields, Point point,
			String from, String to) throws Exception {
		try {

			// Both range bounds are required as non-empty distance strings.
			if (from == null || from.isEmpty() || to == null || to.isEmpty()) {
				throw new Exception("params from and to are invalid");
			}
			BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();

			if (!(fields == null || fields.isEmpty())) {
				Iterator iterator = fields.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					boolQueryBuilder.must(QueryBuilders.fuzzyQuery(
							(String) entry.getKey(), (String) entry.getValue()));
				}

			}
			// Keeps points whose distance from the centre lies between from and to, with both ends
			// inclusive.
			QueryBuilder filter = QueryBuilders
					.geoDistanceRangeQuery(geoFieldName,
							new GeoPoint(point.getY(), point.getX()))
					.from(from).to(to).includeLower(true).includeUpper(true)
					.optimizeBbox("memory").geoDistance(GeoDistance.ARC);
			SearchRequestBuilder requestBuilder = this.getClient()
					.prepareSearch(index)
					.setTypes(docType);

			requestBuilder.setQuery(boolQueryBuilder);

			// Same size rule as the distance search: text-clause count capped at 10000.
			int size = (int) Math.min(countByQuery(index, docType, boolQueryBuilder), 10000);
			SearchResponse response = requestBuilder.setPostFilter(filter)
					.setSize(size).execute().actionGet();

			return response;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * @param index
	 * @param docType
	 * @param geoFieldName
	 * @param fields
	 * @param topLeft
	 * @param bottomRight
	 * @return 根据地理位置条件查询
	 * @throws Exception
	 */
	@Override
	public SearchResponse searchByGeoBoundingBoxFilter(String index,
			String docType, String geoFieldName, HashMap fields,
			Point topLeft, Point bottomRight) throws Exception {
		try {

			BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();

			if (!(fields == null || fields.isEmpty())) {
				Iterator iterator = fields.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					boolQueryBuilder.must(QueryBuilders.fuzzyQuery(
							(String) entry.getKey(), (String) entry.getValue()));
				}

			}
			// setCorners takes top, left, bottom, right, so topLeft supplies the maximum latitude
			// and the western longitude, and bottomRight supplies the rest.
			QueryBuilder filter = QueryBuilders.geoBoundingBoxQuery(geoFieldName)
					.setCorners(topLeft.getY(), topLeft.getX(),
							bottomRight.getY(), bottomRight.getX());
			SearchRequestBuilder requestBuilder = this.getClient()
					.prepareSearch(index)
					.setTypes(docType);

			requestBuilder.setQuery(boolQueryBuilder);
			// Same size rule: text-clause count capped at 10000.
			int size = (int) Math.min(countByQuery(index, docType, boolQueryBuilder), 10000);
			SearchResponse response = requestBuilder.setPostFilter(filter)
					.setSize(size).execute().actionGet();

			return response;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * @param index
	 * @param docType
	 * @param geoFieldName
	 * @param fields
	 * @param points
	 * @return 根据地理位置条件查询
	 * @throws Exception
	 */
	@Override
	public SearchResponse searchByGeoPolygonFilter(String index,
			String docType, String geoFieldName, HashMap fields,
			ArrayList<Point> points) throws Exception {
		try {

			BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();

			if (!(fields == null || fields.isEmpty())) {
				Iterator iterator = fields.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					boolQueryBuilder.must(QueryBuilders.fuzzyQuery(
							(String) entry.getKey(), (String) entry.getValue()));
				}
			}

			List<GeoPoint> list = new ArrayList<GeoPoint>();
			// Each vertex becomes a GeoPoint with Y as latitude and X as longitude, kept in the
			// given order.
			for (int i = 0; i < points.size(); i++) {
				list.add(new GeoPoint(points.get(i).getY(), points.get(i).getX()));
			}
			GeoPolygonQueryBuilder filter = QueryBuilders.geoPolygonQuery(geoFieldName, list);

			SearchRequestBuilder requestBuilder = this.getClient()
					.prepareSearch(index)
					.setTypes(docType);

			requestBuilder.setQuery(boolQueryBuilder);
			// Same size rule: text-clause count capped at 10000.
			int size = (int) Math.min(countByQuery(index, docType, boolQueryBuilder), 10000);
			SearchResponse response = requestBuilder.setPostFilter(filter)
					.setSize(size).execute().actionGet();

			return response;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * @param index
	 * @param docType
	 * @param geoFieldName
	 * @param fields
	 * @param type
	 * @param points
	 * @return 根据地理位置条件查询
	 * @throws Exception
	 */
	@Override
	public SearchResponse searchByGeoShapeFilter(String index,
			String docType, String geoFieldName, HashMap fields, String type,
			ArrayList<Point> points) throws Exception {
		try {
			GeoShapeQueryBuilder builder = null;

			BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
			if (!(fields == null || fields.isEmpty())) {
				Iterator iterator = fields.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = (Map.Entry) iterator.next();
					boolQueryBuilder.must(QueryBuilders.fuzzyQuery(
							(String) entry.getKey(), (String) entry.getValue()));
				}

			}

			// "point" (in any letter case) needs exactly one point and matches shapes that
			// intersect it.
			if ("point".equals(type.toLowerCase())) {
				if (points.size() != 1) {
					throw new Exception("points size must be 1");
				}

				builder = QueryBuilders
						.geoShapeQuery(
								geoFieldName,
								new PointBuilder().coordinate(new Coordinate(
										points.get(0).getX(), points.get(0)
												.getY()))).relation(
								ShapeRelation.INTERSECTS);
			} else if ("envelope".equals(type.toLowerCase())) {
				if (points.size() != 2) {
					throw new Exception("points size must be 2");
				}

				// The envelope's first corner is points[1] and its second is points[0], each given
				// as (X, Y); WITHIN keeps only shapes lying inside the box.
				builder = QueryBuilders
						.geoShapeQuery(
								geoFieldName,
								new EnvelopeBuilder(new Coordinate(points.get(1).getX(), points.get(1).getY()), new Coordinate(
										points.get(0).getX(), points.get(0).getY())))
						.relation(ShapeRelation.WITHIN);
			}
			// Any type other than point or envelope leaves builder null and is rejected here; a
			// null type fails earlier at toLowerCase.
			if (builder == null) {
				throw new Exception("filter is invalid");
			}

			SearchRequestBuilder requestBuilder = this.getClient()
					.prepareSearch(index)
					.setTypes(docType);

			requestBuilder.setQuery(boolQueryBuilder);
			// Same size rule: text-clause count capped at 10000.
			int size = (int) Math.min(countByQuery(index, docType, boolQueryBuilder), 10000);
			SearchResponse response = requestBuilder.setPostFilter(builder)
					.setSize(size).execute().actionGet();

			return response;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * @param indexName
	 * @param indexType
	 * @param layer
	 * @param layerValue
	 * @param columnRow
	 * @param columnRowValue
	 * @return 查询具体点的数据
	 * @throws Exception
	 */
	@Override
	public SearchResponse searchHotPoint(String indexName, String indexType,
			String layer, String layerValue, String columnRow,
			String columnRowValue) throws Exception {
		try {
			// Both match clauses must hit: the layer field with its value, and the column/row
			// field with its value.
			QueryBuilder queryBuilder = QueryBuilders
					.boolQuery()
					.must(QueryBuilders.matchQuery(layer, layerValue))
					.must(QueryBuilders.matchQuery(columnRow, columnRowValue));
			SearchRequestBuilder requestBuilder = this.getClient()
					.prepareSearch(indexName)
					.setTypes(indexType);
			if (queryBuilder != null) {
				requestBuilder.setQuery(queryBuilder);
			}
			// No size is set, so the server's default page size limits the hits returned.
			SearchResponse response = requestBuilder.execute()
					.actionGet();

			return response;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param path
	 * @throws IOException
	 * @description 将索引库通过scroll形式导出到指定文件，每行一条json
	 */
	@Override
	public void exportData(String indexName, String docType, String path)
			throws IOException {
		// The output file is created, or overwritten if it already exists.
		File outFile = new File(path);
		FileOutputStream out = new FileOutputStream(outFile);
		try {
			// Scrolls all documents with a 600000 ms keep-alive per page and 1000 hits per page.
			SearchResponse scrollResp = getClient().prepareSearch(indexName)
					.setTypes(docType).setSearchType(SearchType.DEFAULT)
					.setScroll(new TimeValue(600000))
					.setQuery(QueryBuilders.matchAllQuery()).setSize(1000)
					.execute().actionGet();

			boolean flag = true;

			while (flag) {
				SearchHit[] searchHits = scrollResp.getHits().hits();

				long len = searchHits.length;

				// An empty page ends the loop after the current, empty, pass.
				if (len == 0) {
					flag = false;
				}
				// 遍历搜索命中的数据，可以在这里自定义业务

				for (SearchHit sh : searchHits) {
					// Writes only the source as one JSON line, encoded with the platform default
					// charset; ids are not written, so importData gives the documents new ids.
					out.write((JSON.toJSONString(sh.getSource()) + "\n")
							.getBytes());
				}

				// The next page is fetched only while the last page was non-empty.
				if (flag) {
					scrollResp = getClient()
							.prepareSearchScroll(scrollResp.getScrollId())
							.setScroll(new TimeValue(600000)).execute().actionGet();
				}
			}
		} finally {
			// A failure while closing the file is printed, not thrown, so it cannot hide an
			// exception from the export itself.
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * @param indexName
	 * @param docType
	 * @param path
	 * @throws Exception
	 * @description 导入json数据文件进入指定索引库
	 */
	@Override
	public void importData(String indexName, String docType, String path)
			throws Exception {
		File inFile = new File(path);
		BufferedReader reader = new BufferedReader(new FileReader(inFile));
		try {
			// Each line is indexed by its own request with a generated id and no forced refresh.
			String line = reader.readLine();
			while (line != null) {
				saveDoc(indexName, docType, line);
				line = reader.readLine();
			}
		} finally {
			// The reader is closed even when a save throws partway through the file.
			reader.close();
		}
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param queryBuilder
	 * @param pageSize
	 * @param timeout
	 * @return scroll结果
	 * @throws Exception
	 */
	@Override
	public ScrollResult scrollResult(String indexName, String docType,
			QueryBuilder queryBuilder, int pageSize, long timeout)
			throws Exception {
		// Runs the first page here; timeout is the scroll keep-alive in milliseconds and pageSize
		// the hits per page.
		SearchResponse scrollResp = getClient().prepareSearch(indexName)
				.setTypes(docType).setSearchType(SearchType.DEFAULT)
				.setScroll(new TimeValue(timeout)).setQuery(queryBuilder)
				.setSize(pageSize).execute().actionGet();
		// ScrollResult receives the client, this first response and the same timeout, so it can
		// keep scrolling.
		return new ScrollResult(getClient(), scrollResp, timeout);
	}

	/**
	 * @return ES客户端
	 */
	public Client getClient() {
		return elasticSearchClient;
	}

	/**
	 * @throws Exception
	 */
	@Override
	public void close() throws Exception {
		// Closing goes through the manager, which holds the client built in init.
		this.getManager().close();
	}

	/**
	 * @param indexName
	 * @param docType
	 * @param queryBuilder
	 * @param builders
	 * @return 聚合查询
	 * @throws Exception
	 */
	@Override
	public Map<String, Aggregation> aggregate(String indexName,
			String docType, QueryBuilder queryBuilder,
			AggregationBuilder... builders) throws Exception {
		SearchRequestBuilder requestBuilder = this.getClient()
				.prepareSearch().setIndices(indexName)
				.setTypes(docType);
		if (queryBuilder != null) {
			requestBuilder.setQuery(queryBuilder);
		}
		// Every builder is added to the same request; with none given, no aggregation is
		// requested.
		for (AggregationBuilder builder : builders) {
			requestBuilder.addAggregation(builder);
		}
		SearchResponse response = requestBuilder.get();
		// Results are keyed by each aggregation's name.
		return response.getAggregations().asMap();
	}
}
