package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Map;

/**
 * Common part of insert and upsert statements.
 */
public interface CqnXsert extends CqnStatement {

	/**
	 * Kind of the statement; the name is its top-level key in CQN.
	 */
	enum Kind {
		INSERT, UPSERT
	}

	/**
	 * Tells an insert from an upsert, which otherwise share this interface.
	 */
	Kind getKind();

	List<Map<String, Object>> entries();
}
