package com.sap.cds.ql.cqn;

import com.sap.cds.JSONizable;

import java.util.Optional;

/**
 * Lock request of a select; an empty timeout means no timeout was given.
 */
public interface CqnLock extends JSONizable {

	/**
	 * Gets the optional lock timeout
	 * 
	 * @return {@link Optional} at most one value
	 */
	Optional<Integer> timeout();
}
