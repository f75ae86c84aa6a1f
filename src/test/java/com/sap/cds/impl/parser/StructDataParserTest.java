/*
 * Parses JSON text into maps using the element types of the Authors entity, descending through
 * books and chapters, and writes the maps back with Jsonizer. A value that fails deep in the data
 * surfaces as a chain of CdsDataExceptions, one per level.
 */
package com.sap.cds.impl.parser;

import static com.sap.cds.impl.DataProcessorTest.m;
import static com.sap.cds.impl.DataProcessorTest.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CdsDataException;

class StructDataParserTest {

	@Test
	@SuppressWarnings("unchecked")
	void parsesNestedJsonByModelTypesAndWritesItBack() throws Exception {
		StructDataParser parser = StructDataParser.create(model().getEntity("my.bookshop.Authors"));

		// Strings are converted to the model's types: "9.90" becomes a BigDecimal that keeps its
		// scale, the space-separated createdAt becomes an Instant, and "20" and "2" become
		// integers.
		List<Map<String, Object>> authors = parser.parseArray("[{\"ID\":1,\"name\":\"Poe\",\"address\":{\"city\":\"Rome\"},"
				+ "\"books\":[{\"ID\":\"B1\",\"price\":\"9.90\",\"tags\":[\"x\",null],\"dimensions\":{\"height\":\"20\"},"
				+ "\"createdAt\":\"2020-01-01 10:00:00\",\"cover\":\"0aff\",\"chapters\":[{\"number\":1,\"title\":null},{\"number\":2}]}]},"
				+ "{\"ID\":\"2\",\"books\":[{\"price\":1.5,\"author\":{\"ID\":2}}]}]");

		Map<String, Object> book = ((List<Map<String, Object>>) authors.get(0).get("books")).get(0);
		assertEquals(new BigDecimal("9.90"), book.get("price"));
		assertEquals(Instant.parse("2020-01-01T10:00:00Z"), book.get("createdAt"));
		assertEquals(m("height", 20), book.get("dimensions"));
		assertEquals(2, authors.get(1).get("ID"));
		// The written-back keys do not follow the input order; for example, name comes before ID.
		assertEquals("[{\"name\":\"Poe\",\"ID\":1,\"address\":{\"city\":\"Rome\"},\"books\":[{\"cover\":\"Cv8=\",\"createdAt\":"
				+ "\"2020-01-01T10:00:00Z\",\"chapters\":[{\"title\":null,\"number\":1},{\"number\":2}],\"price\":9.90,\"ID\":\"b1\",\"tags\":"
				+ "[\"x\",null],\"dimensions\":{\"height\":20}}]},{\"ID\":2,\"books\":[{\"price\":1.5,\"author\":{\"ID\":2}}]}]",
				Jsonizer.json(authors));
		// A one-element array yields the same map as parsing that object alone.
		assertEquals(parser.parseArray("[{\"ID\":3}]").get(0), parser.parseObject("{\"ID\":3}"));
		// Dates and times are written in ISO form, and the zoned time at +01:00 is converted to
		// the UTC instant 09:00Z.
		assertEquals("{\"d\":\"2020-01-31\",\"t\":\"10:15:30\",\"z\":\"2020-01-01T09:00:00Z\"}", Jsonizer.json(m("d",
				LocalDate.of(2020, 1, 31), "t", LocalTime.of(10, 15, 30), "z", ZonedDateTime.of(2020, 1, 1, 10, 0, 0, 0, ZoneOffset.ofHours(1)))));
	}

	@Test
	void rejectsValueItCannotParse() throws Exception {
		StructDataParser parser = StructDataParser.create(model().getEntity("my.bookshop.Authors"));

		CdsDataException e = assertThrows(CdsDataException.class,
				() -> parser.parseObject("{\"ID\":1,\"books\":[{\"chapters\":[{\"number\":\"one\"}]}]}"));

		// Causes run from the outermost element to the innermost: Authors:books wraps
		// Books:chapters, which wraps Chapters:number, the element whose value "one" cannot be
		// parsed.
		assertEquals("Cannot parse value for my.bookshop.Authors:books", e.getMessage());
		assertEquals("Cannot parse value for my.bookshop.Books:chapters", e.getCause().getMessage());
		assertEquals("Cannot parse value for my.bookshop.Chapters:number", e.getCause().getCause().getMessage());
	}
}
