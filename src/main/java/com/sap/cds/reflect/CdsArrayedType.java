package com.sap.cds.reflect;

public interface CdsArrayedType extends CdsType {

	/**
	 * May itself be arrayed or structured; accept visits it first.
	 */
	CdsType getItemsType();

	@Override
	default boolean isArrayed() {
		return true;
	}

	/**
	 * The items type is visited before the arrayed type itself.
	 */
	@Override
	default void accept(CdsVisitor visitor) {
		getItemsType().accept(visitor);
		visitor.visit(this);
	}

}
