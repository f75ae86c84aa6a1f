package com.sap.cds.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.reflect.impl.CdsElementReader;
import com.sap.cds.reflect.impl.CdsModelBuilder;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.reflect.impl.CdsStructuredTypeBuilder;
import com.sap.cds.reflect.impl.CdsTypeBuilder;
import com.sap.cds.reflect.impl.reader.model.CdsConstants;

import java.util.Optional;

/**
 * Resolves the types of a model while it is read: a definition referred to by name is read when it
 * is first needed, so definitions may come in any order and refer to each other; and the elements
 * of structured types are read into their builders.
 */
public class StructuredTypeResolver {

	private final JsonNode definitions;
	private final CdsModelBuilder model;
	private final boolean readDocs;

	public StructuredTypeResolver(JsonNode definitions, CdsModelBuilder model, boolean readDocComments) {
		this.definitions = definitions;
		this.model = model;
		this.readDocs = readDocComments;
	}

	/**
	 * Returns the builder of the definition with the given name, reading the definition first if
	 * the model has none for it yet; empty if there is no such definition.
	 */
	public Optional<CdsTypeBuilder<?>> resolve(String qualifiedName) {
		Optional<CdsTypeBuilder<?>> type = model.findType(qualifiedName);
		JsonNode csn = definitions.get(qualifiedName);
		// A builder already in the model wins over the CSN; a name found in neither gives an empty
		// result.
		if (type.isPresent() || csn == null) {
			return type;
		}
		// Doc comments are read only when enabled; otherwise null is passed.
		String doc = readDocs ? CdsModelUtils.getDoc(csn) : null;
		return Optional.of(CdsModelReader.readDefinition(qualifiedName, csn, doc, model, this));
	}

	/**
	 * Reads the elements of the given CSN into the builder of its structured type.
	 */
	public void resolveElements(String path, JsonNode csn, CdsStructuredTypeBuilder<?> struct) {
		// With no elements, path gives a missing node whose fields are empty, so nothing is added.
		csn.path(CdsConstants.ELEMENTS).fields().forEachRemaining(e -> {
			// Parent path plus the element name, e.g. "my.Books" and "title" give
			// "my.Books.title".
			String elementPath = path + "." + e.getKey();
			struct.addElement(new CdsElementReader(elementPath, e.getKey(), model, readDocs).read(e.getValue(), this));
		});
	}
}
