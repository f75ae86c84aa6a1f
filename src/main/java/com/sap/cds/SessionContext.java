package com.sap.cds;

import java.time.Instant;

/**
 * The context of the current session: its point in time and its user.
 */
public interface SessionContext {

	Instant getNow();

	/**
	 * The user of the session; its id is the only detail exposed.
	 */
	UserContext getUserContext();

	interface UserContext {

		String getId();
	}
}
