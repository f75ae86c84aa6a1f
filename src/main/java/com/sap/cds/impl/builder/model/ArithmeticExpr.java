/*
 * Holds a binary arithmetic expression as a left value, an operator and a right value. The named
 * factories only fix the operator and defer to create. xpr() builds the token view from these
 * three fields, with the operator as a plain token of its symbol. json() serializes that same
 * list, so the token view and the JSON always agree.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.Arrays;
import java.util.List;

/**
 * Binary arithmetic expression, written as {"xpr": [left, operator, right]}.
 */
public class ArithmeticExpr extends AbstractValue<Number> implements CqnArithmeticExpression {

	/**
	 * The operands are stored as given, with no null checks and no copying.
	 */
	private final CqnValue left;
	private final Operator operator;
	private final CqnValue right;

	private ArithmeticExpr(CqnValue left, Operator operator, CqnValue right) {
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public static ArithmeticExpr create(CqnValue left, Operator operator, CqnValue right) {
		return new ArithmeticExpr(left, operator, right);
	}

	public static ArithmeticExpr plus(CqnValue left, CqnValue right) {
		return create(left, Operator.ADD, right);
	}

	public static ArithmeticExpr minus(CqnValue left, CqnValue right) {
		return create(left, Operator.SUB, right);
	}

	public static ArithmeticExpr times(CqnValue left, CqnValue right) {
		return create(left, Operator.MUL, right);
	}

	public static ArithmeticExpr dividedBy(CqnValue left, CqnValue right) {
		return create(left, Operator.DIV, right);
	}

	@Override
	public CqnValue left() {
		return left;
	}

	@Override
	public Operator operator() {
		return operator;
	}

	@Override
	public CqnValue right() {
		return right;
	}

	@Override
	public List<CqnToken> xpr() {
		// Builds a new fixed-size list on each call, in the order left, operator symbol, right.
		// For example, plus(a, b) gives [a, plain(ADD symbol), b].
		return Arrays.asList(left, CqnPlainImpl.plain(operator.symbol()), right);
	}

	@Override
	protected Jsonizer json() {
		// Wraps the three tokens from xpr() under "xpr", so the written form follows any change to
		// the token order.
		return Jsonizer.object("xpr", xpr());
	}
}
