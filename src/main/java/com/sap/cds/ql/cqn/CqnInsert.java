/*
 * Overrides the type-test, cast and kind defaults to identify an insert, and visits the target ref
 * before the statement.
 */
package com.sap.cds.ql.cqn;

/**
 * Holds an insert statement.
 *
 */
public interface CqnInsert extends CqnXsert {

	@Override
	default boolean isInsert() {
		return true;
	}

	@Override
	default CqnInsert asInsert() {
		return this;
	}

	@Override
	default Kind getKind() {
		return Kind.INSERT;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		ref().accept(visitor);
		visitor.visit(this);
	}
}
