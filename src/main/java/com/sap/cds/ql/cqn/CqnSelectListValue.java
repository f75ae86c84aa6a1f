package com.sap.cds.ql.cqn;

import java.util.Optional;

/**
 * A value in a select list with an optional alias.
 */
public interface CqnSelectListValue extends CqnSelectListItem {

	CqnValue value();

	Optional<String> alias();

	/**
	 * Gets the name of the value in the result: the alias or, for a reference, its last segment.
	 *
	 * @return the display name
	 */
	String displayName();

	@Override
	default boolean isValue() {
		return true;
	}

	@Override
	default CqnSelectListValue asValue() {
		return this;
	}

	/**
	 * Visits the value before the select list value.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		// Post-order visit: the wrapped value, then this. CqnElementRef overrides this because its
		// value() is itself.
		value().accept(visitor);
		visitor.visit(this);
	}
}
