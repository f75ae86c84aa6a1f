package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.Literal;
import com.sap.cds.ql.cqn.CqnSearchPredicate;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.stream.Stream;

/**
 * Free text search for a term, written as the term's string literal.
 */
public class SearchPredicate extends AbstractPredicate implements CqnSearchPredicate {

	private final Literal<String> term;

	public SearchPredicate(String searchTerm) {
		// The term is kept as a string literal, and it is the only token.
		this.term = LiteralImpl.val(searchTerm);
	}

	/**
	 * Visits the term literal before the search itself.
	 */
	@Override
	public void accept(CqnVisitor visitor) {
		term.accept(visitor);
		visitor.visit(this);
	}

	@Override
	public Stream<CqnToken> tokens() {
		return Stream.of(term);
	}
}
