/*
 * Specializes the structured-type builder and implementation for entities. Both fix the kind to
 * ENTITY instead of taking it as a parameter.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsKind;

import java.util.Collection;
import java.util.List;

public class CdsEntityBuilder extends CdsStructuredTypeBuilder<CdsEntity> {

	public CdsEntityBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name, String doc) {
		super(annotations, qualifiedName, name, CdsKind.ENTITY, doc);
	}

	/**
	 * Instances implement CdsEntity, and that type check is how CdsModelBuilder.build picks
	 * entities out of all the built types.
	 */
	static class CdsEntityImpl extends CdsStructuredTypeImpl implements CdsEntity {

		CdsEntityImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name, String doc) {
			super(annotations, qualifiedName, name, CdsKind.ENTITY, doc);
		}
	}
}
