package com.sap.cds.impl;

/**
 * A value that is loaded on first access.
 */
public interface Lazy {

	/**
	 * True once the value has been loaded on first access.
	 */
	boolean isLoaded();
}
