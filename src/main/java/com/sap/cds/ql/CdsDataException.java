package com.sap.cds.ql;

import com.sap.cds.CdsException;

/**
 * Thrown when data does not fit the CDS type it is given for.
 */
public class CdsDataException extends CdsException {

	/**
	 * Explicit serial version; keep it unless the serialized form is meant to change.
	 */
	private static final long serialVersionUID = 1L;

	public CdsDataException(String message) {
		super(message);
	}

	public CdsDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
