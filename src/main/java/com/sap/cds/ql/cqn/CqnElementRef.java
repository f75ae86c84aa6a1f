package com.sap.cds.ql.cqn;

import java.util.Optional;

/**
 * Reference to an element; it is a value and a select list value of its own.
 */
public interface CqnElementRef extends CqnValue, CqnReference, CqnSelectListValue {

	@Override
	default CqnValue value() {
		return this;
	}

	/**
	 * A bare reference has no alias.
	 */
	@Override
	default Optional<String> alias() {
		return Optional.empty();
	}

	/**
	 * Without an alias, the result name is the last path segment, e.g. author.name gives name.
	 */
	@Override
	default String displayName() {
		return lastSegment();
	}

	@Override
	default boolean isRef() {
		return true;
	}

	@Override
	default CqnElementRef asRef() {
		return this;
	}

	/**
	 * Overrides the select list value visit, which calls value().accept; since value() is this,
	 * that would recurse without end.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
