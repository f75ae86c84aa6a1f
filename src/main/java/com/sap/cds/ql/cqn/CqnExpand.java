package com.sap.cds.ql.cqn;

import java.util.Optional;

/**
 * Select list whose items are selected as nested structure of the association path.
 */
public interface CqnExpand extends CqnSelectList, CqnEntitySelector {

	Optional<String> alias();

	/**
	 * Gets the name of the expand in the result: the alias or the last segment of its path.
	 *
	 * @return the display name
	 */
	String displayName();

	@Override
	default boolean isExpand() {
		return true;
	}

	@Override
	default CqnExpand asExpand() {
		return this;
	}

	/**
	 * Visits only the expand; its ref and items are not traversed.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
