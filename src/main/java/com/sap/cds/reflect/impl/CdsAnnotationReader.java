package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.reflect.CdsAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the annotations, the properties starting with "@", of a definition or element of the
 * model's JSON.
 */
public class CdsAnnotationReader {

	private static final ObjectMapper mapper = new ObjectMapper();

	private CdsAnnotationReader() {
	}

	public static boolean isAnnotation(String property) {
		return property.startsWith("@");
	}

	/**
	 * Values become plain Java values: strings, numbers, booleans, null, lists and maps.
	 */
	public static List<CdsAnnotation<?>> read(JsonNode csn) {
		List<CdsAnnotation<?>> annotations = new ArrayList<>();
		// Only the node's own properties are scanned, in document order. Nested values belong to
		// the annotation value.
		csn.fields().forEachRemaining(field -> {
			if (isAnnotation(field.getKey())) {
				// Jackson turns objects into maps and arrays into lists, so callers need no
				// JsonNode.
				Object value = mapper.convertValue(field.getValue(), Object.class);
				annotations.add(CdsAnnotatableImpl.CdsAnnotationImpl.annotation(field.getKey(), value));
			}
		});
		return annotations;
	}
}
