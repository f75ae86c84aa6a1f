package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnPredicate;

/**
 * Builds a delete statement.
 *
 * @param <T> the structured type to delete from
 */
public interface Delete<T extends StructuredType<?>> extends CqnDelete {

	/**
	 * Adds a <tt>where</tt> filter clause to the <tt>delete</tt>.
	 *
	 * @param predicate the filter
	 * @return this <tt>delete</tt>
	 */
	Delete<T> where(CqnPredicate predicate);
}
