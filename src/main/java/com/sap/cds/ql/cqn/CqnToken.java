package com.sap.cds.ql.cqn;

import com.sap.cds.JSONizable;

import java.util.stream.Stream;

/**
 * A token of a CQN statement, e.g. a value, a predicate or a select list item.
 */
public interface CqnToken extends JSONizable {

	/**
	 * Traverses this token with the given visitor.
	 *
	 * @param visitor the visitor
	 */
	void accept(CqnVisitor visitor);

	/**
	 * The tokens this token is written as in a token list, by default the token itself.
	 *
	 * @return the tokens
	 */
	default Stream<CqnToken> tokens() {
		// A composite token can override this so that its parts are spliced into the surrounding
		// list, as XprPredicate does.
		return Stream.of(this);
	}
}
