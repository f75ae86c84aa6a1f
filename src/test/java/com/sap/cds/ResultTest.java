/*
 * Builds query results with ResultBuilder from plain maps and checks each way of reading them:
 * counts, iteration, streams, lists, single rows, typed views and JSON. The nested interfaces act
 * as typed views over maps. Struct.access(...).as(...) and Result's typed methods read and write
 * through their getters and setters to the underlying map, including nested maps and lists.
 */
package com.sap.cds;

import static com.sap.cds.impl.DataProcessorTest.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.CdsName;
import com.sap.cds.reflect.CdsEntity;

class ResultTest {

	interface Book extends Map<String, Object>, JSONizable {
		/**
		 * Maps the getter to the key "ID" instead of a name derived from the method, as shown by
		 * getId reading 2 from a book map.
		 */
		@CdsName("ID")
		Integer getId();

		String getTitle();

		Book setTitle(String title);

		Author getAuthor();

		List<Chapter> getChapters();
	}

	interface Author extends Map<String, Object> {
		String getName();

		void setName(String name);
	}

	interface Numbered {
		Integer getNumber();
	}

	/** Its accessor is inherited. */
	interface Chapter extends Numbered, Map<String, Object> {
	}

	interface Raw {
		@SuppressWarnings("rawtypes")
		Collection getItems();
	}

	private static Map<String, Object> book(int id, String title) {
		// A TreeMap keeps its keys sorted, so "ID" comes before "title" in the JSON. Unlike its
		// Map.of source, it accepts later puts, including a null value.
		return new TreeMap<>(Map.of("ID", id, "title", title));
	}

	@Test
	void resultOfSeveralRowsIsReadEveryWay() throws Exception {
		CdsEntity books = model().getEntity("my.bookshop.Books");
		Map<String, Object> second = book(2, "B");
		second.put("descr", null);
		long[] counts = { 2, 1 };
		Result result = ResultBuilder.create().rowType(books).rows(List.of(book(1, "A"), second, book(3, "C")))
				.rowCount(counts).inlineCount(7).result();
		// This is changed after the result is built, yet the total row count still reads 3.
		// batchCount is 2, from the array's length, and rowCount(1) is the array's second entry.
		counts[0] = 9;

		assertSame(books, result.rowType());
		assertEquals(3, result.rowCount());
		assertEquals(1, result.rowCount(1));
		assertEquals(2, result.batchCount());
		assertEquals(7, result.inlineCount());
		StringBuilder titles = new StringBuilder();
		for (Row row : result) {
			titles.append(row.get("title"));
		}
		assertEquals("ABC", titles.toString());
		assertEquals(List.of(1, 2, 3), result.stream().map(r -> r.get("ID")).collect(Collectors.toList()));
		// Clearing the returned list leaves the result's rows alone: the next call still has
		// three.
		result.list().clear();
		assertEquals(3, result.list().size());
		assertEquals("A", result.first().get().get("title"));
		assertEquals("A", result.first(Book.class).get().getTitle());
		assertEquals(List.of(1, 2, 3), result.listOf(Book.class).stream().map(Book::getId).collect(Collectors.toList()));
		assertEquals("ABC", result.streamOf(Book.class).map(Book::getTitle).collect(Collectors.joining()));
		// The second row's null "descr" entry is left out of the JSON.
		assertEquals("[{\"ID\":1,\"title\":\"A\"},{\"ID\":2,\"title\":\"B\"},{\"ID\":3,\"title\":\"C\"}]", result.toJson());

		Row row = result.list().get(1);
		// Rows write through to the maps they were given: this row is the map second, which sees
		// the new title.
		row.put("title", "b");
		assertEquals("b", second.get("title"));
		assertEquals("{\"ID\":2,\"title\":\"b\"}", row.toJson());
		assertEquals(2, row.as(Book.class).getId());
		assertThrows(CdsException.class, row::ref);
	}

	@Test
	void emptyResultHasNoSingleRow() {
		Result result = ResultBuilder.create().result();

		assertThrows(EmptyResultException.class, result::single);
		assertThrows(EmptyResultException.class, () -> result.single(Book.class));
		assertFalse(result.first().isPresent());
		assertEquals(0, result.rowCount());
		assertEquals(0, result.batchCount());
		assertEquals(-1, result.inlineCount());
		assertEquals("[]", result.toJson());
	}

	@Test
	void resultOfTwoRowsHasNoSingleRow() {
		ResultBuilder builder = ResultBuilder.create().rows(List.of(book(1, "A")));
		assertEquals("A", builder.result().single(Book.class).getTitle());

		// Calling rows again on the same builder gives this result two rows, so single fails as
		// non-unique.
		Result result = builder.rows(List.of(book(1, "A"), book(2, "B"))).result();

		assertThrows(NonUniqueResultException.class, result::single);
	}

	@Test
	void interfaceReadsAndWritesNestedDataAndLists() {
		Map<String, Object> data = book(5, "It");
		data.put("author", new HashMap<>(Map.of("name", "Poe")));
		data.put("chapters", new ArrayList<>(List.of(new HashMap<>(Map.of("number", 1)))));
		Book book = Struct.access(data).as(Book.class);

		assertEquals(5, book.getId());
		// A setter that returns the interface type returns the same proxy, so calls can be
		// chained.
		assertSame(book, book.setTitle("Carrie"));
		assertEquals("Carrie", data.get("title"));
		Author author = book.getAuthor();
		assertEquals("Poe", author.getName());
		author.setName("King");
		assertEquals(Map.of("name", "King"), data.get("author"));

		List<Chapter> chapters = book.getChapters();
		assertEquals(1, chapters.get(0).getNumber());
		// The list view writes through: adding a wrapped chapter and removing the first leaves
		// data's list with the one chapter numbered 2.
		chapters.add(Struct.access(new HashMap<>(Map.of("number", 2))).as(Chapter.class));
		assertEquals(1, chapters.remove(0).getNumber());
		assertEquals(1, ((List<?>) data.get("chapters")).size());
		assertEquals(2, book.getChapters().get(0).getNumber());

		assertEquals("{\"ID\":5,\"author\":{\"name\":\"King\"},\"chapters\":[{\"number\":2}],\"title\":\"Carrie\"}",
				book.toJson());
		assertTrue(book.equals(book));
		// Equality compares map content. A copy of data is equal, while book(5, "Carrie") differs
		// because it has no author or chapters.
		assertTrue(book.equals(new HashMap<>(data)));
		assertFalse(book.equals(book(5, "Carrie")));
		assertThrows(CdsException.class, () -> Struct.access(data).as(Raw.class));
	}
}
