/*
 * Reads one element from its CSN JSON node into a CdsElementBuilder. The type is a model type
 * already found for the node, or else is read from the node at pathToElement. The node's own
 * fields then set the key, virtual, notNull and localized flags and the optional doc text.
 * Annotations are read separately when the builder is created.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;
import com.sap.cds.util.StructuredTypeResolver;

import java.util.Iterator;
import java.util.Map;

public class CdsElementReader {
	/**
	 * One collector shared by all readers, used to report unrecognized properties together with
	 * the element path.
	 */
	private static final IssueCollector issueCollector = IssueCollectorFactory.getIssueCollector(CdsElementReader.class);
	private final String pathToElement;
	private final String elementName;
	private final CdsModelBuilder model;
	private final boolean readDocs;

	public CdsElementReader(String pathToElement, String elementName, CdsModelBuilder model, boolean readDocComments) {
		this.pathToElement = pathToElement;
		this.elementName = elementName;
		this.model = model;
		this.readDocs = readDocComments;
	}

	public CdsElementBuilder<?> read(JsonNode csn, StructuredTypeResolver structResolver) {
		CdsTypeBuilder<?> type = CdsModelReader.findType(csn, model)
				.orElseGet(() -> CdsModelReader.readType(pathToElement, csn, model, structResolver));

		Iterator<Map.Entry<String, JsonNode>> fields = csn.fields();
		boolean isKey = false;
		boolean isVirtual = false;
		boolean isLocalized = false;
		boolean notNull = false;
		String doc = null;
		while (fields.hasNext()) {
			String property = fields.next().getKey();
			// Annotation properties are skipped here because CdsAnnotationReader.read(csn)
			// collects them when the builder is created.
			if (CdsAnnotationReader.isAnnotation(property)) {
				// we read this later
				continue;
			}
			switch (property) {
			case "items":
			case "type":
			case "length":
			case "precision":
			case "scale":
			case "origin":
			case "default":
			case "enum":
			case "cds.localized":
			case "elements":
			case "indexNo":
			case "$inferred":
			case "value":
			case "on":
			case "target":
			case "targetAspect":
			case "cardinality":
			case "keys":
				// These properties belong to the type, which is read before this loop, so they are
				// accepted without a report.
				break; // from type
			case "localized":
				// Each flag takes the node's boolean value; a flag whose property is absent stays
				// false.
				isLocalized = csn.get(property).asBoolean();
				break;
			case "key":
				isKey = csn.get(property).asBoolean();
				break;
			case "virtual":
				isVirtual = csn.get(property).asBoolean();
				break;
			case "notNull":
				notNull = csn.get(property).asBoolean();
				break;
			case "doc":
				// Doc text is kept only when doc comments are enabled; otherwise it stays null.
				if (readDocs) {
					doc = csn.get(property).asText();
				}
				break;
			default:
				// An unknown property is only reported, and reading goes on with the next field.
				issueCollector.unrecognized(pathToElement, "The element '%s' contains an unrecognized property '%s'.", pathToElement, property);
				break;
			}
		}

		return new CdsElementBuilder<>(CdsAnnotationReader.read(csn), elementName, type, isKey, isVirtual, notNull, isLocalized, doc);
	}

}
