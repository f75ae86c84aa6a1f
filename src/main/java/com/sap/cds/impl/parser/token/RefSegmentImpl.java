package com.sap.cds.impl.parser.token;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Segment of a reference: an id and an optional filter. A segment without filter is written as
 * its bare id, one with filter as {"id": .., "where": [..]}.
 */
public class RefSegmentImpl implements RefSegment {

	/**
	 * Both fields are mutable through id(String) and filter(CqnPredicate), so every holder of a
	 * shared segment sees such a change.
	 */
	private String id;
	private CqnPredicate filter;

	private RefSegmentImpl(String id, CqnPredicate filter) {
		this.id = id;
		this.filter = filter;
	}

	public static RefSegment refSegment(String id) {
		return new RefSegmentImpl(id, null);
	}

	/**
	 * A null filter gives a segment without filter.
	 */
	public static RefSegment refSegment(String id, CqnPredicate filter) {
		return new RefSegmentImpl(id, filter);
	}

	/**
	 * Copies the segments into a new modifiable list. The filters are shared, not copied.
	 */
	public static List<RefSegment> copy(List<? extends CqnReference.Segment> segments) {
		List<RefSegment> copy = new ArrayList<>(segments.size());
		// New segments are made, so setting an id or filter on the copy leaves the originals
		// alone.
		segments.forEach(s -> copy.add(refSegment(s.id(), s.filter().orElse(null))));
		return copy;
	}

	@Override
	public String id() {
		return id;
	}

	@Override
	public RefSegment id(String id) {
		this.id = id;
		return this;
	}

	@Override
	public Optional<CqnPredicate> filter() {
		return Optional.ofNullable(filter);
	}

	@Override
	public RefSegment filter(CqnPredicate filter) {
		this.filter = filter;
		return this;
	}

	@Override
	public String toJson() {
		if (filter == null) {
			// A segment without a filter is written as a bare JSON string, e.g. "author".
			return Jsonizer.json(id);
		}
		Jsonizer cqn = Jsonizer.object("id", id);
		ArrayNode where = cqn.array("where");
		// Each token of the filter becomes one element of the where array.
		filter.tokens().forEach(where::addPOJO);
		return cqn.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
