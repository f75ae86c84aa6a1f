package com.sap.cds.ql.cqn;

import java.util.Locale;
import java.util.Optional;

/**
 * Join of two sources.
 */
public interface CqnJoin extends CqnSource, CqnToken {

	/**
	 * Join type; written in lower case in CQN.
	 */
	enum Type {
		INNER, LEFT, RIGHT, FULL;

		/**
		 * Gets the type for a CQN join name, in any case, e.g. "left".
		 */
		public static Type joinType(String name) {
			// Case-insensitive. An unknown name throws IllegalArgumentException from valueOf, and
			// null throws NullPointerException.
			return valueOf(name.toUpperCase(Locale.US));
		}

		@Override
		public String toString() {
			// Locale.US keeps the case mapping independent of the default locale.
			return name().toLowerCase(Locale.US);
		}
	}

	CqnSource left();

	CqnSource right();

	Optional<CqnPredicate> on();

	@Override
	default boolean isJoin() {
		return true;
	}

	@Override
	default CqnJoin asJoin() {
		return this;
	}

	/**
	 * Visits both sources and the on condition before the join.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		left().accept(visitor);
		right().accept(visitor);
		// A join without an on condition visits just both sources before itself.
		on().ifPresent(o -> o.accept(visitor));
		visitor.visit(this);
	}
}
