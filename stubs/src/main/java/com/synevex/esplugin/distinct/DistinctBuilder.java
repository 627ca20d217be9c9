/*
 * Stand-in for the maker's Elasticsearch "distinct" plug-in, which no registry serves: reads,
 * with the real client, every value of one field of an index's type and answers the distinct
 * first-group captures of a regular expression over them.
 */
package com.synevex.esplugin.distinct;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;

public class DistinctBuilder {

	private static final TimeValue KEEP_ALIVE = TimeValue.timeValueMinutes(1);

	private final Client client;

	private String[] indices;

	private String type;

	private String field;

	private String reg;

	public DistinctBuilder(Client client) {
		this.client = client;
	}

	public DistinctBuilder setIndices(String... indices) {
		this.indices = indices;
		return this;
	}

	public DistinctBuilder setType(String type) {
		this.type = type;
		return this;
	}

	public DistinctBuilder setField(String field) {
		this.field = field;
		return this;
	}

	public DistinctBuilder setReg(String reg) {
		this.reg = reg;
		return this;
	}

	public DistinctResponse get() {
		Pattern pattern = Pattern.compile(reg);
		Set<String> values = new LinkedHashSet<String>();
		SearchResponse response = client.prepareSearch(indices).setTypes(type).setQuery(QueryBuilders.existsQuery(field))
				.setFetchSource(field, null).setScroll(KEEP_ALIVE).setSize(1000).get();
		while (response.getHits().getHits().length > 0) {
			for (SearchHit hit : response.getHits().getHits()) {
				Object value = hit.getSource().get(field);
				Matcher matcher = pattern.matcher(String.valueOf(value));
				if (matcher.matches()) {
					values.add(matcher.group(1));
				}
			}
			response = client.prepareSearchScroll(response.getScrollId()).setScroll(KEEP_ALIVE).get();
		}
		client.prepareClearScroll().addScrollId(response.getScrollId()).get();
		return new DistinctResponse(new ArrayList<String>(values));
	}
}
