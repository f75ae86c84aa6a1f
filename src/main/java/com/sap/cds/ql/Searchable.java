package com.sap.cds.ql;

/**
 * Builds search predicates.
 */
@FunctionalInterface
public interface Searchable {

	/**
	 * Searches for the given term.
	 *
	 * @param term the search term
	 * @return the search predicate
	 */
	Predicate has(String term);
}
