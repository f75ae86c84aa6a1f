/*
 * Named parameter that answers its own kind check, casts to itself and is visited as a leaf
 * without children.
 */
package com.sap.cds.ql.cqn;

/**
 * A named parameter.
 */
public interface CqnParameter extends CqnValue {

	String name();

	@Override
	default boolean isParameter() {
		return true;
	}

	@Override
	default CqnParameter asParameter() {
		return this;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
