package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Holds an update statement.
 */
public interface CqnUpdate extends CqnStatement {

	Optional<CqnPredicate> where();

	/**
	 * Gets the first entry of this update.
	 *
	 * @return the data
	 */
	Map<String, Object> data();

	/**
	 * All entries of the update, of which data() returns the first.
	 */
	List<Map<String, Object>> entries();

	/**
	 * Gets the names of all elements occurring in the entries.
	 *
	 * @return the element names
	 */
	Stream<String> elements();

	@Override
	default boolean isUpdate() {
		return true;
	}

	@Override
	default CqnUpdate asUpdate() {
		return this;
	}

	/**
	 * Visits the target reference and the where clause before the statement.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		// Order matters: a visitor sees the target reference first, then the where tokens, and the
		// statement last.
		ref().accept(visitor);
		where().ifPresent(w -> w.accept(visitor));
		visitor.visit(this);
	}
}
