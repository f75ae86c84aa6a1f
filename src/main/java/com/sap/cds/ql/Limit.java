package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnLimit;

/**
 * A limit that can be set from row numbers.
 */
public interface Limit extends CqnLimit {

	/**
	 * Creates a limit with the given number of rows and rows to skip.
	 *
	 * @param rows the number of rows
	 * @param offset the number of rows to skip
	 * @return the limit
	 */
	Limit limit(long rows, long offset);
}
