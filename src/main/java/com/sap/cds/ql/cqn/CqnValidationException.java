package com.sap.cds.ql.cqn;

import com.sap.cds.CdsException;

/**
 * Thrown when a CQN statement is not valid for the model it is applied to.
 */
public class CqnValidationException extends CdsException {

	private static final long serialVersionUID = 1L;

	/**
	 * No constructor takes a cause, so only a message can be attached.
	 */
	public CqnValidationException(String message) {
		super(message);
	}
}
