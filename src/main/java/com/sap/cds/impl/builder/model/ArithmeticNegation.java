package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.Xpr;

import java.util.Arrays;
import java.util.List;

/**
 * Unary minus, written as {"xpr": ["-", value]}.
 */
public class ArithmeticNegation extends AbstractValue<Number> implements CqnExpression {

	private final CqnValue value;

	private ArithmeticNegation(CqnValue value) {
		this.value = value;
	}

	public static ArithmeticNegation negate(CqnValue value) {
		return new ArithmeticNegation(value);
	}

	@Override
	public List<CqnToken> xpr() {
		// The minus comes first, and the value is kept whole as one token.
		return Arrays.asList(CqnPlainImpl.plain("-"), value);
	}

	/**
	 * Visited as the expression of its tokens, with the same type: "-" and the value first, then
	 * the expression.
	 */
	@Override
	public void accept(CqnVisitor visitor) {
		// A missing type is passed on as null. A new Xpr is built on each visit, so the visitor
		// never sees this object itself.
		Xpr.value(xpr()).type(type().orElse(null)).accept(visitor);
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("xpr", xpr());
	}
}
