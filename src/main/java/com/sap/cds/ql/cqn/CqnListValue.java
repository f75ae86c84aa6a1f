package com.sap.cds.ql.cqn;

import java.util.stream.Stream;

/**
 * A list of values.
 */
public interface CqnListValue extends CqnValue {

	Stream<CqnValue> values();

	@Override
	default boolean isList() {
		return true;
	}

	@Override
	default CqnListValue asList() {
		return this;
	}

	/**
	 * Visits each value in order before the list.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		// values() is a Stream consumed here, so implementations must return a new stream on each
		// call.
		values().forEach(v -> v.accept(visitor));
		visitor.visit(this);
	}
}
