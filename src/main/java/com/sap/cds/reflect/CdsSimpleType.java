package com.sap.cds.reflect;

import java.util.Optional;

public interface CdsSimpleType extends CdsType {

	/**
	 * The base type, or null for an undefined type.
	 */
	CdsBaseType getType();

	Optional<Object> defaultValue();

	/**
	 * The length, e.g. of a String, or null if not given.
	 */
	Integer getLength();

	/**
	 * The precision of a Decimal, or null if not given.
	 */
	Integer getPrecision();

	/**
	 * The scale of a Decimal, or null if not given.
	 */
	Integer getScale();

	@Override
	default boolean isSimple() {
		return true;
	}

	/**
	 * A simple type has no nested types, so the visitor is called for this type alone.
	 */
	@Override
	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}

}
