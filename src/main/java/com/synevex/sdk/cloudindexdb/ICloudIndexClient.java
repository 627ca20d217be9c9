/*
 * Declares the document-level operations of an index client: saving, updating, upserting and
 * deleting documents; fetching, counting and searching them by query, filter, field or geometry;
 * reading long results in pages; bulk writes; export and import; and aggregations. Documents
 * travel as maps, JSON text or XContent builders, queries and filters as Elasticsearch
 * QueryBuilders, and sorting as optional SortBuilders. Index and mapping administration belongs to
 * the ICloudIndexManager that getManager returns, which CloudIndexManager implements. A client
 * receives its cluster settings through setConfig and is released with close.
 */
package com.synevex.sdk.cloudindexdb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.index.VersionType;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.sort.SortBuilder;

/**
 * 索引客户端接口
 */
public interface ICloudIndexClient {

	/**
	 * Takes the cluster name, node addresses and transportSniff flag held in
	 * CloudIndexClientConfig.
	 */
	void setConfig(CloudIndexClientConfig config) throws Exception;

	/**
	 * Each saveDoc form names the index and the document type, and takes the document as an
	 * XContent builder, a map or JSON text. Forms with an id argument name the document's id, and
	 * every form returns a String.
	 */
	String saveDoc(String indexName, String docType, XContentBuilder builder, boolean refresh) throws Exception;

	String saveDoc(String indexName, String docType, Map<String, Object> doc, boolean refresh) throws Exception;

	String saveDoc(String indexName, String docType, String id, Map<String, Object> doc, boolean refresh) throws Exception;

	/**
	 * Adds an Elasticsearch VersionType and a version number to the save.
	 */
	String saveDoc(String indexName, String docType, String id, Map<String, Object> doc, boolean refresh, VersionType vt, long version) throws Exception;

	String saveDoc(String indexName, String docType, String docJson, boolean refresh) throws Exception;

	String saveDoc(String indexName, String docType, String id, String docJson, boolean refresh) throws Exception;

	/**
	 * The same save forms, without the refresh flag.
	 */
	String saveDoc(String indexName, String docType, XContentBuilder builder) throws Exception;

	String saveDoc(String indexName, String docType, Map<String, Object> doc) throws Exception;

	String saveDoc(String indexName, String docType, String id, Map<String, Object> doc) throws Exception;

	String saveDoc(String indexName, String docType, String docJson) throws Exception;

	String saveDoc(String indexName, String docType, String id, String docJson) throws Exception;

	/**
	 * A document is updated either from a map of fields or from a script string, with or without
	 * the refresh flag.
	 */
	boolean updateDoc(String indexName, String docType, String id, Map<String, Object> map, boolean refresh) throws Exception;

	boolean updateDoc(String indexName, String docType, String id, Map<String, Object> map) throws Exception;

	boolean updateDoc(String indexName, String docType, String id, String script, boolean refresh) throws Exception;

	boolean updateDoc(String indexName, String docType, String id, String script) throws Exception;

	/**
	 * Takes an update map and an insert map, one for each side of an upsert.
	 */
	boolean upsertDoc(String indexName, String docType, String id, Map<String, Object> updateMap, Map<String, Object> insertMap, boolean refresh) throws Exception;

	boolean upsertDoc(String indexName, String docType, String id, Map<String, Object> updateMap, Map<String, Object> insertMap) throws Exception;

	boolean deleteDoc(String indexName, String docType, String id) throws Exception;

	boolean deleteDoc(String indexName, String docType, String id, boolean refresh) throws Exception;

	boolean deleteDocByQuery(String indexName, String docType, QueryBuilder queryBuilder) throws Exception;

	Map<String, Object> getDocByID(String indexName, String docType, String id) throws Exception;

	long getDocCount(String indexName, String docType, QueryBuilder qb) throws Exception;

	long getDocCount(String indexName, String docType) throws Exception;

	/**
	 * The search forms differ only in what they accept: a filter, a query or both, an optional
	 * size, or from plus size for paging. The SortBuilder varargs may be left empty.
	 */
	List<Map<String, Object>> searchByFilter(String indexName, String docType, QueryBuilder filter, SortBuilder... sort) throws Exception;

	/**
	 * Size is a boxed Integer here, so it can be null; the paging forms take primitive ints for
	 * from and size.
	 */
	List<Map<String, Object>> searchByFilter(String indexName, String docType, QueryBuilder filter, Integer size, SortBuilder... sort) throws Exception;

	List<Map<String, Object>> searchByQuery(String indexName, String docType, QueryBuilder queryBuilder, SortBuilder... sort) throws Exception;

	List<Map<String, Object>> searchByQuery(String indexName, String docType, QueryBuilder queryBuilder, Integer size, SortBuilder... sort) throws Exception;

	long countByQuery(String indexName, String docType, QueryBuilder query) throws Exception;

	long countByQueryAndFilter(String indexName, String docType, QueryBuilder query, QueryBuilder filter) throws Exception;

	List<Map<String, Object>> searchByQuery(String indexName, String docType, QueryBuilder queryBuilder, QueryBuilder filter, SortBuilder... sort) throws Exception;

	List<Map<String, Object>> searchByQuery(String indexName, String docType, QueryBuilder queryBuilder, QueryBuilder filter, Integer size, SortBuilder... sort) throws Exception;

	List<Map<String, Object>> searchByQuery(String indexName, String docType, QueryBuilder queryBuilder, QueryBuilder filter, int from, int size, SortBuilder... sort) throws Exception;

	List<Map<String, Object>> searchByFilter(String indexName, String docType, QueryBuilder filter, int from, int size, SortBuilder... sort) throws Exception;

	long countByFilter(String indexName, String docType, QueryBuilder filter) throws Exception;

	/**
	 * Both splitter methods take a query, a splitSize and optional sorting, and return a list of
	 * maps.
	 */
	List<Map<String, Object>> getSplitterBySearchAfter(String index, String type, QueryBuilder queryBuilder, int splitSize, SortBuilder... sort) throws Exception;

	List<Map<String, Object>> getSplitterByScroll(String index, String type, QueryBuilder queryBuilder, int splitSize, SortBuilder... sort) throws Exception;

	Map<String, Object> get(String index, String type, QueryBuilder queryBuilder, int position, SortBuilder... sort) throws Exception;

	List<Map<String, Object>> searchByQuery(String indexName, String docType, QueryBuilder queryBuilder, int from, int size, SortBuilder... sort) throws Exception;

	/**
	 * The returned manager carries the index-level operations such as creating indices and
	 * mappings.
	 */
	ICloudIndexManager getManager();

	/**
	 * Bulk methods return a Map from Integer to Boolean. bulkRequest takes prepared IndexRequests
	 * in an array, while the others take documents as a list of maps.
	 */
	Map<Integer, Boolean> bulkRequest(String index, String docType, IndexRequest[] requests);

	Map<Integer, Boolean> bulkUpsert(String index, String docType, List<Map<String, Object>> list) throws Exception;

	Map<Integer, Boolean> bulkUpsert(String index, String docType, List<Map<String, Object>> list, boolean refresh) throws Exception;

	Map<Integer, Boolean> bulkUpdate(String index, String docType, List<Map<String, Object>> list, boolean refresh);

	Map<Integer, Boolean> bulkUpdate(String index, String docType, List<Map<String, Object>> list);

	Map<Integer, Boolean> bulkIndex(String index, String docType, List<Map<String, Object>> list, boolean refresh) throws Exception;

	Map<Integer, Boolean> bulkIndex(String index, String docType, List<Map<String, Object>> list, boolean refresh, VersionType vt, long version) throws Exception;

	Map<Integer, Boolean> bulkIndex(String index, String docType, List<Map<String, Object>> list) throws Exception;

	/**
	 * The field searches take a raw HashMap of fields plus from and size, and return the raw
	 * SearchResponse instead of maps.
	 */
	SearchResponse searchByFieldFuzzyLikeFilter(String index, String docType, HashMap fields, int from, int size) throws Exception;

	SearchResponse searchByFieldsFilter(String index, String docType, HashMap fields, int from, int size) throws Exception;

	/**
	 * Geo searches name the geo field, take the same fields map and mark out an area with Point
	 * values: a centre and a distance, a centre and a distance range, two corners, a polygon's
	 * points, or a shape type with its points. Distances are passed as strings.
	 */
	SearchResponse searchByGeoDistanceFilter(String index, String docType, String geoFieldName, HashMap fields, Point point, String distance) throws Exception;

	SearchResponse searchByGeoDistanceRangeFilter(String index, String docType, String geoFieldName, HashMap fields, Point point, String from, String to) throws Exception;

	SearchResponse searchByGeoBoundingBoxFilter(String index, String docType, String geoFieldName, HashMap fields, Point topLeft, Point bottomRight) throws Exception;

	SearchResponse searchByGeoPolygonFilter(String index, String docType, String geoFieldName, HashMap fields, ArrayList<Point> points) throws Exception;

	SearchResponse searchByGeoShapeFilter(String index, String docType, String geoFieldName, HashMap fields, String type, ArrayList<Point> points) throws Exception;

	SearchResponse searchHotPoint(String indexName, String indexType, String layer, String layerValue, String columnRow, String columnRowValue) throws Exception;

	/**
	 * Export writes to the given path and import reads from it; export declares only IOException.
	 */
	void exportData(String indexName, String docType, String path) throws IOException;

	void importData(String indexName, String docType, String path) throws Exception;

	/**
	 * Returns a ScrollResult, whose next() yields one page of documents at a time, each tagged
	 * with _index_id, and then null once the pages run out.
	 */
	ScrollResult scrollResult(String indexName, String docType, QueryBuilder queryBuilder, int pageSize, long timeout) throws Exception;

	void close() throws Exception;

	Map<String, Aggregation> aggregate(String indexName, String docType, QueryBuilder queryBuilder, AggregationBuilder... builders) throws Exception;
}
