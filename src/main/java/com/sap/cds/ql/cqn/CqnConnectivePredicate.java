package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Locale;

/**
 * Predicates connected with AND or OR.
 */
public interface CqnConnectivePredicate extends CqnPredicate {

	/**
	 * Logical operator; written in lower case in CQN.
	 */
	enum Operator {
		AND, OR;

		@Override
		public String toString() {
			// Locale.US keeps the lower-case form independent of the default locale.
			return name().toLowerCase(Locale.US);
		}
	}

	Operator operator();

	List<CqnPredicate> predicates();

	/**
	 * Visits the connected predicates in order before the connective.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		// With an empty predicate list, only the connective itself is visited.
		predicates().forEach(p -> p.accept(visitor));
		visitor.visit(this);
	}
}
