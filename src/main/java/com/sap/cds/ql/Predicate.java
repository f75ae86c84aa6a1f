/*
 * Lets any predicate be combined fluently: and, or and not each pass this predicate as first
 * operand to a static factory of the builder model and return its result.
 */
package com.sap.cds.ql;

import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.ql.cqn.CqnPredicate;

/**
 * A predicate that can be combined with other predicates.
 */
public interface Predicate extends CqnPredicate {

	default Predicate and(CqnPredicate other) {
		return Conjunction.and(this, other);
	}

	default Predicate or(CqnPredicate other) {
		return Disjunction.or(this, other);
	}

	default Predicate not() {
		return Negation.not(this);
	}
}
