/*
 * Describes a named element owned by a declaring definition; by default its qualified name is the
 * declaring type's qualified name and the element name joined by a colon, e.g. "Books:title".
 */
package com.sap.cds.reflect;

public interface CdsElement extends CdsAnnotatable {

	String getName();
	
	default String getQualifiedName() {
		return getDeclaringType().getQualifiedName() + ":" + getName();
	}

	<T extends CdsType> T getType();
	<T extends CdsDefinition> T getDeclaringType();
	boolean isKey();
	boolean isVirtual();
	boolean isUnique();
	boolean isNotNull();
	boolean isLocalized();

	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}
}
