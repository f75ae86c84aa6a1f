package com.sap.cds.ql.cqn;

/**
 * Tests if a string value contains, starts or ends with a term.
 */
public interface CqnContainmentTest extends CqnPredicate, CqnFunc {

	/**
	 * Where the term must occur; each position has its function name.
	 */
	enum Position {
		ANY("contains"), START("startsWith"), END("endsWith");

		private final String func;

		Position(String func) {
			this.func = func;
		}

		public String func() {
			return func;
		}
	}

	/**
	 * position().func() names the function of this test, e.g. END gives endsWith.
	 */
	Position position();

	CqnValue value();

	CqnValue term();

	boolean caseInsensitive();
}
