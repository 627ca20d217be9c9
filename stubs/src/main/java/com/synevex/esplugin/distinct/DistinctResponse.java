/*
 * Stand-in for the answer of the maker's Elasticsearch "distinct" plug-in (see DistinctBuilder).
 */
package com.synevex.esplugin.distinct;

import java.util.List;

public class DistinctResponse {

	private final List<String> list;

	public DistinctResponse(List<String> list) {
		this.list = list;
	}

	/** @return the distinct values, in the order first found */
	public List<String> getList() {
		return list;
	}
}
