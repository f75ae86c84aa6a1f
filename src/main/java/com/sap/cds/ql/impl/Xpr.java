package com.sap.cds.ql.impl;

import com.sap.cds.impl.builder.model.AbstractValue;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * Expression given as an unparsed list of tokens, written as {"xpr": [tokens]}.
 */
public class Xpr<T> extends AbstractValue<T> implements CqnExpression {

	private final List<CqnToken> tokens;

	private Xpr(List<? extends CqnToken> tokens) {
		// Copied, so later changes to the caller's list do not reach the expression.
		this.tokens = new ArrayList<>(tokens);
	}

	public static <T> Xpr<T> value(List<? extends CqnToken> tokens) {
		return new Xpr<>(tokens);
	}

	public static Predicate predicate(List<? extends CqnToken> tokens) {
		return new XprPredicate(tokens);
	}

	/**
	 * The number of tokens, each of which a visitor visits before the expression itself.
	 */
	public int length() {
		return tokens.size();
	}

	@Override
	public List<CqnToken> xpr() {
		// A read-only view, so changing the tokens means building a new Xpr.
		return Collections.unmodifiableList(tokens);
	}

	@Override
	public void accept(CqnVisitor visitor) {
		tokens.forEach(t -> t.accept(visitor));
		// The cast selects visit(CqnExpression) among the visitor's overloads, including for an
		// XprPredicate.
		visitor.visit((CqnExpression) this);
	}

	@Override
	protected Jsonizer json() {
		// Writes {"xpr": [tokens]} from the internal list.
		return Jsonizer.object("xpr", tokens);
	}

	/**
	 * An expression used as condition. In a token list it stands for its tokens.
	 */
	private static class XprPredicate extends Xpr<Boolean> implements Predicate {

		private XprPredicate(List<? extends CqnToken> tokens) {
			super(tokens);
		}

		@Override
		public Stream<CqnToken> tokens() {
			// In a token list the predicate's tokens appear directly, with no enclosing xpr.
			return xpr().stream();
		}
	}
}
