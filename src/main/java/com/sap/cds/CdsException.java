package com.sap.cds;

/**
 * Base of all unchecked exceptions thrown by this library.
 */
public class CdsException extends RuntimeException {

	/**
	 * Serialization version, kept fixed while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	public CdsException(String message) {
		super(message);
	}

	public CdsException(String message, Throwable cause) {
		super(message, cause);
	}
}
