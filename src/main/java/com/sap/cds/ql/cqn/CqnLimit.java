package com.sap.cds.ql.cqn;

import com.sap.cds.JSONizable;

import java.util.Optional;

/**
 * Limit of a select: the number of rows and the number of rows to skip.
 */
public interface CqnLimit extends JSONizable {

	CqnNumericLiteral<Long> limit();

	Optional<CqnNumericLiteral<Long>> offset();

	/**
	 * Gets the maximum number of rows.
	 *
	 * @return the number of rows
	 */
	default long top() {
		// Unboxes the literal value; a null value throws NullPointerException.
		return limit().value();
	}

	/**
	 * Gets the number of rows to skip, 0 if no offset is set.
	 *
	 * @return the number of rows to skip
	 */
	default long skip() {
		// E.g. limit 10 without an offset gives top 10 and skip 0.
		return offset().map(CqnLiteral::value).orElse(0L);
	}
}
