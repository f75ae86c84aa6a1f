package com.sap.cds.reflect;

import com.sap.cds.CdsException;

/**
 * Thrown when a lookup or an operation on the reflected model fails.
 */
public class CdsReflectiveOperationException extends CdsException {

	private static final long serialVersionUID = 1L;

	public CdsReflectiveOperationException(String message) {
		super(message);
	}

	/**
	 * Used when a lower-level failure, such as unreadable JSON, makes the operation fail.
	 */
	public CdsReflectiveOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
