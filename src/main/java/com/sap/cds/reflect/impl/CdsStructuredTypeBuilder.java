/*
 * Collects the element builders of a structured type, keyed by element name, and builds them into
 * one read-only structured type or entity. Each added element is told which type builder declares
 * it. build creates the type object once and caches it, then builds every element against that
 * object and stores the results in the same order. The built type looks elements up by name,
 * narrows a lookup to associations, and streams elements in declaration order.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementNotFoundException;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

public class CdsStructuredTypeBuilder<T extends CdsStructuredType> extends CdsTypeBuilder<T> {

	/**
	 * Insertion order becomes the element order of the built type. Re-adding a name replaces the
	 * builder but, as in any LinkedHashMap, keeps the name's first position.
	 */
	private final Map<String, CdsElementBuilder<?>> elements = new LinkedHashMap<>();
	private final CdsKind kind;
	private final String doc;

	private T impl;

	public CdsStructuredTypeBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name, CdsKind kind,
			String doc) {
		super(annotations, qualifiedName, name);
		this.kind = kind;
		this.doc = doc;
	}

	/**
	 * Adds the element under its name, replacing an element of the same name.
	 */
	public void addElement(CdsElementBuilder<?> element) {
		element.setDeclaringType(this);
		elements.put(element.getName(), element);
	}

	/**
	 * Returns the element with the given name, which is created and added first if there is none.
	 */
	public CdsElementBuilder<?> computeIfAbsent(String name, Function<String, CdsElementBuilder<?>> create) {
		CdsElementBuilder<?> element = elements.computeIfAbsent(name, create);
		// Runs for an existing element as well as for a newly created one, so both end up pointing
		// at this builder.
		element.setDeclaringType(this);
		return element;
	}

	@Override
	public boolean isStructured() {
		return true;
	}

	/**
	 * A type of kind {@link CdsKind#ENTITY} is built as a {@link com.sap.cds.reflect.CdsEntity}.
	 * The instance is cached before its elements are built, so elements referring back to it, e.g.
	 * through an association, get this same instance.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T build() {
		// Once the type is cached, later calls return that first instance, so elements added after
		// the first build are not in it.
		if (impl == null) {
			CdsStructuredTypeImpl type = kind == CdsKind.ENTITY
					? new CdsEntityBuilder.CdsEntityImpl(annotations, getQualifiedName(), getName(), doc)
					: new CdsStructuredTypeImpl(annotations, getQualifiedName(), getName(), kind, doc);
			impl = (T) type;
			elements.values().forEach(e -> type.elements.put(e.getName(), e.build(type)));
		}
		return impl;
	}

	static class CdsStructuredTypeImpl extends CdsAnnotatableImpl implements CdsStructuredType {

		private final String qualifiedName;
		private final String name;
		private final CdsKind kind;
		private final Map<String, CdsElement> elements = new LinkedHashMap<>();

		CdsStructuredTypeImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name, CdsKind kind,
				String doc) {
			super(annotations, doc);
			this.qualifiedName = qualifiedName;
			this.name = name;
			this.kind = kind;
		}

		@Override
		public CdsElement getElement(String elementName) {
			return findElement(elementName).orElseThrow(() -> new CdsElementNotFoundException(elementName, this));
		}

		@Override
		public Optional<CdsElement> findElement(String elementName) {
			return Optional.ofNullable(elements.get(elementName));
		}

		@Override
		public CdsElement getAssociation(String elementName) {
			return findAssociation(elementName).orElseThrow(() -> new CdsElementNotFoundException(elementName, this));
		}

		@Override
		public Optional<CdsElement> findAssociation(String elementName) {
			// An element that exists but is not an association gives an empty result, so
			// getAssociation throws the same not-found exception for it as for a missing name.
			return findElement(elementName).filter(e -> e.getType().isAssociation());
		}

		@Override
		public Stream<CdsElement> elements() {
			return elements.values().stream();
		}

		@Override
		public CdsKind getKind() {
			return kind;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getQualifiedName() {
			return qualifiedName;
		}

		@Override
		public String toString() {
			return qualifiedName;
		}
	}
}
