package com.sap.cds;

/**
 * Thrown if a single row is requested from a result that has no rows.
 */
public class EmptyResultException extends CdsException {

	/**
	 * Callers can catch CdsException to handle this and the non-unique case together.
	 */
	private static final long serialVersionUID = 1L;

	public EmptyResultException(String message) {
		super(message);
	}
}
