package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnPredicate;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collector;

/**
 * Predicates connected with OR.
 */
public class Disjunction extends Connectors {

	public Disjunction(Collection<? extends CqnPredicate> predicates) {
		super(Operator.OR, predicates);
	}

	public static Predicate or(CqnPredicate a, CqnPredicate b) {
		// This always builds a new disjunction of exactly two predicates. Nesting is not flattened
		// here.
		return new Disjunction(Arrays.asList(a, b));
	}

	/**
	 * Connects the collected predicates with OR. No predicate gives FALSE, one predicate is
	 * returned as it is.
	 */
	public static Collector<CqnPredicate, ?, Predicate> or() {
		return collector(Operator.OR, false);
	}

	/**
	 * Like {@link #or()}, but flattens nested disjunctions and folds boolean literals: FALSE is
	 * dropped and TRUE is the result.
	 */
	public static Collector<CqnPredicate, ?, Predicate> _or() {
		return collector(Operator.OR, true);
	}

	@Override
	public Predicate or(CqnPredicate other) {
		// Appends to a copy, so a.or(b).or(c) is one flat disjunction and a is left unchanged.
		return new Disjunction(with(other));
	}
}
