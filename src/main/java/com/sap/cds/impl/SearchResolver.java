/*
 * Rewrites a select for search; the subquery push-down hook does nothing unless it is overridden.
 */
package com.sap.cds.impl;

import com.sap.cds.ql.cqn.CqnSelect;

public interface SearchResolver {

	CqnSelect resolve(CqnSelect select);

	default void pushDownSearchToSubquery(CqnSelect select, CqnSelect subquery) {
	}

}
