package com.sap.cds.ql.cqn;

import com.sap.cds.JSONizable;

import java.util.List;
import java.util.Optional;

/**
 * A reference given by a non-empty path of segments.
 */
public interface CqnReference extends CqnToken {

	/**
	 * A segment of a reference: an id with an optional filter.
	 */
	interface Segment extends JSONizable {

		String id();

		Optional<CqnPredicate> filter();
	}

	List<? extends Segment> segments();

	default Segment rootSegment() {
		// Segments must not be empty; an empty list throws IndexOutOfBoundsException here and in
		// every method below.
		return segments().get(0);
	}

	default Segment targetSegment() {
		List<? extends Segment> segments = segments();
		return segments.get(segments.size() - 1);
	}

	/**
	 * Gets the id of the first segment.
	 *
	 * @return the id
	 */
	default String firstSegment() {
		// For the path author.books, firstSegment is author and lastSegment is books.
		return rootSegment().id();
	}

	/**
	 * Gets the id of the last segment.
	 *
	 * @return the id
	 */
	default String lastSegment() {
		return targetSegment().id();
	}
}
