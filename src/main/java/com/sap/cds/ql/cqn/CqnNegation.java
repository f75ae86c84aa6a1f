/*
 * Holds a negated predicate.
 */
package com.sap.cds.ql.cqn;

/**
 * Negation of a predicate.
 */
public interface CqnNegation extends CqnPredicate {

	CqnPredicate predicate();

	@Override
	default void accept(CqnVisitor visitor) {
		// Visit the inner predicate first, so visitors see operands before their negation.
		predicate().accept(visitor);
		visitor.visit(this);
	}
}
