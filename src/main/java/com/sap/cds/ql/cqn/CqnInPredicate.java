package com.sap.cds.ql.cqn;

import java.util.Collection;

/**
 * Tests if a value is one of a list of values.
 */
public interface CqnInPredicate extends CqnPredicate {

	CqnValue value();

	Collection<CqnValue> values();

	/**
	 * Visits the value, then each listed value before the predicate.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		// For x in (1, 2) the visitor sees x, 1, 2, then the predicate.
		value().accept(visitor);
		values().forEach(v -> v.accept(visitor));
		visitor.visit(this);
	}
}
