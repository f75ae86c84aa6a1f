package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.Xpr;

import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Range test, written as the tokens value, "between", low, "and", high.
 */
public class BetweenPredicate extends AbstractPredicate {

	private final CqnValue value;
	private final CqnValue low;
	private final CqnValue high;

	private BetweenPredicate(CqnValue value, CqnValue low, CqnValue high) {
		this.value = value;
		this.low = low;
		this.high = high;
	}

	public static Predicate between(CqnValue value, CqnValue low, CqnValue high) {
		return new BetweenPredicate(value, low, high);
	}

	/**
	 * Visited as the expression of its tokens: the operands and keywords first, then the
	 * expression.
	 */
	@Override
	public void accept(CqnVisitor visitor) {
		// The visitor gets a new Xpr, never this object, so between reaches it as a general
		// expression.
		Xpr.predicate(tokens().collect(Collectors.toList())).accept(visitor);
	}

	@Override
	public Stream<CqnToken> tokens() {
		// The tokens are in a fixed order. Bounds given the wrong way round are not swapped.
		return Stream.of(value, CqnPlainImpl.plain("between"), low, CqnPlainImpl.plain("and"), high);
	}
}
