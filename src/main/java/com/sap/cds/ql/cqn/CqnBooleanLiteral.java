package com.sap.cds.ql.cqn;

/**
 * A boolean literal; it can be used as a predicate of its own.
 */
public interface CqnBooleanLiteral extends CqnLiteral<Boolean>, CqnPredicate {

	/**
	 * Returns itself with no cast, unlike CqnLiteral.asBoolean, which casts.
	 */
	@Override
	default CqnBooleanLiteral asBoolean() {
		return this;
	}
}
