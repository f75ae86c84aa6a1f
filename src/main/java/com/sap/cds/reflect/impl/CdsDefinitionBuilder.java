/*
 * Base of the definition builders. It holds the qualified and simple names given at construction,
 * next to the annotations kept by CdsAnnotableBuilder, for subclasses to pass on to what they
 * build.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsDefinition;

import java.util.List;

public abstract class CdsDefinitionBuilder<T extends CdsDefinition> extends CdsAnnotableBuilder<T> {

	private final String qualifiedName;
	private final String name;

	protected CdsDefinitionBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name) {
		super(annotations);
		this.qualifiedName = qualifiedName;
		this.name = name;
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

	public String getName() {
		return name;
	}

	/**
	 * Builds the definition once; later calls return the same instance.
	 */
	public abstract T build();

}
