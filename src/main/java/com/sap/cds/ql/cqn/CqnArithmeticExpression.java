package com.sap.cds.ql.cqn;

/**
 * A binary arithmetic expression.
 */
public interface CqnArithmeticExpression extends CqnExpression {

	/**
	 * Arithmetic operator with its CQN symbol.
	 */
	enum Operator {
		ADD("+"), SUB("-"), MUL("*"), DIV("/");

		private final String symbol;

		Operator(String symbol) {
			this.symbol = symbol;
		}

		public String symbol() {
			return symbol;
		}
	}

	CqnValue left();

	Operator operator();

	CqnValue right();

	/**
	 * Visits the left, then the right operand before the expression.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		// Post-order visit: for (a + b) * c the visitor sees a, b, the sum, c, then the product.
		left().accept(visitor);
		right().accept(visitor);
		visitor.visit(this);
	}
}
