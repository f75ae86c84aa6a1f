package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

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

	Kind getKind();

	List<Map<String, Object>> entries();

	/**
	 * Gets the paths of all elements occurring in the entries.
	 *
	 * @return the element paths
	 */
	Stream<String> elements();
}
