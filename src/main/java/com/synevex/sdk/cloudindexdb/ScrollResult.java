/*
 * Reads a scroll search one page at a time. Each next() returns the hits of the response it holds,
 * then fetches the following page, which keeps the scroll alive for the timeout. An empty page
 * ends the scroll and clears it on the cluster.
 */
package com.synevex.sdk.cloudindexdb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.search.SearchHit;

/**
 * scroll查询的结果，按页读取
 */
public class ScrollResult {

	private Client client;

	private SearchResponse response;

	private long timeout;

	public ScrollResult(Client client, SearchResponse response, long timeout) {
		this.client = client;
		this.response = response;
		this.timeout = timeout;
	}

	/**
	 * @return 下一页文档，每个带"_index_id"；没有更多时返回null
	 */
	public List<Map<String, Object>> next() {
		// Null once the scroll has ended, so further calls return null without contacting the
		// cluster.
		if (response == null) {
			return null;
		}
		SearchHit[] hits = response.getHits().getHits();
		String scrollId = response.getScrollId();
		if (hits.length == 0) {
			client.prepareClearScroll().addScrollId(scrollId).get();
			response = null;
			return null;
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (SearchHit hit : hits) {
			Map<String, Object> map = hit.getSource();
			// Adds the hit's id to its source map under _index_id.
			map.put("_index_id", hit.getId());
			list.add(map);
		}
		// TimeValue reads the timeout as milliseconds.
		response = client.prepareSearchScroll(scrollId).setScroll(new TimeValue(timeout)).get();
		return list;
	}
}
