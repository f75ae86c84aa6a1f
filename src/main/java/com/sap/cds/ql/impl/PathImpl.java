/*
 * Represents a path of resolved segments from a root to a target, each pairing a structured type
 * with an optional element and a map of filter values. Appending creates a new path over a copied
 * list, so existing paths keep their segments. A segment's CQN form is built lazily and cached:
 * its id is the element name or the type's qualified name, and its filter matches the key values,
 * or all values if no key is present. toRef and toString join these cached segments into a
 * structured type reference.
 */
package com.sap.cds.ql.impl;

import com.google.common.collect.Maps;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.ql.cqn.ResolvedSegment;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PathImpl implements Path {
	
	/**
	 * Stored as given by the constructor, not copied.
	 */
	private final LinkedList<ResolvedSegment> segments;
	
	public PathImpl(LinkedList<ResolvedSegment> segments) {
		this.segments = segments;
	}

	@Override
	public Iterator<ResolvedSegment> iterator() {
		return segments.iterator();
	}

	@Override
	public Iterator<ResolvedSegment> reverse() {
		// Starting the list iterator at the end makes previous() walk from the target back to the
		// root.
		ListIterator<ResolvedSegment> li = segments.listIterator(segments.size());
		return new Iterator<ResolvedSegment>() {
			
			@Override
			public boolean hasNext() {
				return li.hasPrevious();
			}
			
			@Override
			public ResolvedSegment next() {
				return li.previous();
			}
		};
	}

	@Override
	public ResolvedSegment root() {
		// Throws NoSuchElementException if the path has no segments.
		return segments.getFirst();
	}
	
	@Override
	public ResolvedSegment target() {
		return segments.getLast();
	}

	public Path append(CdsElement element, CdsStructuredType type) {
		// A fresh empty map means the new segment has no filter values.
		return append(element, type, new HashMap<>());
	}
	
	public Path append(CdsElement element, CdsStructuredType type, Map<String, Object> entry) {
		// Copying the list leaves this path unchanged when the new segment is added.
		LinkedList<ResolvedSegment> p = new LinkedList<>(segments);
		p.add(new ResolvedSegImpl(element, type, entry));
		return new PathImpl(p);
	}

	@Override
	public CqnReference toRef() {
		// Each call to segment() may build and cache the segment on first use.
		List<CqnReference.Segment> segs = segments.stream().map(ResolvedSegment::segment).collect(Collectors.toList());
		return StructuredTypeRefImpl.typeRef(segs);
	}
	
	@Override
	public String toString() {
		return toRef().toJson();
	}

	static class ResolvedSegImpl implements ResolvedSegment {
		/**
		 * Not final because segment() fills it on first call and reuses it afterwards.
		 */
		private CqnReference.Segment segment;
		private final CdsElement element;
		private final CdsStructuredType type;
		private final Map<String, Object> filter;
		
		ResolvedSegImpl(CdsElement element, CdsStructuredType type, Map<String, Object> filter) {
			this.element = element;
			this.type = type;
			this.filter = filter;
		}
		
		/**
		 * Used with an existing segment, so no element is set and the values map starts empty.
		 */
		ResolvedSegImpl(CqnReference.Segment segment, CdsStructuredType type) {
			this.segment = segment;
			this.element = null;
			this.type = type;
			this.filter = new HashMap<>();
		}

		@Override
		public CqnReference.Segment segment() {
			if (segment == null) {
				RefSegment seg;
				// Without an element the qualified type name becomes the segment id.
				if (element == null) {
					seg = RefSegmentImpl.refSegment(type.getQualifiedName());
				} else {
					seg = RefSegmentImpl.refSegment(element.getName());
				}
				// Key values win over the whole map: with key ID, values {ID: 1, name: "a"} give a
				// filter on ID = 1 only, while {name: "a"} gives a filter on name.
				Map<String, Object> values = keyValues();
				if (values.isEmpty()) {
					values = values();
				}
				if (!values.isEmpty()) {
					seg.filter(ExpressionImpl.matching(values));
				}
				// Once cached, later changes to the values map no longer affect the segment.
				segment = seg;
			}
			return segment;
		}

		@Override
		public CdsStructuredType type() {
			return type;
		}

		@Override
		public Map<String, Object> values() {
			return filter;
		}

		@Override
		public Map<String, Object> keys() {
			// Unlike keyValues(), every key name is present, with null for keys that have no
			// value.
			return keyValues(true);
		}

		@Override
		public Map<String, Object> keyValues() {
			return keyValues(false);
		}
		
		private Map<String, Object> keyValues(boolean emptyToNull) {
			Set<String> keyNames = CdsModelUtils.keyNames(type);
			// Works on a copy, so renaming "$key" never changes the segment's own values map.
			Map<String, Object> values = new HashMap<>(values());
			// A "$key" entry is renamed to the first key name from the iteration order, in a copy
			// of the filter map.
			if (values.containsKey("$key")) {
				String key = keyNames.iterator().next();
				values.put(key, values.remove("$key"));
			}
			if (emptyToNull) {
				// With emptyToNull, missing keys are added with null values to the copy.
				keyNames.forEach(k -> values.putIfAbsent(k, null));
			}
			// Maps.filterKeys returns a view, so it is copied into a new map; e.g. {$key: 5, name:
			// "a"} with key ID becomes {ID: 5}.
			return new HashMap<>(Maps.filterKeys(values, keyNames::contains));
		}
		
		@Override
		public String toString() {
			// Printing builds and caches the segment if that has not happened yet.
			return segment().toJson();
		}
	}
}
