package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.stream.Stream;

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

	@Override
	public void accept(CqnVisitor visitor) {
	}

	@Override
	public Stream<CqnToken> tokens() {
		return Stream.of(value, CqnPlainImpl.plain("between"), low, CqnPlainImpl.plain("and"), high);
	}
}
