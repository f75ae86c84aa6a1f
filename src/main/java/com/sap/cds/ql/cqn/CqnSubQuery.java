package com.sap.cds.ql.cqn;

/**
 * A select used as a token, e.g. as source of a select or in an exists predicate.
 */
public interface CqnSubQuery extends CqnSource, CqnToken {

	CqnSelect query();

	@Override
	default boolean isSelect() {
		return true;
	}

	/**
	 * As a source the subquery stands for its select, not for the wrapper.
	 */
	@Override
	default CqnSelect asSelect() {
		return query();
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
