package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Base of the AND and OR connected predicates, and the collectors that connect a stream of
 * predicates.
 */
public abstract class Connectors extends AbstractPredicate implements CqnConnectivePredicate {

	/**
	 * These shared parenthesis tokens are put around nested connectives in tokens().
	 */
	private static final CqnPlain OPEN = CqnPlainImpl.plain("(");
	private static final CqnPlain CLOSE = CqnPlainImpl.plain(")");

	private final Operator operator;
	private final List<CqnPredicate> predicates;

	Connectors(Operator operator, Collection<? extends CqnPredicate> predicates) {
		this.operator = operator;
		// The predicates are copied, so later changes to the caller's collection do not affect
		// this predicate.
		this.predicates = new ArrayList<>(predicates);
	}

	/**
	 * Connects the collected predicates with AND.
	 */
	public static Collector<CqnPredicate, ?, Predicate> and() {
		return Conjunction.and();
	}

	/**
	 * No predicate gives the neutral literal (TRUE for AND, FALSE for OR), a single predicate is
	 * returned as it is.
	 */
	static Predicate connect(Operator op, List<? extends CqnPredicate> preds) {
		if (preds.isEmpty()) {
			return op == Operator.AND ? CqnBoolLiteral.TRUE : CqnBoolLiteral.FALSE;
		}
		// A single item that is only a CqnPredicate, not a Predicate, is still wrapped, because
		// the result must be a Predicate.
		if (preds.size() == 1 && preds.get(0) instanceof Predicate) {
			return (Predicate) preds.get(0);
		}
		// Two or more predicates, or a lone non-Predicate, give a new connective over the list.
		return op == Operator.AND ? new Conjunction(preds) : new Disjunction(preds);
	}

	/**
	 * Like connect, but nested connectives of the same operator are flattened, neutral literals
	 * are dropped and an absorbing literal (FALSE for AND, TRUE for OR) is the result.
	 */
	static Predicate simplify(Operator op, List<? extends CqnPredicate> preds) {
		CqnBoolLiteral absorbing = op == Operator.AND ? CqnBoolLiteral.FALSE : CqnBoolLiteral.TRUE;
		List<CqnPredicate> flat = new ArrayList<>(preds.size());
		for (CqnPredicate p : preds) {
			// The absorbing literal decides the result at once, and the remaining predicates are
			// not looked at. This is an identity check.
			if (p == absorbing) {
				return absorbing;
			}
			// Flattens one level only: AND(a, AND(b, c)) gives AND(a, b, c). Literals inside the
			// nested connective are kept as they are.
			if (p instanceof Connectors && ((Connectors) p).operator == op) {
				flat.addAll(((Connectors) p).predicates);
			} else if (!(p instanceof CqnBoolLiteral)) {
				flat.add(p);
			}
		}
		// If everything was dropped, the result is the neutral literal; AND of [TRUE, TRUE] gives
		// TRUE.
		return connect(op, flat);
	}

	/**
	 * The predicates are collected into a list first, so the whole stream is known before
	 * connecting.
	 */
	static Collector<CqnPredicate, ?, Predicate> collector(Operator op, boolean simplify) {
		return Collectors.collectingAndThen(Collectors.toList(),
				preds -> simplify ? simplify(op, preds) : connect(op, preds));
	}

	List<CqnPredicate> with(CqnPredicate other) {
		List<CqnPredicate> preds = new ArrayList<>(predicates);
		// This works on a copy, so the predicate list of this connective stays unchanged.
		preds.add(other);
		return preds;
	}

	@Override
	public Operator operator() {
		return operator;
	}

	@Override
	public List<CqnPredicate> predicates() {
		return Collections.unmodifiableList(predicates);
	}

	/**
	 * The operator stands between the predicates' tokens. Nested connectives are put in
	 * parentheses, so they are read back with the same nesting.
	 */
	@Override
	public Stream<CqnToken> tokens() {
		// The operator is written by its toString(), whereas comparisons use symbol().
		CqnPlain op = CqnPlainImpl.plain(operator.toString());
		CqnTokenListBuilder tokens = new CqnTokenListBuilder();
		for (int i = 0; i < predicates.size(); i++) {
			CqnPredicate p = predicates.get(i);
			if (i > 0) {
				tokens.add(op);
			}
			// AND(a, OR(b, c)) gives "a and ( b or c )". Without the parentheses, precedence could
			// regroup it when read back.
			if (p instanceof CqnConnectivePredicate) {
				tokens.add(OPEN).addAll(p.tokens()).add(CLOSE);
			} else {
				tokens.addAll(p.tokens());
			}
		}
		return tokens.stream();
	}
}
