package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Reference to an entity or the target of a path, written as {"ref": [..]} with an optional
 * "as" alias.
 */
public class StructuredTypeRefImpl implements StructuredTypeRef {

	private final List<RefSegment> segments;
	private String alias;

	@SuppressWarnings("unchecked")
	private StructuredTypeRefImpl(List<? extends CqnReference.Segment> segments) {
		// The list is copied, so later changes to the caller's list don't reach this reference.
		// The cast is unchecked, so a segment that is not a RefSegment fails only when it is read
		// as one.
		this.segments = new ArrayList<>((List<RefSegment>) segments);
	}

	/**
	 * A reference of one segment, e.g. the qualified name of an entity.
	 */
	public static StructuredTypeRef typeRef(String id) {
		return typeRef(Collections.singletonList(RefSegmentImpl.refSegment(id)));
	}

	/**
	 * The list is copied; the segments themselves are taken over.
	 */
	public static StructuredTypeRef typeRef(List<? extends CqnReference.Segment> segments) {
		return new StructuredTypeRefImpl(segments);
	}

	/**
	 * The reference of a source: a structured type's own reference or, for a subquery, the
	 * reference of the inner select. Other sources throw ClassCastException.
	 */
	public static CqnStructuredTypeRef typeRef(CqnSource source) {
		return source.isSelect() ? source.asSelect().ref() : source.asRef();
	}

	@Override
	public List<RefSegment> segments() {
		// Callers get a read-only view; only as() changes this reference after it is built.
		return Collections.unmodifiableList(segments);
	}

	@Override
	public Optional<String> alias() {
		return Optional.ofNullable(alias);
	}

	@Override
	public StructuredTypeRef as(String alias) {
		// Sets the alias on this reference in place and returns it; no copy is made.
		this.alias = alias;
		return this;
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("ref", segments);
		// Without an alias the JSON holds "ref" only, e.g. {"ref":["Books"]}.
		if (alias != null) {
			cqn.put("as", alias);
		}
		return cqn.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
