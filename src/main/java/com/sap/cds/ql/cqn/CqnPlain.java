package com.sap.cds.ql.cqn;

/**
 * A plain token, e.g. a keyword or an operator, taken as it is.
 */
public interface CqnPlain extends CqnValue {

	String plain();

	@Override
	default boolean isPlain() {
		return true;
	}

	@Override
	default CqnPlain asPlain() {
		return this;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		// A leaf: the token is visited once and there are no children.
		visitor.visit(this);
	}
}
