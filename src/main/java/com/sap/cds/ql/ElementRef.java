package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnElementRef;

import java.util.List;

/**
 * Reference to an element with modifiable segments.
 *
 * @param <T> the Java type of the element
 */
public interface ElementRef<T> extends Value<T>, CqnElementRef {

	@Override
	List<RefSegment> segments();

	@Override
	default RefSegment rootSegment() {
		// An empty segment list throws IndexOutOfBoundsException here.
		return segments().get(0);
	}

	@Override
	default RefSegment targetSegment() {
		List<RefSegment> segments = segments();
		// For a one-segment reference this is the root segment.
		return segments.get(segments.size() - 1);
	}
}
