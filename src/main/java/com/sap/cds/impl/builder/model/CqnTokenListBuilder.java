/*
 * Keeps tokens in insertion order, and both add methods return this for chaining. Connectors and
 * Negation use it to place parentheses, operators and sub-predicate tokens around each other.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.cqn.CqnToken;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Collects the tokens of a predicate in order.
 */
public class CqnTokenListBuilder {

	private final List<CqnToken> tokens = new ArrayList<>();

	public CqnTokenListBuilder add(CqnToken token) {
		tokens.add(token);
		return this;
	}

	public CqnTokenListBuilder addAll(Stream<? extends CqnToken> ts) {
		// Consumes the given stream, so a caller must pass a fresh stream each time.
		ts.forEach(tokens::add);
		return this;
	}

	public Stream<CqnToken> stream() {
		// Can be called more than once. Each call streams the list as it is at that moment.
		return tokens.stream();
	}
}
