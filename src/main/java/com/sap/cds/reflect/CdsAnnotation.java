package com.sap.cds.reflect;

/**
 * An annotation of a definition or element; the name has no leading "@", e.g. "cds.on.insert".
 */
public interface CdsAnnotation<T> {

	String getName();

	/**
	 * When read from the model's JSON this is a string, number, boolean, null, list or map.
	 */
	T getValue();

}
