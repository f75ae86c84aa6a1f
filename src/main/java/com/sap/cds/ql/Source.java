package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnSource;

/**
 * A source of a select that provides its structured type to build clauses against.
 *
 * @param <T> the structured type
 */
public interface Source<T> extends CqnSource {

	/**
	 * StructuredType extends raw Source and redeclares this to return its self type.
	 */
	T getType();
}
