/*
 * Holds shared helpers that other tests import: model() for the bookshop model, and m() and l()
 * for mutable maps and lists. It also tests DataProcessor on nested author data. One test
 * registers a converter, a generator, a validator and per-entry and bulk actions, then checks the
 * changed data and the order of the callbacks. The other test checks that an insert processor
 * descends into compositions only.
 */
package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.common.collect.Iterables;
import com.sap.cds.CdsDataProcessor;
import com.sap.cds.CdsDataProcessor.Converter;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;

public class DataProcessorTest {

	public static CdsModel model() throws Exception {
		return CdsModelReader.read(new String(DataProcessorTest.class.getResourceAsStream("/model.json").readAllBytes()));
	}

	/**
	 * Takes alternating keys and values, e.g. m("a", 1, "b", 2), into a LinkedHashMap that keeps
	 * argument order. Keys must be Strings, and an odd count fails on the missing value.
	 */
	public static Map<String, Object> m(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	@SafeVarargs
	public static <T> List<T> l(T... items) {
		// Copies into an ArrayList so the processor can remove items. List.of rejects null items,
		// so none may be passed.
		return new ArrayList<>(List.of(items));
	}

	@Test
	void convertsGeneratesAndValidatesOnEveryLevel() throws Exception {
		List<Map<String, Object>> authors = l(
				m("ID", 1, "name", "Poe", "books", l(m("ID", "b1", "title", "Raven", "tags", l("x", "drop", "y"),
						"chapters", l(m("number", 1, "title", "drop"), m("number", 2))))),
				m("ID", 2, "name", "King", "address", m("street", "Main"),
						"books", l(m("ID", "b2", "title", null, "chapters", l(m("number", 1, "title", "a"))))));
		List<String> seen = new ArrayList<>();

		// Traced from the expected data: "drop" removes the entry or list item (the tags become X,
		// Y), null stays null, and other strings are upper-cased. Chapter 1's removed title is
		// then generated as "absent" and b2's null title as "null". Generated values are not
		// upper-cased, so converters run before generators.
		DataProcessor.create()
				.addConverter((p, e, t) -> t.isSimpleType(CdsBaseType.STRING),
						(p, e, v) -> "drop".equals(v) ? Converter.REMOVE : v == null ? null : v.toString().toUpperCase())
				.addGenerator((p, e, t) -> e.getName().equals("title"), (p, e, isNull) -> isNull ? "null" : "absent")
				.addValidator((p, e, t) -> e.getName().equals("number"),
						(p, e, v) -> seen.add(p.target().keys().keySet() + "" + p.target().values().keySet() + v + (v.equals(2) ? p : "")))
				.action((t, entry) -> seen.add(t.getName()))
				.bulkAction((t, entries) -> seen.add(t.getName() + Iterables.size(entries)))
				.process(authors, model().getEntity("my.bookshop.Authors"));

		assertEquals("[{\"ID\":1,\"name\":\"POE\",\"books\":[{\"ID\":\"b1\",\"title\":\"RAVEN\",\"tags\":[\"X\",\"Y\"],"
				+ "\"chapters\":[{\"number\":1,\"title\":\"absent\"},{\"number\":2,\"title\":\"absent\"}]}]},"
				+ "{\"ID\":2,\"name\":\"KING\",\"address\":{\"street\":\"MAIN\"},\"books\":[{\"ID\":\"b2\",\"title\":\"null\","
				+ "\"chapters\":[{\"number\":1,\"title\":\"A\"}]}]}]", Jsonizer.json(authors));
		// For each entity, an action runs per entry, then bulkAction runs once with the entry
		// count, and parents come before their nested entities. Validators run before the actions
		// of their entity and already see the generated title. The path for number 2 prints as a
		// ref from author 1 through book b1.
		assertEquals("[Authors, Authors, Authors2, Books, Books1, [number, book_ID][number, title]1, [number, book_ID][number, title]2"
				+ "{\"ref\":[{\"id\":\"my.bookshop.Authors\",\"where\":[{\"ref\":[\"ID\"]},\"=\",{\"val\":1}]},"
				+ "{\"id\":\"books\",\"where\":[{\"ref\":[\"ID\"]},\"=\",{\"val\":\"b1\"}]},"
				+ "{\"id\":\"chapters\",\"where\":[{\"ref\":[\"number\"]},\"=\",{\"val\":2}]}]}, Chapters, Chapters, Chapters2,"
				+ " Address, Address1, Books, Books1, [number, book_ID][number, title]1, Chapters, Chapters1]", seen.toString());
	}

	@Test
	void insertFollowsCompositionsOnly() throws Exception {
		Map<String, Object> book = m("title", "t", "author", m("ID", 1, "name", "n"), "chapters",
				l(m("number", 1, "title", "c")));
		CdsDataProcessor upper = DataProcessor.forInsert().addConverter((p, e, t) -> t.isSimpleType(CdsBaseType.STRING),
				(p, e, v) -> v.toString().toUpperCase());

		upper.process(book, model().getEntity("my.bookshop.Books"));

		// The author is reached through an association, so its name stays lowercase, while the
		// titles of the composed chapters are upper-cased.
		assertEquals("{\"title\":\"T\",\"author\":{\"ID\":1,\"name\":\"n\"},\"chapters\":[{\"number\":1,\"title\":\"C\"}]}",
				Jsonizer.json(book));
	}
}
