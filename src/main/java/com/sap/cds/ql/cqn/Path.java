package com.sap.cds.ql.cqn;

import java.util.Iterator;

/**
 * A path of resolved segments from a root entity to a target.
 */
public interface Path extends Iterable<ResolvedSegment> {

	/**
	 * Iterates the segments from the target back to the root.
	 *
	 * @return the reverse iterator
	 */
	Iterator<ResolvedSegment> reverse();

	/**
	 * The first segment in iteration order, while target() is the last.
	 */
	ResolvedSegment root();

	ResolvedSegment target();

	/**
	 * Gets the path as reference.
	 *
	 * @return the reference
	 */
	CqnReference toRef();
}
