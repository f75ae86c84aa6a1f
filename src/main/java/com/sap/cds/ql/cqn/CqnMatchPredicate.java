package com.sap.cds.ql.cqn;

import java.util.Optional;

/**
 * Tests if any or all targets of an association path match a predicate.
 */
public interface CqnMatchPredicate extends CqnPredicate {

	enum Quantifier {
		ALL, ANY
	}

	CqnStructuredTypeRef ref();

	Quantifier quantifier();

	Optional<CqnPredicate> predicate();

	/**
	 * Visits only the match predicate; the reference and the predicate are not traversed.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		// Visitors that need the path or the inner predicate must read ref() and predicate()
		// themselves.
		visitor.visit(this);
	}
}
