package com.sap.cds.impl.parser.builder;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.impl.Xpr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects tokens and builds an expression of them, as predicate or as value.
 */
public class ExpressionBuilder {

	private final List<CqnToken> tokens;

	private ExpressionBuilder(List<? extends CqnToken> tokens) {
		// The list is copied, so plain() never appends to the caller's list.
		this.tokens = new ArrayList<>(tokens);
	}

	public static ExpressionBuilder create(CqnToken... tokens) {
		return create(Arrays.asList(tokens));
	}

	public static ExpressionBuilder create(List<? extends CqnToken> tokens) {
		return new ExpressionBuilder(tokens);
	}

	/**
	 * Appends a token as it is; any other object is appended as plain text.
	 */
	public ExpressionBuilder plain(Object o) {
		// For example, plain(42) appends the plain "42", and a null object appends the plain
		// "null".
		tokens.add(o instanceof CqnToken ? (CqnToken) o : CqnPlainImpl.plain(String.valueOf(o)));
		return this;
	}

	public Predicate predicate() {
		return Xpr.predicate(tokens);
	}

	public <T> Value<T> value() {
		return Xpr.value(tokens);
	}

	/**
	 * This builds the same value as value(), exposed as an expression.
	 */
	public CqnExpression xpr() {
		return Xpr.value(tokens);
	}
}
