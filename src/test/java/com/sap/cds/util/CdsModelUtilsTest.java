/*
 * Checks the model lookup helpers of CdsModelUtils and the search element collection of
 * CdsSearchUtils against a bookshop model read from the /model.json test resource. The static
 * helpers are shared: CqnStatementUtilsTest reuses model(), path builds reference segments for the
 * target lookups, and name renders an element as its declaring type's qualified name plus its own
 * name, so an assertion can tell which entity an element was resolved on.
 */
package com.sap.cds.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.reflect.impl.CdsVersion;
import com.sap.cds.util.CdsModelUtils.CascadeType;

class CdsModelUtilsTest {

	static CdsModel model() throws IOException {
		// new String(byte[]) decodes with the platform default charset, since no charset is
		// passed; each call parses a new model.
		return CdsModelReader.read(new String(CdsModelUtilsTest.class.getResourceAsStream("/model.json").readAllBytes()));
	}

	static List<? extends Segment> path(String... ids) {
		// The first id becomes its own segment and the remaining ids are passed as one dotted
		// path, which the assertions below expect to split into one segment per id, e.g.
		// ("my.bookshop.Authors", "books", "chapters") gives three segments.
		return CQL.to(ids[0]).to(String.join(".", List.of(ids).subList(1, ids.length))).asRef().segments();
	}

	static String name(CdsElement e) {
		return e.getDeclaringType().getQualifiedName() + "." + e.getName();
	}

	@Test
	void findsElementsEntitiesKeysAndVersion() throws IOException {
		CdsModel model = model();
		CdsEntity books = model.getEntity("my.bookshop.Books");
		CdsEntity authors = model.getEntity("my.bookshop.Authors");
		// Paths resolve across associations, so author.name from Books yields the element declared
		// on Authors.
		assertEquals("my.bookshop.Authors.name", name(CdsModelUtils.element(books, CQL.get("author.name"))));
		assertEquals("my.bookshop.Books.title", name(CdsModelUtils.element(books, CQL.to("my.bookshop.Books").get("title"))));
		// a generated foreign key gives the target's key
		assertEquals("my.bookshop.Authors.ID", name(CdsModelUtils.element(books, CQL.get("author_ID"))));
		// An unknown segment gives an empty Optional from findElement rather than an element.
		assertEquals(Optional.empty(), CdsModelUtils.findElement(books, CQL.get("author.nope")));
		// The keys of Chapters include the generated foreign key book_ID alongside number.
		assertEquals(Set.of("book_ID", "number"), CdsModelUtils.keyNames(model.getEntity("my.bookshop.Chapters")));
		assertEquals(Set.of("ID"), CdsModelUtils.targetKeys(books.getElement("author")));

		// Navigating author and then books from Books leads back to Books, the target of the last
		// segment.
		assertEquals(books, CdsModelUtils.target(books, path("author", "books")));
		assertEquals("my.bookshop.Chapters", CdsModelUtils.entity(model, path("my.bookshop.Authors", "books", "chapters"))
				.getQualifiedName());
		// entities lists the entity reached at each segment, root first.
		assertEquals(List.of(authors, books), CdsModelUtils.entities(model, path("my.bookshop.Authors", "books")));
		// only the leading segment may name the root
		CdsEntity genres = model.getEntity("Genres");
		// Starting from Genres, the second Genres segment is read as an element of Genres, which
		// leads to Books, and not as the root again.
		assertEquals(List.of(genres, books), CdsModelUtils.entities(genres, path("Genres", "Genres")));

		assertTrue(CdsModelUtils.isSingleValued(books.getElement("author").getType()));
		assertFalse(CdsModelUtils.isSingleValued(books.getElement("chapters").getType()));
		// Authors.books is the reverse side of Books.author, so only it counts as reverse.
		assertTrue(CdsModelUtils.isReverseAssociation(authors.getElement("books")));
		assertFalse(CdsModelUtils.isReverseAssociation(books.getElement("author")));
		// chapters cascades DELETE, while author does not, and the plain element title does not
		// cascade even for CascadeType.ALL.
		assertTrue(CdsModelUtils.isCascading(CascadeType.DELETE, books.getElement("chapters")));
		assertFalse(CdsModelUtils.isCascading(CascadeType.DELETE, books.getElement("author")));
		assertFalse(CdsModelUtils.isCascading(CascadeType.ALL, books.getElement("title")));

		// The version comes from the model's creator metadata; a model without it, or with an
		// unparsable version string, falls back to 1.0.0.0.
		assertEquals(new CdsVersion(2, 10, 4, 0), CdsModelUtils.compilerVersion(model));
		assertEquals(new CdsVersion(1, 0, 0, 0), CdsModelUtils.compilerVersion(CdsModelReader.read("{}")));
		assertEquals(new CdsVersion(1, 0, 0, 0),
				CdsModelUtils.compilerVersion(CdsModelReader.read("{\"meta\":{\"creator\":\"CDS Compiler vX\"}}")));
	}

	@Test
	void searchesAnnotatedPathsAndStringElementsOfCascadedTargets() throws IOException {
		// The refs are compared as sorted JSON strings so the assertions don't depend on the order
		// in which refs are returned.
		CdsModel model = model();
		// Books: @cds.search.title and @cds.search.author; Authors names no element: its strings
		assertEquals(List.of("{\"ref\":[\"author\",\"name\"]}", "{\"ref\":[\"title\"]}"), CdsSearchUtils.searchableElementRefs(model.getEntity("my.bookshop.Books"))
				.stream().map(r -> r.toJson()).sorted().collect(Collectors.toList()));
		assertEquals(List.of("{\"ref\":[\"title\"]}"), CdsSearchUtils.searchableElementRefs(model.getEntity("my.bookshop.Chapters"))
				.stream().map(r -> r.toJson()).collect(Collectors.toList()));
		// Authors cascade to books, whose author leads back: the cycle ends at Authors
		assertEquals(List.of("{\"ref\":[\"books\",\"title\"]}", "{\"ref\":[\"name\"]}"),
				CdsSearchUtils.searchableElementRefs(model.getEntity("my.bookshop.Authors"))
				.stream().map(r -> r.toJson()).sorted().collect(Collectors.toList()));
	}
}
