package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnPredicate;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collector;

/**
 * Predicates connected with AND.
 */
public class Conjunction extends Connectors {

	public Conjunction(Collection<? extends CqnPredicate> predicates) {
		// The connective copies the predicates into its own list.
		super(Operator.AND, predicates);
	}

	public static Predicate and(CqnPredicate a, CqnPredicate b) {
		// This always builds a new conjunction of exactly two predicates, without flattening. Use
		// _and() to flatten.
		return new Conjunction(Arrays.asList(a, b));
	}

	/**
	 * The present ones of both predicates connected with AND, or empty if none is present.
	 */
	public static Optional<CqnPredicate> and(Optional<? extends CqnPredicate> a, Optional<? extends CqnPredicate> b) {
		if (a.isPresent() && b.isPresent()) {
			return Optional.of(and(a.get(), b.get()));
		}
		// Here at most one is present: a if it is, else b, else empty.
		return Optional.ofNullable(a.isPresent() ? a.get() : b.orElse(null));
	}

	/**
	 * Connects the collected predicates with AND. No predicate gives TRUE, one predicate is
	 * returned as it is.
	 */
	public static Collector<CqnPredicate, ?, Predicate> and() {
		return collector(Operator.AND, false);
	}

	/**
	 * Like {@link #and()}, but flattens nested conjunctions and folds boolean literals: TRUE is
	 * dropped and FALSE is the result.
	 */
	public static Collector<CqnPredicate, ?, Predicate> _and() {
		return collector(Operator.AND, true);
	}

	/**
	 * Appends to a copy of this conjunction's predicates, so a.and(b).and(c) is one flat
	 * conjunction.
	 */
	@Override
	public Predicate and(CqnPredicate other) {
		// Appending to a copy leaves this conjunction unchanged.
		return new Conjunction(with(other));
	}
}
