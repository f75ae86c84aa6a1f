package com.sap.cds.ql.cqn;

import java.util.Optional;

/**
 * Holds a delete statement.
 */
public interface CqnDelete extends CqnStatement {

	Optional<CqnPredicate> where();

	@Override
	default boolean isDelete() {
		return true;
	}

	@Override
	default CqnDelete asDelete() {
		return this;
	}

	/**
	 * Visits the target reference and the where clause before the statement.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		// Visit order is the target reference, then the where clause if present, then the
		// statement.
		ref().accept(visitor);
		where().ifPresent(w -> w.accept(visitor));
		visitor.visit(this);
	}
}
