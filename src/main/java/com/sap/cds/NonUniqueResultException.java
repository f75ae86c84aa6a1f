package com.sap.cds;

/**
 * Thrown if a single row is requested from a result that has more than one row.
 */
public class NonUniqueResultException extends CdsException {

	/**
	 * Callers can catch CdsException to handle this and the empty case together.
	 */
	private static final long serialVersionUID = 1L;

	public NonUniqueResultException(String message) {
		super(message);
	}
}
