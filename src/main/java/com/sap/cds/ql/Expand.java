package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;

import java.util.List;
import java.util.function.Function;

/**
 * Builds an expand with its items, order and limit.
 *
 * @param <T> the structured type of the expanded path
 */
public interface Expand<T extends StructuredType<T>> extends CqnExpand {

	/**
	 * Selects all elements, replacing the items.
	 *
	 * @return this expand
	 */
	Expand<T> all();

	/**
	 * Adds an item.
	 *
	 * @param item the item
	 * @return this expand
	 */
	Expand<T> items(CqnSelectListItem item);

	/**
	 * Replaces the items.
	 *
	 * @param items the items
	 * @return this expand
	 */
	Expand<T> items(Iterable<CqnSelectListItem> items);

	/**
	 * Sets the number of rows (top) and the rows to skip (skip) for the expanded items.
	 */
	Expand<T> limit(long top, long skip);

	Expand<T> orderBy(List<CqnSortSpecification> sortSpecs);

	Expand<T> orderBy(String... refs);

	/**
	 * Each function gets the expanded type and returns one sort specification. The fixed-arity
	 * overloads up to five spare callers the unchecked generic array warning.
	 */
	Expand<T> orderBy(Function<T, CqnSortSpecification> sort);

	Expand<T> orderBy(Function<T, CqnSortSpecification> sort1, Function<T, CqnSortSpecification> sort2);

	Expand<T> orderBy(Function<T, CqnSortSpecification> sort1, Function<T, CqnSortSpecification> sort2,
			Function<T, CqnSortSpecification> sort3);

	Expand<T> orderBy(Function<T, CqnSortSpecification> sort1, Function<T, CqnSortSpecification> sort2,
			Function<T, CqnSortSpecification> sort3, Function<T, CqnSortSpecification> sort4);

	Expand<T> orderBy(Function<T, CqnSortSpecification> sort1, Function<T, CqnSortSpecification> sort2,
			Function<T, CqnSortSpecification> sort3, Function<T, CqnSortSpecification> sort4,
			Function<T, CqnSortSpecification> sort5);

	/**
	 * Generic varargs: callers passing more than five sort functions get an unchecked generic
	 * array warning at the call site.
	 */
	@SuppressWarnings("unchecked")
	Expand<T> orderBy(Function<T, CqnSortSpecification>... sortSpecs);
}
