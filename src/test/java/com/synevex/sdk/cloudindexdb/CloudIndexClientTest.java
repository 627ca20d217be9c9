/*
 * Exercises the Elasticsearch index client and its manager against the test cluster. connect runs
 * once and stores the client and manager in static fields that all tests share. Each test uses its
 * own index name, created through createIndex with one fixed mapping, and fill adds five
 * documents. The tests cover saving, updating, upserting and deleting documents, paged and sorted
 * searches, counts, splitters and scrolling. They also cover searches past the 10000-hit window,
 * bulk writes with export and import, geo searches and their argument checks, and index and
 * mapping management.
 */
package com.synevex.sdk.cloudindexdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.synevex.hosts.Hosts;
import com.synevex.sdk.TestHosts;
import com.synevex.sdk.cloudfs.smallfile.IndexClientUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.VersionType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.max.Max;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.junit.BeforeClass;
import org.junit.Test;

public class CloudIndexClientTest {

	/**
	 * The one mapping type used by every index in these tests.
	 */
	private static final String TYPE = "doc";

	private static ICloudIndexClient client;

	private static ICloudIndexManager manager;

	@BeforeClass
	public static void connect() throws Exception {
		Hosts hosts = TestHosts.get();
		IndexClientUtil util = new IndexClientUtil();
		// Built once for the class from the cluster address and name in TestHosts.
		util.connection(hosts.esAddress(), hosts.esCluster);
		client = util.getClient();
		manager = client.getManager();
	}

	/**
	 * Every test passes its own name, since createIndex must report true. name is a keyword for
	 * exact terms and sorting, size an integer for ranges, text is analyzed for fuzzy search,
	 * place is a geo_point and area a geo_shape.
	 */
	private static void createIndex(String index) throws Exception {
		assertTrue(manager.createIndex(index, 1, 0));
		assertTrue(manager.createMapping(index, TYPE, "{\"" + TYPE + "\":{\"properties\":{"
				+ "\"name\":{\"type\":\"keyword\"},\"size\":{\"type\":\"integer\"},\"text\":{\"type\":\"text\"},"
				+ "\"place\":{\"type\":\"geo_point\"},\"area\":{\"type\":\"geo_shape\"}}}}"));
	}

	private static Map<String, Object> doc(String name, int size) {
		Map<String, Object> doc = new HashMap<String, Object>();
		doc.put("name", name);
		doc.put("size", size);
		// The "file <name>" text is what the fuzzy search for "fila" matches.
		doc.put("text", "file " + name);
		return doc;
	}

	/** five documents a..e of sizes 1..5, ids "a".."e" */
	private static void fill(String index) throws Exception {
		createIndex(index);
		for (int i = 0; i < 5; i++) {
			String name = String.valueOf((char) ('a' + i));
			// The name doubles as the document id, so getDocByID(index, TYPE, "c") finds c.
			client.saveDoc(index, TYPE, name, doc(name, i + 1), true);
		}
	}

	/**
	 * Keeps the order of the list, so sorted results can be compared as lists.
	 */
	private static List<Object> names(List<Map<String, Object>> docs) {
		List<Object> names = new ArrayList<Object>();
		for (Map<String, Object> doc : docs) {
			names.add(doc.get("name"));
		}
		return names;
	}

	private static List<Object> names(SearchResponse response) {
		List<Object> names = new ArrayList<Object>();
		for (SearchHit hit : response.getHits().getHits()) {
			names.add(hit.getSource().get("name"));
		}
		// Hit order is sorted away here, so only the set of names is compared; the raw List cast
		// lets Collections.sort take a List of Object.
		Collections.sort((List) names);
		return names;
	}

	@Test
	public void documentsAreSavedUpdatedUpsertedAndDeleted() throws Exception {
		String index = "docs";
		createIndex(index);
		// With no id given, saveDoc returns the generated one.
		String a = client.saveDoc(index, TYPE, doc("a", 1), true);
		client.saveDoc(index, TYPE, "b", "{\"name\":\"b\",\"size\":2}", true);
		String c = client.saveDoc(index, TYPE,
				XContentFactory.jsonBuilder().startObject().field("name", "c").field("size", 3).endObject(), true);
		// External versioning at 5: the write at version 3 below is rejected and size stays 4.
		client.saveDoc(index, TYPE, "d", doc("d", 4), true, VersionType.EXTERNAL, 5);
		assertThrows(Exception.class, () -> client.saveDoc(index, TYPE, "d", doc("d", 40), true, VersionType.EXTERNAL, 3));
		assertEquals("c", client.getDocByID(index, TYPE, c).get("name"));
		assertEquals(4, client.getDocByID(index, TYPE, "d").get("size"));
		assertEquals(4, client.getDocCount(index, TYPE));

		Map<String, Object> change = new HashMap<String, Object>();
		change.put("size", 10);
		assertTrue(client.updateDoc(index, TYPE, a, change, true));
		// A script source adds 5 to b's size: 2 + 5 = 7.
		assertTrue(client.updateDoc(index, TYPE, "b", "ctx._source.size += 5", true));
		assertEquals(10, client.getDocByID(index, TYPE, a).get("size"));
		assertEquals(7, client.getDocByID(index, TYPE, "b").get("size"));

		// e does not exist yet, so the full document with size 5 is inserted; the identical call
		// below finds it and applies the change, so size becomes 10.
		assertTrue(client.upsertDoc(index, TYPE, "e", change, doc("e", 5), true));
		assertEquals(5, client.getDocByID(index, TYPE, "e").get("size"));
		assertTrue(client.upsertDoc(index, TYPE, "e", change, doc("e", 5), true));
		assertEquals(10, client.getDocByID(index, TYPE, "e").get("size"));

		// a (10 from updateDoc) and e (10 from the second upsert).
		assertEquals(2, client.getDocCount(index, TYPE, QueryBuilders.termQuery("size", 10)));
		assertTrue(client.deleteDocByQuery(index, TYPE, QueryBuilders.termQuery("size", 10)));
		assertNull(client.getDocByID(index, TYPE, "e"));
		assertTrue(client.deleteDoc(index, TYPE, "b", true));
		// b is gone already, so the second delete reports false.
		assertFalse(client.deleteDoc(index, TYPE, "b", true));
		assertEquals(Arrays.asList("c", "d"), names(client.searchByQuery(index, TYPE, QueryBuilders.matchAllQuery(),
				SortBuilders.fieldSort("name"))));
	}

	@Test
	public void searchesPageSortCountAndSplit() throws Exception {
		String index = "search";
		fill(index);
		List<Map<String, Object>> all = client.searchByQuery(index, TYPE, QueryBuilders.matchAllQuery(),
				SortBuilders.fieldSort("size").order(SortOrder.DESC));
		assertEquals(Arrays.asList("e", "d", "c", "b", "a"), names(all));
		// Each result map carries the document's id under "_index_id".
		assertEquals("e", all.get(0).get("_index_id"));
		// A size of 2 with ascending size order gives the two smallest, a and b.
		assertEquals(Arrays.asList("a", "b"), names(client.searchByQuery(index, TYPE, QueryBuilders.matchAllQuery(), 2,
				SortBuilders.fieldSort("size"))));
		// From 1, size 2: skipping a leaves b and c.
		assertEquals(Arrays.asList("b", "c"), names(client.searchByQuery(index, TYPE, QueryBuilders.matchAllQuery(), 1, 2,
				SortBuilders.fieldSort("size"))));
		assertEquals(Arrays.asList("c", "d"), names(client.searchByFilter(index, TYPE,
				QueryBuilders.rangeQuery("size").from(3).to(4), SortBuilders.fieldSort("size"))));
		// gte(3) matches c, d, e; from 1, size 1 gives d.
		assertEquals(Arrays.asList("d"), names(client.searchByFilter(index, TYPE,
				QueryBuilders.rangeQuery("size").gte(3), 1, 1, SortBuilders.fieldSort("size"))));
		assertEquals(Arrays.asList("e"), names(client.searchByFilter(index, TYPE,
				QueryBuilders.rangeQuery("size").gte(3), 1, SortBuilders.fieldSort("size").order(SortOrder.DESC))));
		assertEquals(Arrays.asList("d", "e"), names(client.searchByQuery(index, TYPE, QueryBuilders.matchAllQuery(),
				QueryBuilders.rangeQuery("size").gte(4), SortBuilders.fieldSort("size"))));
		assertEquals(Arrays.asList("d"), names(client.searchByQuery(index, TYPE, QueryBuilders.matchAllQuery(),
				QueryBuilders.rangeQuery("size").gte(4), 1, SortBuilders.fieldSort("size"))));
		// gte(3) matches c, d, e in size order; from 2 leaves only e, though up to 5 were asked
		// for.
		assertEquals(Arrays.asList("e"), names(client.searchByQuery(index, TYPE, QueryBuilders.matchAllQuery(),
				QueryBuilders.rangeQuery("size").gte(3), 2, 5, SortBuilders.fieldSort("size"))));

		assertEquals(3, client.countByQuery(index, TYPE, QueryBuilders.rangeQuery("size").lte(3)));
		assertEquals(2, client.countByFilter(index, TYPE, QueryBuilders.rangeQuery("size").gt(3)));
		// lte(3) matches a, b, c, and the term filter keeps only b.
		assertEquals(1, client.countByQueryAndFilter(index, TYPE, QueryBuilders.rangeQuery("size").lte(3),
				QueryBuilders.termQuery("name", "b")));

		// With 2, the result is every second document in size order, a, c and e; with 1 below, all
		// five come back.
		assertEquals(Arrays.asList("a", "c", "e"), names(client.getSplitterBySearchAfter(index, TYPE,
				QueryBuilders.matchAllQuery(), 2, SortBuilders.fieldSort("size"))));
		assertEquals(5, client.getSplitterBySearchAfter(index, TYPE, QueryBuilders.matchAllQuery(), 1).size());
		assertEquals(Arrays.asList("a", "c", "e"), names(client.getSplitterByScroll(index, TYPE,
				QueryBuilders.matchAllQuery(), 2, SortBuilders.fieldSort("size"))));
		// Position 3 in ascending size order (a=0, b=1, c=2, d=3) is d.
		assertEquals("d", client.get(index, TYPE, QueryBuilders.matchAllQuery(), 3, SortBuilders.fieldSort("size"))
				.get("name"));

		// Pages of 2 with a 60000 keep-alive: 5 documents give pages of 2, 2 and 1, then next()
		// returns null.
		ScrollResult scroll = client.scrollResult(index, TYPE, QueryBuilders.matchAllQuery(), 2, 60000);
		List<Object> scrolled = new ArrayList<Object>();
		int pages = 0;
		for (List<Map<String, Object>> page = scroll.next(); page != null; page = scroll.next()) {
			scrolled.addAll(names(page));
			pages++;
		}
		assertEquals(3, pages);
		// Scroll order is not fixed here, so the names are sorted before comparing.
		Collections.sort((List) scrolled);
		assertEquals(Arrays.asList("a", "b", "c", "d", "e"), scrolled);

		HashMap<String, Object> fields = new HashMap<String, Object>();
		fields.put("text", "fila");
		// "fila" is one edit away from "file", which every document's text holds, so all five
		// match.
		assertEquals(Arrays.asList("a", "b", "c", "d", "e"), names(client.searchByFieldFuzzyLikeFilter(index, TYPE, fields, 0, 10)));
		HashMap<String, Object> terms = new HashMap<String, Object>();
		terms.put("name", "c");
		assertEquals(Arrays.asList("c"), names(client.searchByFieldsFilter(index, TYPE, terms, 0, 10)));
		assertEquals(Arrays.asList("b"), names(client.searchHotPoint(index, TYPE, "name", "b", "size", "2")));
		// lt(5) drops e, so the largest size left is d's 4.
		Max max = (Max) client.aggregate(index, TYPE, QueryBuilders.rangeQuery("size").lt(5),
				AggregationBuilders.max("biggest").field("size")).get("biggest");
		assertEquals(4.0, max.getValue(), 0);
	}

	@Test
	public void searchesWithoutASizeReachBeyondTheResultWindow() throws Exception {
		String index = "many";
		createIndex(index);
		List<Map<String, Object>> docs = new ArrayList<Map<String, Object>>();
		// 10001 documents, one more than the 10000-hit window.
		for (int i = 0; i < 10001; i++) {
			Map<String, Object> doc = doc("n" + i, i);
			doc.put("place", "30.0,120.0");
			docs.add(doc);
		}
		client.bulkIndex(index, TYPE, docs, true);
		// Without a size both search forms page past the window and return all 10001.
		assertEquals(10001, client.searchByQuery(index, TYPE, QueryBuilders.matchAllQuery(), (Integer) null).size());
		assertEquals(10001, client.searchByQuery(index, TYPE, QueryBuilders.matchAllQuery(),
				QueryBuilders.matchAllQuery(), (Integer) null).size());
		// Point takes longitude first, while the string "30.0,120.0" stored in place is latitude,
		// longitude, so all documents lie at the center.
		SearchResponse near = client.searchByGeoDistanceFilter(index, TYPE, "place", null, new Point(120.0, 30.0), "1km");
		// This search returns at most 10000 hits, though the total still counts all 10001.
		assertEquals(10000, near.getHits().getHits().length);
		assertEquals(10001, near.getHits().getTotalHits());
	}

	@Test
	public void bulkWritesAndExportImportIntoAnotherIndex() throws Exception {
		String index = "bulk";
		createIndex(index);
		Map<String, Object> x = doc("x", 1);
		// An "_index_id" entry sets the document id; the assert below shows the map still holds it
		// after the call.
		x.put("_index_id", "x");
		Map<Integer, Boolean> result = client.bulkIndex(index, TYPE, new ArrayList<Map<String, Object>>(
				Arrays.asList(x, doc("y", 2))), true);
		// Results are keyed by position in the list: 0 for x, 1 for y.
		assertEquals(2, result.size());
		assertTrue(result.get(0) && result.get(1));
		assertEquals("x", x.get("_index_id"));
		Map<String, Object> v = doc("v", 3);
		v.put("_index_id", "v");
		client.bulkIndex(index, TYPE, new ArrayList<Map<String, Object>>(Arrays.asList(v)), true, VersionType.EXTERNAL, 7);
		v.put("_index_id", "v");
		// Version 6 is below the 7 stored just before, so position 0 reports failure.
		assertFalse(client.bulkIndex(index, TYPE, new ArrayList<Map<String, Object>>(Arrays.asList(v)), true,
				VersionType.EXTERNAL, 6).get(0));
		client.bulkRequest(index, TYPE, new IndexRequest[] { new IndexRequest(index, TYPE, "z").source(doc("z", 4)) });

		Map<String, Object> change = new HashMap<String, Object>();
		// bulkUpdate finds the document through its "_index_id" and applies the other fields.
		change.put("_index_id", "x");
		change.put("size", 100);
		assertTrue(client.bulkUpdate(index, TYPE, new ArrayList<Map<String, Object>>(Arrays.asList(change)), true).get(0));
		assertEquals(100, client.getDocByID(index, TYPE, "x").get("size"));
		Map<String, Object> w = doc("w", 5);
		w.put("_index_id", "w");
		// w does not exist yet, so the upsert inserts it.
		assertTrue(client.bulkUpsert(index, TYPE, new ArrayList<Map<String, Object>>(Arrays.asList(w)), true).get(0));
		assertEquals("w", client.getDocByID(index, TYPE, "w").get("name"));
		// v, w, x, y and z.
		assertEquals(5, client.getDocCount(index, TYPE));

		File export = Files.createTempFile("export", ".json").toFile();
		client.exportData(index, TYPE, export.getPath());
		// One line per document in the export file.
		assertEquals(5, Files.readAllLines(export.toPath()).size());
		createIndex("imported");
		client.importData("imported", TYPE, export.getPath());
		// The imported documents are refreshed before they are searched.
		TestHosts.refresh();
		assertEquals(Arrays.asList("v", "w", "x", "y", "z"), names(client.searchByQuery("imported", TYPE,
				QueryBuilders.matchAllQuery(), SortBuilders.fieldSort("name"))));
	}

	/**
	 * A GeoJSON point, with longitude before latitude in coordinates.
	 */
	private static Map<String, Object> shape(double lon, double lat) {
		Map<String, Object> shape = new HashMap<String, Object>();
		shape.put("type", "point");
		shape.put("coordinates", Arrays.asList(lon, lat));
		return shape;
	}

	@Test
	public void geoSearchesFindWhatLiesInside() throws Exception {
		String index = "geo";
		createIndex(index);
		Map<String, Object> in = doc("in", 1);
		// place stores "lat,lon" while the area shape stores lon, lat; both name the same spot for
		// each document.
		in.put("place", "30.0,120.0");
		in.put("area", shape(120.0, 30.0));
		Map<String, Object> out = doc("out", 2);
		out.put("place", "40.0,116.0");
		out.put("area", shape(116.0, 40.0));
		client.saveDoc(index, TYPE, in, true);
		client.saveDoc(index, TYPE, out, true);

		// every geo search takes x as longitude
		assertEquals(Arrays.asList("in"), names(client.searchByGeoDistanceFilter(index, TYPE, "place", null,
				new Point(120.1, 30.1), "50km")));
		// Elasticsearch 5 refuses geo_distance_range on geo_point fields
		assertThrows(Exception.class, () -> client.searchByGeoDistanceRangeFilter(index, TYPE, "place", null,
				new Point(120.1, 30.1), "100km", "5000km"));
		// Top-left (119, 31) and bottom-right (121, 29) span longitude 119 to 121 and latitude 29
		// to 31, which contains in at (120, 30).
		assertEquals(Arrays.asList("in"), names(client.searchByGeoBoundingBoxFilter(index, TYPE, "place", null,
				new Point(119, 31), new Point(121, 29))));
		assertEquals(Arrays.asList("in"), names(client.searchByGeoPolygonFilter(index, TYPE, "place", null,
				new ArrayList<Point>(Arrays.asList(new Point(119, 29), new Point(119, 31), new Point(121, 31),
						new Point(121, 29))))));
		// A point shape matches only the document whose area is that exact point.
		assertEquals(Arrays.asList("out"), names(client.searchByGeoShapeFilter(index, TYPE, "area", null, "point",
				new ArrayList<Point>(Arrays.asList(new Point(116.0, 40.0))))));
		// The envelope from (121, 29) to (119, 31) covers in's point at (120, 30) but not out's at
		// (116, 40).
		assertEquals(Arrays.asList("in"), names(client.searchByGeoShapeFilter(index, TYPE, "area", null, "envelope",
				new ArrayList<Point>(Arrays.asList(new Point(121, 29), new Point(119, 31))))));
	}

	@Test
	public void geoSearchesRefuseBadArguments() {
		ArrayList<Point> two = new ArrayList<Point>(Arrays.asList(new Point(1, 1), new Point(2, 2)));
		// An empty distance is refused with this message.
		assertEquals("distance must not be empty", assertThrows(Exception.class, () -> client
				.searchByGeoDistanceFilter("geo", TYPE, "place", null, new Point(1, 1), "")).getMessage());
		// A point filter needs exactly one point; two are given.
		assertEquals("points size must be 1", assertThrows(Exception.class,
				() -> client.searchByGeoShapeFilter("geo", TYPE, "area", null, "point", two)).getMessage());
		// "circle" is not an accepted shape type, so the call fails with "filter is invalid".
		assertEquals("filter is invalid", assertThrows(Exception.class,
				() -> client.searchByGeoShapeFilter("geo", TYPE, "area", null, "circle", two)).getMessage());
	}

	@Test
	public void managerCreatesMapsSetsAndDeletesIndices() throws Exception {
		String index = "managed";
		assertFalse(manager.existIndex(index));
		// Reports true and the index then exists; no mapping exists until createMapping.
		assertTrue(manager.createIndex(index, 2, 0));
		assertTrue(manager.existIndex(index));
		assertFalse(manager.existMapping(index, TYPE));
		Map<String, Object> name = new HashMap<String, Object>();
		name.put("type", "keyword");
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("name", name);
		assertTrue(manager.createMapping(index, TYPE, Collections.<String, Object>singletonMap("properties", properties)));
		assertTrue(manager.existMapping(index, TYPE));
		// The mapping comes back as the same properties map that was sent.
		assertEquals(Collections.singletonMap("properties", properties), manager.getMapping(index, TYPE));
		// An unknown type gives null, not an empty map.
		assertNull(manager.getMapping(index, "none"));
		// Only the named field's entry, keyed by the field name.
		assertEquals(Collections.singletonMap("name", name), manager.getFiledMapping(index, TYPE, "name"));
		// getMappings is keyed by index name and gives the type names in it.
		assertArrayEquals(new String[] { TYPE }, manager.getMappings(index).get(index));
		assertTrue(Arrays.asList(manager.getIndexs()).contains(index));

		manager.updateSetting(Collections.singletonMap("number_of_replicas", "1"), index);
		// The setting is read back through the underlying Elasticsearch client, reached by casting
		// to CloudIndexClient.
		assertEquals("1", ((CloudIndexClient) client).getClient().admin().indices().prepareGetSettings(index).get()
				.getSetting(index, "index.number_of_replicas"));
		// Deleting the mapping reports false; the index itself is then removed with deleteIndex.
		assertFalse(manager.deleteMapping(index, TYPE));
		assertTrue(manager.deleteIndex(index));
		assertFalse(manager.existIndex(index));
	}
}
