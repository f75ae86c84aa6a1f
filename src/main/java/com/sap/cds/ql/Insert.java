package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnInsert;

import java.util.Map;

/**
 * Builds an insert statement.
 */
public interface Insert extends CqnInsert {

	/**
	 * Replaces the entries with the given ones.
	 *
	 * @param entries the entries
	 * @return this insert
	 */
	Insert entries(Iterable<? extends Map<String, ?>> entries);

	/**
	 * Adds an entry.
	 *
	 * @param entry the entry
	 * @return this insert
	 */
	Insert entry(Map<String, ?> entry);

	/**
	 * Adds an entry with a single element value.
	 *
	 * @param key the element name
	 * @param value the value
	 * @return this insert
	 */
	Insert entry(String key, Object value);
}
