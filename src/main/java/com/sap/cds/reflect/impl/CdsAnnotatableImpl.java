package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsAnnotation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Base of the reflected model's implementations: holds the annotations, by name, and the doc
 * comment.
 */
public abstract class CdsAnnotatableImpl implements CdsAnnotatable {

	/**
	 * Insertion order keeps the stream in reading order, and a replaced name keeps its first
	 * position.
	 */
	private final Map<String, CdsAnnotation<?>> annotations = new LinkedHashMap<>();
	private final String doc;

	/**
	 * Of several annotations with the same name the last one is kept.
	 */
	protected CdsAnnotatableImpl(Collection<CdsAnnotation<?>> annotations, String doc) {
		annotations.forEach(a -> this.annotations.put(a.getName(), a));
		this.doc = doc;
	}

	@Override
	public Stream<CdsAnnotation<?>> annotations() {
		return annotations.values().stream();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> Optional<CdsAnnotation<T>> findAnnotation(String name) {
		// The value type is not checked here: T is whatever the caller asks for.
		return Optional.ofNullable((CdsAnnotation<T>) annotations.get(name));
	}

	/**
	 * The doc comment, present only if it was read.
	 */
	public Optional<String> getDoc() {
		return Optional.ofNullable(doc);
	}

	public static class CdsAnnotationImpl<T> implements CdsAnnotation<T> {

		private final String name;
		private final T value;

		private CdsAnnotationImpl(String name, T value) {
			this.name = name;
			this.value = value;
		}

		/**
		 * A leading "@" of the name, as in the model's JSON, is dropped.
		 */
		public static <T> CdsAnnotation<T> annotation(String name, T value) {
			// e.g. "@cds.on.insert" and "cds.on.insert" give the same name.
			return new CdsAnnotationImpl<>(name.startsWith("@") ? name.substring(1) : name, value);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public T getValue() {
			return value;
		}

		@Override
		public String toString() {
			// Prints the name with its "@" restored, e.g. "@readonly: true".
			return "@" + name + ": " + value;
		}
	}
}
