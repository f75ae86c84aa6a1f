package com.sap.cds.ql.cqn;

import java.util.Optional;

/**
 * Reference to a structured type, e.g. an entity or the target of a path.
 */
public interface CqnStructuredTypeRef extends CqnReference, CqnSource {

	/**
	 * Gets the alias of the reference.
	 *
	 * @return the alias, if set
	 */
	Optional<String> alias();

	@Override
	default boolean isRef() {
		return true;
	}

	/**
	 * A reference used as a source is already its own reference, so no conversion is needed.
	 */
	@Override
	default CqnStructuredTypeRef asRef() {
		return this;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
