/*
 * Collects the properties of one model element and turns them into a CdsElementImpl bound to a
 * declaring definition. The element's type comes either from a finished type set via type, as copy
 * does, or from the type builder. build calls the type builder only when no type is set and keeps
 * its result for later builds. Annotations and doc text go to the annotatable base class.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsDefinition;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class CdsElementBuilder<T extends CdsType> extends CdsAnnotableBuilder<CdsElement> {

	private String name;
	private final CdsTypeBuilder<T> typeBuilder;
	private T type;
	private final boolean isKey;
	private final boolean isVirtual;
	private final boolean isNotNull;
	private final boolean isLocalized;
	private final String doc;

	/**
	 * Set at most once; later setDeclaringType calls keep the first value. build takes its
	 * declarator as a parameter instead of reading this field.
	 */
	private CdsDefinitionBuilder<?> declaringType;
	public CdsTypeBuilder<T> getTypeBuilder() {
		return typeBuilder;
	}

	public CdsElementBuilder(List<CdsAnnotation<?>> annotations, String name, CdsTypeBuilder<T> typeBuilder,
			boolean isKey, boolean isVirtual, boolean isNotNull, boolean isLocalized, String doc) {
		super(annotations);
		this.name = name;
		this.typeBuilder = typeBuilder;
		this.isKey = isKey;
		this.isVirtual = isVirtual;
		this.isNotNull = isNotNull;
		this.isLocalized = isLocalized;
		this.doc = doc;
	}

	public static <T extends CdsType> CdsElementBuilder<T> element(String name) {
		// The builder starts with no annotations, no type builder and all flags false, so a type
		// must be given through type before build is called.
		return new CdsElementBuilder<>(Collections.<CdsAnnotation<?>>emptyList(), name, null, false, false, false, false, null);
	}

	public static CdsElementBuilder<?> copy(CdsElement element) {
		List<CdsAnnotation<?>> annotations = element.annotations().collect(Collectors.toList());
		// Reads the doc text through CdsAnnotatableImpl, so copy expects the element to be an
		// instance of that class. A missing doc becomes null.
		Optional<String> eDoc = ((CdsAnnotatableImpl) element).getDoc();
		String doc = null;
		if (eDoc.isPresent()) {
			doc = eDoc.get();
		}
		// The type builder is left null and the existing type object is set directly, so build
		// reuses that same type.
		return new CdsElementBuilder<>(annotations, element.getName(), null, element.isKey(), element.isVirtual(), element.isNotNull(), element.isLocalized(), doc).type(element.getType());
	}

	public CdsElementBuilder<T> name(String name) {
		this.name = name;
		return this;
	}

	public CdsElementBuilder<T> type(T type) {
		this.type = type;
		return this;
	}

	public String getName() {
		return name;
	}

	void setDeclaringType(CdsDefinitionBuilder<?> declaringType) {
		if (this.declaringType == null) {
			this.declaringType = declaringType;
		}
	}

	public CdsElement build(CdsDefinition declarator) {
		// The built type is stored in the field, so further builds share one type instance and do
		// not call the type builder again.
		if (type == null) {
			type = typeBuilder.build();
		}
		return new CdsElementImpl(annotations, name, type, isKey, isVirtual, isNotNull, isLocalized, declarator, doc);
	}

	class CdsElementImpl extends CdsAnnotatableImpl implements CdsElement {

		private final String name;

		private final T type;

		private final boolean isKey;
		private final boolean isVirtual;
		private final boolean isNotNull;
		private final boolean isLocalized;

		private final CdsDefinition declarator;

		public CdsElementImpl(Collection<CdsAnnotation<?>> annotations, String name, T type,
				boolean isKey, boolean isVirtual, boolean isNotNull, boolean isLocalized,
				CdsDefinition declarator, String doc) {

			super(annotations, doc);
			this.name = name;
			this.type = type;
			this.isKey = isKey;
			this.isVirtual = isVirtual;
			this.isNotNull = isNotNull;
			this.isLocalized = isLocalized;
			this.declarator = declarator;

		}

		@Override
		public String getName() {
			return name;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <D extends CdsDefinition> D getDeclaringType() {
			return (D) declarator;
		}

		@Override
		public T getType() {
			return type;
		}

		@Override
		public boolean isKey() {
			return isKey;
		}

		@Override
		public boolean isVirtual() {
			return isVirtual;
		}

		@Override
		public boolean isUnique() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isNotNull() {
			return isNotNull;
		}

		@Override
		public boolean isLocalized() {
			return isLocalized;
		}
				
		@Override
		public String toString() {
			return name;
		}
	}

}
