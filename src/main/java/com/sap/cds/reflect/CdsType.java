package com.sap.cds.reflect;

public interface CdsType extends CdsDefinition {

	default boolean isSimple() {
		return false;
	}

	default boolean isStructured() {
		return false;
	}

	default boolean isArrayed() {
		return false;
	}

	default boolean isAssociation() {
		return false;
	}

	/**
	 * Whether this is a simple type of the given base type.
	 */
	default boolean isSimpleType(CdsBaseType type) {
		// isSimple is checked first, so as() is called only on a type that reports itself as
		// simple.
		return isSimple() && as(CdsSimpleType.class).getType() == type;
	}

	/**
	 * Casts this type to the given type; throws ClassCastException if it is no such type.
	 */
	default <T extends CdsType> T as(Class<T> type) {
		return type.cast(this);
	}

}
