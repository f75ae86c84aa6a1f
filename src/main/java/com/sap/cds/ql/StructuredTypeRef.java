package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

import java.util.List;

/**
 * Reference to a structured type with modifiable segments.
 */
public interface StructuredTypeRef extends CqnStructuredTypeRef {

	@Override
	List<RefSegment> segments();

	@Override
	default RefSegment rootSegment() {
		// The path must hold at least one segment; an empty list throws IndexOutOfBoundsException.
		return segments().get(0);
	}

	@Override
	default RefSegment targetSegment() {
		List<RefSegment> segments = segments();
		// With one segment, root and target are the same segment.
		return segments.get(segments.size() - 1);
	}

	/**
	 * Sets the alias of this reference.
	 *
	 * @param alias the alias
	 * @return this reference
	 */
	StructuredTypeRef as(String alias);
}
