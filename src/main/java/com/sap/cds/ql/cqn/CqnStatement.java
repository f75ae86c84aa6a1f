/*
 * Base for CQN statements: each exposes its target ref and a visitor entry point, while every type
 * test defaults to false and every cast to a ClassCastException, so a subtype overrides only its
 * own pair.
 */
package com.sap.cds.ql.cqn;

import com.sap.cds.JSONizable;

/**
 *
 * Base interface for all CQN Statements.
 *
 */
public interface CqnStatement extends JSONizable {

	/**
	 * Gets the Ref part of this Statement.
	 * 
	 * @return {@link CqnStructuredTypeRef}
	 */
	CqnStructuredTypeRef ref();

	void accept(CqnVisitor visitor);

	default boolean isSelect() {
		return false;
	}

	default boolean isInsert() {
		return false;
	}

	default boolean isUpsert() {
		return false;
	}

	default boolean isUpdate() {
		return false;
	}

	default boolean isDelete() {
		return false;
	}

	/**
	 * Throws unless a subtype overrides it, as the insert and upsert statements do for their own
	 * cast, so check the matching is-method first.
	 */
	default CqnSelect asSelect() {
		throw new ClassCastException("Cannot cast to CqnSelect");
	}

	default CqnInsert asInsert() {
		throw new ClassCastException("Cannot cast to CqnInsert");
	}

	default CqnUpsert asUpsert() {
		throw new ClassCastException("Cannot cast to CqnUpsert");
	}

	default CqnUpdate asUpdate() {
		throw new ClassCastException("Cannot cast to CqnUpdate");
	}

	default CqnDelete asDelete() {
		throw new ClassCastException("Cannot cast to CqnDelete");
	}
}
