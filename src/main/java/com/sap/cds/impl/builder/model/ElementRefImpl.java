package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.PathParser;
import com.sap.cds.impl.parser.builder.SortSpecBuilder;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

/**
 * Reference to an element given by a non-empty path of segments. Its display name is the id of the
 * last segment.
 */
public class ElementRefImpl<T> extends AbstractValue<T> implements ElementRef<T> {

	private final String lastSegment;
	/**
	 * The caller's list is copied in, so later changes to that list don't reach this reference.
	 */
	private final LinkedList<RefSegment> segments = new LinkedList<>();

	private ElementRefImpl(List<RefSegment> segments) {
		// An empty path is rejected, because there would be no last segment to name it.
		if (!segments.isEmpty()) {
			this.segments.addAll(segments);
			this.lastSegment = this.segments.getLast().id();
		} else {
			throw new CqnSyntaxException("Reference segments must not be empty");
		}
	}

	public static <T> ElementRef<T> element(CqnStructuredTypeRef parent, String path) {
		// The parent's segments are copied before the path is appended, so the parent is not
		// changed.
		List<RefSegment> segments = RefSegmentImpl.copy(parent.segments());
		segments.addAll(PathParser.segments(path));
		return new ElementRefImpl<>(segments);
	}

	/**
	 * Parses a reference from a path string.
	 */
	public static <T> ElementRef<T> parse(String path) {
		return element(PathParser.segments(path));
	}

	/**
	 * Returns a reference to the {@code $key} element.
	 */
	public static <T> ElementRef<T> key() {
		return element("$key");
	}

	/**
	 * Returns a reference built from the given path segments.
	 */
	public static <T> ElementRef<T> element(String... path) {
		return element(PathParser.segments(path));
	}


	/**
	 * Returns a reference made of the prefix segments followed by the segments of {@code ref}.
	 */
	public static ElementRef<Object> element(List<? extends CqnReference.Segment> prefix, CqnElementRef ref) {
		// For example, prefix [a] and ref b.c give a.b.c.
		List<? extends CqnReference.Segment> suffix = ref.segments();
		List<CqnReference.Segment> segments = new ArrayList<>(prefix.size() + suffix.size());
		segments.addAll(prefix);
		segments.addAll(suffix);
		return element(segments);
	}

	/**
	 * Returns a reference made of the segments of {@code ref} starting at {@code startIndex}.
	 */
	public static ElementRef<Object> subRef(CqnElementRef ref, int startIndex) {
		// For example, a.b.c from index 1 gives b.c. An index equal to the length gives no
		// segments and throws CqnSyntaxException.
		List<? extends CqnReference.Segment> segments = ref.segments();
		return element(segments.subList(startIndex, segments.size()));
	}

	/**
	 * Returns a new ref made from the given segments.
	 */
	public static <T> ElementRef<T> element(List<? extends CqnReference.Segment> segments) {
		return new ElementRefImpl<>((List) segments);
	}

	@Override
	public CqnSortSpecification asc() {
		// Sorts by the reference itself, unlike the base class, which wraps the value in a select
		// list item first.
		return SortSpecBuilder.by(this).asc().build();
	}

	@Override
	public CqnSortSpecification desc() {
		return SortSpecBuilder.by(this).desc().build();
	}

	@Override
	public List<RefSegment> segments() {
		// Read-only view of the internal list.
		return Collections.unmodifiableList(segments);
	}

	@Override
	public String displayName() {
		return lastSegment;
	}

	@Override
	public Optional<String> alias() {
		// A bare reference never has an alias.
		return Optional.empty();
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("ref", segments); //$NON-NLS-1$
	}
}
