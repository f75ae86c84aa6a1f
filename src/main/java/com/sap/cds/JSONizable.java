package com.sap.cds;

/**
 * An object that can be written as JSON.
 */
public interface JSONizable {

	/**
	 * Serializes this object to JSON.
	 *
	 * @return the JSON string
	 */
	String toJson();
}
