package com.sap.cds.ql.cqn;

/**
 * Select list whose items are selected flat, prefixed with its path.
 */
public interface CqnInline extends CqnSelectList {

	@Override
	default boolean isInline() {
		return true;
	}

	@Override
	default CqnInline asInline() {
		return this;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		// Visits only the inline; its ref and items are not traversed.
		visitor.visit(this);
	}
}
