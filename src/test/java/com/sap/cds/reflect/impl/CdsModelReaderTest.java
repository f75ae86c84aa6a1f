/*
 * Reads a CSN model from the /model.json resource and checks how its definitions appear through
 * the reflection API: entity kind and names, key, association, composition and virtual elements,
 * simple, arrayed and structured types, annotations, doc comments and association targets. It also
 * checks that an unknown element property does not stop reading, and that text that is no model,
 * or a lookup of a missing or non-entity definition, throws.
 */
package com.sap.cds.reflect.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementNotFoundException;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsReflectiveOperationException;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;

class CdsModelReaderTest {

	static String csn() throws IOException {
		// new String(byte[]) decodes with the platform default charset.
		return new String(CdsModelReaderTest.class.getResourceAsStream("/model.json").readAllBytes());
	}

	/**
	 * The stream order is kept, so list assertions also check the order of elements.
	 */
	static List<String> names(Stream<CdsElement> elements) {
		return elements.map(CdsElement::getName).collect(Collectors.toList());
	}

	@Test
	void readsDefinitionsElementsAndAnnotations() throws IOException {
		// Reading with true keeps doc comments: the same element read without the flag returns an
		// empty getDoc.
		CdsModel model = CdsModelReader.read(csn(), true);
		CdsEntity books = model.getEntity("my.bookshop.Books");
		assertEquals("Books", books.getName());
		assertEquals(CdsKind.ENTITY, books.getKind());
		assertEquals("Books", books.findAnnotation("title").get().getValue());
		assertEquals("CDS Compiler v2.10.4", model.getMeta("creator"));
		assertEquals(List.of("ID"), names(books.keyElements()));
		assertEquals(List.of("author", "chapters"), names(books.associations()));
		assertEquals(List.of("chapters"), names(books.compositions()));
		assertEquals(List.of("isNew"), names(books.virtualElements()));
		// concreteElements includes title but leaves out the virtual isNew.
		assertEquals(List.of(true, false), List.of(names(books.concreteElements()).contains("title"),
				names(books.concreteElements()).contains("isNew")));

		CdsElement title = books.getElement("title");
		CdsSimpleType titleType = title.getType();
		// The element's type is the named derived type, and its length comes from that type.
		assertEquals("my.bookshop.Title", titleType.getQualifiedName());
		assertEquals(111, titleType.getLength());
		assertTrue(title.isLocalized());
		CdsSimpleType stock = books.getElement("stock").getType();
		assertEquals(Optional.of(10), stock.defaultValue());
		assertTrue(books.getElement("stock").isNotNull());
		CdsSimpleType price = books.getElement("price").getType();
		// Precision 9 and scale 2 of the decimal price element.
		assertEquals(List.of(9, 2), List.of(price.getPrecision(), price.getScale()));
		assertEquals("cds.String", books.getElement("tags").getType().as(CdsArrayedType.class).getItemsType()
				.getQualifiedName());
		assertEquals(List.of("height", "width"), names(books.getElement("dimensions").getType()
				.as(CdsStructuredType.class).elements()));
		CdsStructuredType address = model.getEntity("my.bookshop.Authors").getElement("address").getType();
		assertEquals("my.bookshop.Address", address.getQualifiedName());
		assertEquals(List.of("street", "city"), names(address.elements()));
		assertEquals("image/png", books.getElement("cover").findAnnotation("Core.MediaType").get().getValue());
		// An expression annotation value is returned as a map, here with the single key "=".
		assertEquals(Map.of("=", "$now"), books.getElement("modifiedAt").findAnnotation("cds.on.update").get().getValue());
		assertEquals(Optional.of("A description"), ((CdsAnnotatableImpl) books.getElement("descr")).getDoc());
		assertEquals(Optional.empty(),
				((CdsAnnotatableImpl) CdsModelReader.read(csn()).getEntity("my.bookshop.Books").getElement("descr")).getDoc());

		// author is a managed association: it has ID as its foreign key and no on-condition.
		// chapters is an unmanaged composition with an on-condition instead.
		CdsAssociationType author = books.getElement("author").getType();
		assertEquals("my.bookshop.Authors", author.getTarget().getQualifiedName());
		assertEquals(List.of("ID"), names(author.keys()));
		assertFalse(author.isComposition() || author.onCondition().isPresent());
		assertEquals("1", author.getCardinality().getTargetMax());
		CdsAssociationType chapters = books.getElement("chapters").getType();
		assertEquals("*", chapters.getCardinality().getTargetMax());
		assertEquals("{\"xpr\":[{\"ref\":[\"chapters\",\"book\"]},\"=\",{\"ref\":[\"$self\"]}]}",
				chapters.onCondition().get().toJson());
		assertTrue(chapters.isComposition());
		// the association's target refers back to the same entity
		assertTrue(books == model.getEntity("my.bookshop.Authors").getTargetOf("books"));

		// findElement returns empty for an unknown name, while getElement throws.
		assertEquals(Optional.empty(), books.findElement("nope"));
		assertThrows(CdsElementNotFoundException.class, () -> books.getElement("nope"));
	}

	@Test
	void unknownElementPropertyIsReportedNotThrown() {
		// The element property "unknown" is not part of the reader's schema, yet reading succeeds
		// and the known properties are still applied.
		CdsModel model = CdsModelReader.read("{\"definitions\":{\"E\":{\"kind\":\"entity\",\"elements\":"
				+ "{\"ID\":{\"key\":true,\"type\":\"cds.Integer\",\"unknown\":1}}}}}");
		CdsElement id = model.getEntity("E").getElement("ID");
		assertTrue(id.isKey());
		assertEquals("cds.Integer", id.getType().getQualifiedName());
	}

	@Test
	void unknownEntityAndTextThatIsNoModelThrow() throws IOException {
		// Empty text and a JSON array both fail to read as a model.
		assertThrows(CdsReflectiveOperationException.class, () -> CdsModelReader.read(""));
		assertThrows(CdsReflectiveOperationException.class, () -> CdsModelReader.read("[1,2]"));
		CdsModel model = CdsModelReader.read(csn());
		assertThrows(CdsReflectiveOperationException.class, () -> model.getEntity("my.bookshop.Nope"));
		// an aspect is no entity
		assertThrows(CdsReflectiveOperationException.class, () -> model.getEntity("my.bookshop.cuid"));
	}
}
