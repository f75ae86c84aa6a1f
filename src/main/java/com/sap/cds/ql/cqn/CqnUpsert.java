/*
 * Overrides the type-test, cast and kind defaults to identify an upsert, and visits the target ref
 * before the statement.
 */
package com.sap.cds.ql.cqn;

/**
 * Holds an upsert statement.
 *
 */
public interface CqnUpsert extends CqnXsert {

	@Override
	default boolean isUpsert() {
		return true;
	}

	@Override
	default CqnUpsert asUpsert() {
		return this;
	}

	@Override
	default Kind getKind() {
		return Kind.UPSERT;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		ref().accept(visitor);
		visitor.visit(this);
	}
}
