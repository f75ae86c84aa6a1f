package com.sap.cds.ql.cqn;

/**
 * Comparison of two values.
 */
public interface CqnComparisonPredicate extends CqnPredicate {

	/**
	 * Comparison operator with its CQN symbol.
	 */
	enum Operator {
		/**
		 * IS is the only operator written as a word; the others are symbols.
		 */
		EQ("="), NE("<>"), GT(">"), GE(">="), LT("<"), LE("<="), IS("is");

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
	 * Visits the left, then the right value before the comparison.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		// Post-order visit: for x = 5 the visitor sees x, then 5, then the comparison.
		left().accept(visitor);
		right().accept(visitor);
		visitor.visit(this);
	}
}
