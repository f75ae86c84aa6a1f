package com.sap.cds.impl.builder.model;

import com.sap.cds.JSONizable;
import com.sap.cds.impl.parser.PathParser;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;

import java.util.Collections;
import java.util.List;

/**
 * Untyped structured type, e.g. an entity or the target of a path, given by its reference.
 */
public class StructuredTypeImpl implements StructuredType<StructuredTypeImpl>, JSONizable {

	private final StructuredTypeRef ref;

	private StructuredTypeImpl(StructuredTypeRef ref) {
		this.ref = ref;
	}

	/**
	 * The type of the entity with the given qualified name.
	 */
	public static StructuredTypeImpl structuredType(String entityName) {
		return new StructuredTypeImpl(StructuredTypeRefImpl.typeRef(entityName));
	}

	/**
	 * A type without path, so its elements are referenced by their bare names, e.g. in a filter
	 * or on a subquery.
	 */
	public static StructuredTypeImpl relative() {
		// An empty segment list; Join uses this as its type.
		return new StructuredTypeImpl(StructuredTypeRefImpl.typeRef(Collections.emptyList()));
	}

	/**
	 * The type given by the reference; the reference is used, not copied.
	 */
	public static StructuredTypeImpl structuredType(CqnStructuredTypeRef ref) {
		if (ref instanceof StructuredTypeRef) {
			// Shared, not copied: a later filter on this type also changes the caller's reference.
			return new StructuredTypeImpl((StructuredTypeRef) ref);
		}
		// Other implementations are rebuilt from their segments, and the alias is kept.
		StructuredTypeRef typeRef = StructuredTypeRefImpl.typeRef(ref.segments());
		ref.alias().ifPresent(typeRef::as);
		return new StructuredTypeImpl(typeRef);
	}

	/**
	 * The type that lambdas of a statement on this type see: its elements are referenced
	 * relative to this type, without its path.
	 */
	@Override
	public StructuredTypeImpl getType() {
		return relative();
	}

	@Override
	public <E> ElementRef<E> get(String elementName) {
		return ElementRefImpl.element(ref, elementName);
	}

	/**
	 * The target of the association path, e.g. "author" or "author.address". This type is not
	 * changed.
	 */
	@Override
	public StructuredTypeImpl to(String association) {
		// The segments are copied first, so appending the path leaves this type's reference
		// unchanged.
		List<RefSegment> segments = RefSegmentImpl.copy(ref.segments());
		// The segments of the association path are appended after this type's own segments.
		segments.addAll(PathParser.segments(association));
		return new StructuredTypeImpl(StructuredTypeRefImpl.typeRef(segments));
	}

	/**
	 * Sets the filter of the reference's target segment.
	 */
	@Override
	public StructuredTypeImpl filter(CqnPredicate predicate) {
		// Changes the reference in place, unlike to(..), which builds a new one; every holder of
		// the reference sees the filter.
		ref.targetSegment().filter(predicate);
		return this;
	}

	@Override
	public CqnSelectListItem inline(Iterable<CqnSelectListItem> items) {
		return InlineBuilder.inline(ref).items(items);
	}

	/**
	 * Expands all elements of this type.
	 */
	@Override
	public Expand<StructuredTypeImpl> expand() {
		return ExpandBuilder.expand(this).all();
	}

	@Override
	public Expand<StructuredTypeImpl> expand(Iterable<CqnSelectListItem> items) {
		return ExpandBuilder.expand(this).items(items);
	}

	@Override
	public StructuredTypeRef asRef() {
		// The live reference, not a copy: changes made through it affect this type.
		return ref;
	}

	@Override
	public String toJson() {
		return ref.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
