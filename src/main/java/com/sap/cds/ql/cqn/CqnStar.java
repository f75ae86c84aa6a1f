package com.sap.cds.ql.cqn;

/**
 * The select list item {@code *}, selecting all elements.
 */
public interface CqnStar extends CqnSelectListItem {

	/**
	 * No cast is overridden, so every as-method throws for a star.
	 */
	@Override
	default boolean isStar() {
		return true;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
