package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnUpsert;

import java.util.Map;

/**
 * Builds an upsert statement.
 */
public interface Upsert extends CqnUpsert {

	/**
	 * Replaces the entries with the given ones.
	 *
	 * @param entries the entries
	 * @return this upsert
	 */
	Upsert entries(Iterable<? extends Map<String, ?>> entries);

	/**
	 * Adds an entry.
	 *
	 * @param entry the entry
	 * @return this upsert
	 */
	Upsert entry(Map<String, ?> entry);

	/**
	 * Adds an entry with a single element value.
	 *
	 * @param key the element name
	 * @param value the value
	 * @return this upsert
	 */
	Upsert entry(String key, Object value);
}
