/*
 * Null value that answers its own kind check, casts to itself and has no children to visit.
 */
package com.sap.cds.ql.cqn;

/**
 * The null value.
 */
public interface CqnNullValue extends CqnValue {

	@Override
	default boolean isNullValue() {
		return true;
	}

	@Override
	default CqnNullValue asNullValue() {
		return this;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
