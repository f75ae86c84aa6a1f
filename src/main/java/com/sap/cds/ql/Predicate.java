package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;

/**
 * A predicate that can be combined with other predicates.
 */
public interface Predicate extends CqnPredicate {

	Predicate and(CqnPredicate other);

	Predicate or(CqnPredicate other);

	Predicate not();
}
