package com.sap.cds.reflect;

/**
 * Gives access only to entities. Types and aspects are not looked up by name here.
 */
public interface CdsModel {

	/**
	 * @param qualifiedName
	 *            the qualified name of the entity, e.g. "my.bookshop.Books"
	 * @return the entity
	 * @throws CdsReflectiveOperationException
	 *             if the model has no entity with this name
	 */
	CdsEntity getEntity(String qualifiedName);

	/**
	 * Returns the value of the given property of the model's "meta" section, e.g. "creator", or
	 * null if there is none.
	 */
	Object getMeta(String key);

}
