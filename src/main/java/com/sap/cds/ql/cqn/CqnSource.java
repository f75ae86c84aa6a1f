package com.sap.cds.ql.cqn;

/**
 * CQN Source, the {@code FROM} of a {@code SELECT} Query.
 *
 */
public interface CqnSource {

	/**
	 * Source kind checks all default to false; an implementation overrides exactly the one that
	 * matches.
	 */
	default boolean isRef() {
		return false;
	}

	default boolean isSelect() {
		return false;
	}

	default boolean isJoin() {
		return false;
	}

	/**
	 * @deprecated use {@link #isSelect()}
	 *
	 */
	@Deprecated
	default boolean isQuery() {
		return isSelect();
	}

	/**
	 * The as* casts throw ClassCastException unless overridden, so check the matching is* first.
	 */
	default CqnStructuredTypeRef asRef() {
		throw new ClassCastException("Cannot cast to CqnStructuredTypeRef");
	}

	default CqnSelect asSelect() {
		throw new ClassCastException("Cannot cast to CqnSelect");
	}

	default CqnJoin asJoin() {
		throw new ClassCastException("Cannot cast to CqnJoin");
	}

	/**
	 * Same as {@link #asSelect()}.
	 *
	 */
	default CqnSelect asQuery() {
		return asSelect();
	}

	void accept(CqnVisitor visitor);
}
