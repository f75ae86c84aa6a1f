package com.sap.cds.ql.cqn;

import java.util.List;

/**
 * An expression given as a list of tokens.
 */
public interface CqnExpression extends CqnValue {

	/**
	 * Gets the tokens of the expression.
	 *
	 * @return the tokens
	 */
	List<CqnToken> xpr();

	/**
	 * Any expression answers as an expression through these overrides, e.g. an arithmetic one.
	 */
	@Override
	default boolean isExpression() {
		return true;
	}

	@Override
	default CqnExpression asExpression() {
		return this;
	}
}
