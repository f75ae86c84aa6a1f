/*
 * Holds the parts of a simple CDS type (base type, length, precision, scale, default value, doc,
 * annotations and names) and turns them into a read-only model object. build creates that object
 * on its first call and caches it, so every later call returns the same instance. Two static
 * factories return built types: one named after a base type, and one with every part null for
 * values of unknown type.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsSimpleType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class CdsSimpleTypeBuilder extends CdsTypeBuilder<CdsSimpleType> {

	private final CdsBaseType type;
	private final Integer length;
	private final Integer precision;
	private final Integer scale;
	private final Object defaultValue;
	private final String doc;

	/**
	 * Null until the first build, and after that the single instance handed to every caller.
	 */
	private CdsSimpleType impl;

	public CdsSimpleTypeBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name, CdsBaseType type,
			Integer length, Integer precision, Integer scale, Object defaultValue, String doc) {
		super(annotations, qualifiedName, name);
		this.type = type;
		this.length = length;
		this.precision = precision;
		this.scale = scale;
		this.defaultValue = defaultValue;
		this.doc = doc;
	}

	/**
	 * The base type itself, named like it, e.g. "cds.String".
	 */
	public static CdsSimpleType simpleType(CdsBaseType type) {
		// For a cds name such as "cds.String", the qualified name keeps the whole text and the
		// short name is what follows the first dot: indexOf gives 3, so substring(4) yields
		// "String". A name without a dot gives indexOf -1, so the short name is then the whole
		// name.
		String name = type.cdsName();
		return new CdsSimpleTypeBuilder(Collections.emptyList(), name, name.substring(name.indexOf('.') + 1), type, null,
				null, null, null, null).build();
	}

	/**
	 * A simple type without name and base type, for values whose type is not known.
	 */
	public static CdsSimpleType undefinedType() {
		return new CdsSimpleTypeBuilder(Collections.emptyList(), null, null, null, null, null, null, null, null).build();
	}

	@Override
	public CdsSimpleType build() {
		if (impl == null) {
			impl = new CdsSimpleTypeImpl(annotations, this, doc);
		}
		return impl;
	}

	private static class CdsSimpleTypeImpl extends CdsAnnotatableImpl implements CdsSimpleType {

		private final String qualifiedName;
		private final String name;
		private final CdsBaseType type;
		private final Integer length;
		private final Integer precision;
		private final Integer scale;
		private final Object defaultValue;

		/**
		 * Copies the builder's values once: the nested class reads the builder's private fields
		 * directly and the names through the inherited getters.
		 */
		private CdsSimpleTypeImpl(Collection<CdsAnnotation<?>> annotations, CdsSimpleTypeBuilder b, String doc) {
			super(annotations, doc);
			this.qualifiedName = b.getQualifiedName();
			this.name = b.getName();
			this.type = b.type;
			this.length = b.length;
			this.precision = b.precision;
			this.scale = b.scale;
			this.defaultValue = b.defaultValue;
		}

		@Override
		public CdsKind getKind() {
			return CdsKind.TYPE;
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
		public CdsBaseType getType() {
			return type;
		}

		@Override
		public Optional<Object> defaultValue() {
			// A null default becomes an empty Optional, while length, precision and scale are
			// returned as Integers that may be null.
			return Optional.ofNullable(defaultValue);
		}

		@Override
		public Integer getLength() {
			return length;
		}

		@Override
		public Integer getPrecision() {
			return precision;
		}

		@Override
		public Integer getScale() {
			return scale;
		}

		@Override
		public String toString() {
			return qualifiedName;
		}
	}
}
