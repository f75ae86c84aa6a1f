package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;

/**
 * A reference segment whose id and filter can be changed.
 */
public interface RefSegment extends CqnReference.Segment {

	/**
	 * Both return RefSegment, so id and filter calls can be chained.
	 */
	RefSegment id(String id);

	RefSegment filter(CqnPredicate filter);
}
