package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Predicate;

import java.util.stream.Collectors;

/**
 * Base for predicates. A predicate standing alone is written as an xpr of its tokens.
 */
public abstract class AbstractPredicate implements Predicate {

	@Override
	public String toJson() {
		// Subclasses only supply tokens(); the wrapping in xpr happens here.
		return Jsonizer.object("xpr", tokens().collect(Collectors.toList())).toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
