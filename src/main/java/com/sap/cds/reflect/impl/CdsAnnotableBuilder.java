package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;

import java.util.ArrayList;
import java.util.List;

public abstract class CdsAnnotableBuilder<T> {

	protected final List<CdsAnnotation<?>> annotations;

	protected CdsAnnotableBuilder(List<CdsAnnotation<?>> annotations) {
		// Copied, so adding annotations does not change the list passed in.
		this.annotations = new ArrayList<>(annotations);
	}

	/**
	 * Adds an annotation; it replaces one of the same name in what is built.
	 */
	public void annotation(CdsAnnotation<?> annotation) {
		// Duplicates are kept here, and only the built definition drops the earlier ones.
		annotations.add(annotation);
	}

}
