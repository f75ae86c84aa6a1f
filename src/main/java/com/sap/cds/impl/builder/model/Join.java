/*
 * Pairs two sources under a join type, with an optional on condition. toJson writes the type as
 * text and both sources in order under "args". It writes the condition's tokens as a flat "on"
 * array, not wrapped in an xpr. getType returns a relative type, so elements in a join are
 * referenced by bare names.
 */
package com.sap.cds.impl.builder.model;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnJoin;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSource;

import java.util.Arrays;
import java.util.Optional;

/**
 * Join of two sources, written as {"join": type, "args": [left, right], "on": [..]}.
 */
public class Join implements CqnJoin, Source<StructuredType<?>> {

	private final Type type;
	private final CqnSource left;
	private final CqnSource right;
	private final CqnPredicate on;

	/**
	 * A null on condition gives a join without condition.
	 */
	public Join(Type type, CqnSource left, CqnSource right, CqnPredicate on) {
		// The sources and the condition are kept as given, not copied. A null condition is
		// allowed.
		this.type = type;
		this.left = left;
		this.right = right;
		this.on = on;
	}

	@Override
	public CqnSource left() {
		return left;
	}

	@Override
	public CqnSource right() {
		return right;
	}

	@Override
	public Optional<CqnPredicate> on() {
		// Maps a null condition to an empty Optional.
		return Optional.ofNullable(on);
	}

	@Override
	public StructuredType<?> getType() {
		// Creates a new relative type on each call, with no path of either source.
		return StructuredTypeImpl.relative();
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("join", type.toString()).put("args", Arrays.asList(left, right));
		// Without a condition the "on" key is left out entirely, rather than written as an empty
		// array.
		if (on != null) {
			ArrayNode onArr = cqn.array("on");
			// Adds each token of the predicate to the array as an object, in the predicate's token
			// order.
			on.tokens().forEach(onArr::addPOJO);
		}
		return cqn.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
