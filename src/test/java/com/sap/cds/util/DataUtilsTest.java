/*
 * Checks how DataUtils prepares entity data for insert and update, and its helpers for virtual
 * elements, dotted paths, copying, merging and UUID keys, using the bookshop model and the l and m
 * list and map builders of DataProcessorTest. The DataUtils instance gets a session whose clock is
 * fixed at NOW and whose user is alice, so managed and $now values in the expected JSON are known
 * in advance. Generated UUIDs are removed through take before comparing, because their values
 * differ on every run.
 */
package com.sap.cds.util;

import static com.sap.cds.impl.DataProcessorTest.l;
import static com.sap.cds.impl.DataProcessorTest.m;
import static com.sap.cds.impl.DataProcessorTest.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.SessionContext;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;

class DataUtilsTest {

	static final Instant NOW = Instant.parse("2024-05-01T12:00:00Z");

	/**
	 * DataUtils.create takes a supplier of the session context, which here always returns a new
	 * context with the same fixed time and user.
	 */
	final DataUtils utils = DataUtils.create(() -> new SessionContext() {
		@Override
		public Instant getNow() {
			return NOW;
		}

		@Override
		public UserContext getUserContext() {
			return () -> "alice";
		}
	});

	@SuppressWarnings("unchecked")
	static Object take(Map<String, Object> map, String... path) {
		for (int i = 0; i < path.length - 1; i += 2) {
			map = ((List<Map<String, Object>>) map.get(path[i])).get(Integer.parseInt(path[i + 1]));
		}
		Object uuid = map.remove(path[path.length - 1]);
		assertTrue(uuid.toString().matches("[0-9a-f-]{36}"), uuid + " is no UUID");
		return uuid;
	}

	@Test
	void prepareForInsertFillsKeysDefaultsAndManagedValuesDeep() throws Exception {
		List<Map<String, Object>> series = l(
				m("ID", " AB-C ", "volumes", l(m("title", "t", "createdAt", "2020-01-01 10:00:00", "dimensions.height", 5),
						m("ID", "X", "stock", null, "createdBy", null, "modifiedAt", Instant.parse("2020-01-01T10:00:00.1234567Z")))),
				m("volumes", l(m("chapters", l(m("number", 1))))));

		// Works deep through Series, its volumes and their chapters, changing the maps in place.
		utils.prepareForInsert(model().getEntity("my.bookshop.Series"), series);

		// Generated keys differ between entries; after they are removed, the rest is compared as
		// fixed JSON.
		assertNotEquals(take(series.get(0), "volumes", "0", "ID"), take(series.get(1), "volumes", "0", "ID"));
		// The second series had no ID, so it got a generated one too.
		take(series.get(1), "ID");
		// Given UUID keys are trimmed and lower-cased, text dates are parsed, dotted keys are
		// nested, stock defaults to 10 unless it is given as null, createdBy and createdAt are
		// filled only when absent (an explicit null stays), and a given modifiedAt is kept but cut
		// to microseconds.
		assertEquals("[{\"ID\":\"ab-c\",\"volumes\":[{\"title\":\"t\",\"createdAt\":\"2020-01-01T10:00:00Z\",\"dimensions\":{\"height\":5},"
				+ "\"stock\":10,\"createdBy\":\"alice\",\"modifiedAt\":\"2024-05-01T12:00:00Z\"},"
				+ "{\"ID\":\"x\",\"stock\":null,\"createdBy\":null,\"modifiedAt\":\"2020-01-01T10:00:00.123456Z\",\"createdAt\":\"2024-05-01T12:00:00Z\"}]},"
				+ "{\"volumes\":[{\"chapters\":[{\"number\":1}],\"stock\":10,\"createdAt\":\"2024-05-01T12:00:00Z\","
				+ "\"createdBy\":\"alice\",\"modifiedAt\":\"2024-05-01T12:00:00Z\"}]}]", Jsonizer.json(series));
	}

	@Test
	void prepareForInsertAppliesNowDefault() {
		// Minimal model in which at defaults to $now.
		CdsModel model = CdsModelReader.read("{\"definitions\":{\"E\":{\"kind\":\"entity\",\"elements\":{\"ID\":"
				+ "{\"key\":true,\"type\":\"cds.Integer\"},\"at\":{\"type\":\"cds.Timestamp\",\"default\":{\"ref\":[\"$now\"]}}}}}}");
		List<Map<String, Object>> entries = l(m("ID", 1));
		utils.prepareForInsert(model.getEntity("E"), entries);
		// The default takes the session's time, not the system clock.
		assertEquals(NOW, entries.get(0).get("at"));
	}

	@Test
	void prepareForUpdateNormalizesDeepAndSetsManagedValues() throws Exception {
		List<Map<String, Object>> series = l(m("ID", " S ", "modifiedBy", "bob", "volumes",
				l(m("ID", " B1 ", "createdAt", "2020-01-01T10:00:00.1234567Z"), m("dimensions.width", 3))), m("ID", "t"));

		utils.prepareForUpdate(model().getEntity("my.bookshop.Series"), series);

		// Only the top-level entries get modifiedAt, and modifiedBy only when it is absent; nested
		// volumes get no managed values, createdAt is not added, and keys, dotted paths and
		// timestamps are normalized at every level.
		assertEquals("[{\"ID\":\"s\",\"modifiedBy\":\"bob\",\"volumes\":[{\"ID\":\"b1\",\"createdAt\":\"2020-01-01T10:00:00.123456Z\"},"
				+ "{\"dimensions\":{\"width\":3}}],\"modifiedAt\":\"2024-05-01T12:00:00Z\"},"
				+ "{\"ID\":\"t\",\"modifiedAt\":\"2024-05-01T12:00:00Z\",\"modifiedBy\":\"alice\"}]", Jsonizer.json(series));
	}

	@Test
	@SuppressWarnings("unchecked")
	void helpersRemoveVirtualsResolvePathsCopyAndMerge() throws Exception {
		CdsModel model = model();
		List<Map<String, Object>> authors = l(m("ID", 1, "rank", 2, "address.city", "Rome", "address.street", "Via",
				"books", l(m("isNew", true, "dimensions.height", 1), m("title", "x"))), m("note", "n"));

		// The virtual rank, note and nested isNew are dropped, which leaves the second author
		// empty; resolvePaths then nests the dotted keys.
		utils.removeVirtualElements(model.getEntity("my.bookshop.Authors"), authors);
		DataUtils.resolvePaths(model.getEntity("my.bookshop.Authors"), authors);

		String json = Jsonizer.json(authors);
		assertEquals("[{\"ID\":1,\"books\":[{\"dimensions\":{\"height\":1}},{\"title\":\"x\"}],"
				+ "\"address\":{\"city\":\"Rome\",\"street\":\"Via\"}},{}]", json);
		// A key naming an association counts as deep even with a null value, while a structure
		// such as address does not.
		assertTrue(DataUtils.isDeep(model.getEntity("my.bookshop.Authors"), m("books", null)));
		assertFalse(DataUtils.isDeep(model.getEntity("my.bookshop.Authors"), m("ID", 1, "address", m())));

		// The copy reaches nested lists and maps, so editing it below leaves the JSON of authors
		// unchanged.
		Map<String, Object> copy = DataUtils.copyMap(authors.get(0));
		assertEquals(authors.get(0), copy);
		((List<Map<String, Object>>) copy.get("books")).get(1).put("title", "y");
		((Map<String, Object>) copy.get("address")).clear();
		assertEquals(json, Jsonizer.json(authors));

		List<Map<String, Object>> source = l(m("ID", 1), m("ID", 1), m("ID", 2));
		// Each source row gets under books the children whose @p.ID matches its ID, without the @p
		// key: both rows with ID 1 get two children, and ID 2 gets an empty list.
		DataUtils.merge(source, l(m("@p.ID", 1, "title", "a"), m("@p.ID", 1, "title", "b")), "books", Map.of("@p.ID", "ID"), "@p");
		((List<?>) source.get(0).get("books")).remove(0);
		// Removing a child from the first row's list leaves the second row's list intact, so each
		// row has its own list.
		assertEquals("[{\"ID\":1,\"books\":[{\"title\":\"b\"}]},{\"ID\":1,\"books\":[{\"title\":\"a\"},{\"title\":\"b\"}]},"
				+ "{\"ID\":2,\"books\":[]}]", Jsonizer.json(source));

		Map<String, Object> series = m("ID", " AB ", "volumes", l(m("ID", " CD ")));
		// UUID keys are trimmed and lower-cased deep, into volumes too.
		DataUtils.normalizedUuidKeys(model.getEntity("my.bookshop.Series"), List.of(series));
		assertEquals("{\"ID\":\"ab\",\"volumes\":[{\"ID\":\"cd\"}]}", Jsonizer.json(series));
		series.remove("ID");
		// Fills the removed key with a new UUID, which take then checks.
		DataUtils.generateUuidKeys(model.getEntity("my.bookshop.Series"), series);
		take(series, "ID");
		// Values are truncated to seconds, so .9 is dropped, not rounded.
		assertEquals(List.of(Instant.parse("2020-01-01T10:00:00Z")),
				DataUtils.dateTimeValues(List.of(Instant.parse("2020-01-01T10:00:00.9Z"))));
	}
}
