/*
 * Wraps an Elasticsearch client to manage indices rather than documents: creating and deleting
 * indices, putting and reading type mappings, checking existence, listing indices and changing
 * settings. Every call goes through the admin API of the single client held in the field and
 * blocks on get(). The boolean methods report the cluster's acknowledgement. The client arrives
 * through the constructor or setClient and is closed by close.
 */
package com.synevex.sdk.cloudindexdb;

import com.carrotsearch.hppc.cursors.ObjectObjectCursor;

import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.action.admin.indices.mapping.get.GetFieldMappingsResponse.FieldMappingMetaData;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 索引管理：建立、删除索引和索引结构
 */
public class CloudIndexManager implements ICloudIndexManager {
	private static final Logger log = LoggerFactory.getLogger(CloudIndexManager.class);

	private Client client;

	public CloudIndexManager(Client client) {
		this.client = client;
	}

	private IndicesAdminClient indices() {
		return client.admin().indices();
	}

	@Override
	public Map<String, Object> getMapping(String indexName, String type) throws Exception {
		// The response is keyed first by index, then by type, and either level may be missing.
		ImmutableOpenMap<String, MappingMetaData> mappings = indices().prepareGetMappings(indexName).setTypes(type).get()
				.getMappings().get(indexName);
		// Null when the index or the type has no mapping.
		MappingMetaData mapping = mappings == null ? null : mappings.get(type);
		return mapping == null ? null : mapping.sourceAsMap();
	}

	@Override
	public boolean createIndex(String indexName, int shards, int replicas) throws Exception {
		// Shard and replica counts become index settings; for example, 1 and 0 give a single-shard
		// index with no copies.
		Settings settings = Settings.builder().put("number_of_shards", shards)
				.put("number_of_replicas", replicas).build();
		// True only when the cluster acknowledged the creation.
		return indices().prepareCreate(indexName).setSettings(settings).get().isAcknowledged();
	}

	@Override
	public boolean createMapping(String indexName, String type, Map<String, Object> mappingsMap) throws Exception {
		return indices().preparePutMapping(indexName).setType(type).setSource(mappingsMap).get().isAcknowledged();
	}

	@Override
	public boolean createMapping(String indexName, String type, String mappingsMap) throws Exception {
		// Same as the map form, except the mapping arrives as JSON text.
		return indices().preparePutMapping(indexName).setType(type).setSource(mappingsMap, XContentType.JSON).get()
				.isAcknowledged();
	}

	@Override
	public boolean deleteIndex(String indexName) throws Exception {
		return indices().prepareDelete(indexName).get().isAcknowledged();
	}

	/**
	 * Elasticsearch 5 不能删除索引结构，返回false
	 */
	@Override
	public boolean deleteMapping(String indexName, String type) throws Exception {
		// Only logs a warning; nothing in the cluster changes.
		log.warn("elasticsearch 5 can not delete the mapping [{}] of index [{}].", type, indexName);
		return false;
	}

	@Override
	public void closeClient(Client client) {
		// Closes whichever client is passed in, which need not be the one this manager holds.
		client.close();
	}

	@Override
	public void close() {
		closeClient(client);
	}

	@Override
	public void setClient(Client client) throws Exception {
		// Replaces the client without closing the previous one.
		this.client = client;
	}

	@Override
	public Map<String, Object> getFiledMapping(String indexName, String type, String field) throws Exception {
		FieldMappingMetaData mapping = indices().prepareGetFieldMappings(indexName).setTypes(type).setFields(field)
				.get().fieldMappings(indexName, type, field);
		// Null when the index, type or field has no mapping.
		return mapping == null ? null : mapping.sourceAsMap();
	}

	@Override
	public boolean existIndex(String indexName) {
		return indices().prepareExists(indexName).get().isExists();
	}

	@Override
	public boolean existMapping(String indexName, String type) throws Exception {
		return indices().prepareTypesExists(indexName).setTypes(type).get().isExists();
	}

	@Override
	public String[] getIndexs() {
		// Reads the names of all concrete indices from the cluster state through the cluster admin
		// API, not the indices one.
		return client.admin().cluster().prepareState().get().getState().getMetaData().getConcreteAllIndices();
	}

	@Override
	public Map<String, String[]> getMappings(String... indexName) {
		GetMappingsResponse response = indices().prepareGetMappings(indexName).get();
		Map<String, String[]> map = new HashMap<String, String[]>();
		// Each entry maps an index name to the names of its mapped types.
		for (ObjectObjectCursor<String, ImmutableOpenMap<String, MappingMetaData>> entry : response.getMappings()) {
			map.put(entry.key, entry.value.keys().toArray(String.class));
		}
		return map;
	}

	@Override
	public void updateSetting(Map<String, String> map, String indexName) {
		// Applies the given key-value pairs as settings of one index; the acknowledgement is not
		// checked.
		indices().prepareUpdateSettings(indexName).setSettings(Settings.builder().put(map)).get();
	}
}
