/*
 * Holds the shared state of inline and expand entries: a ref, an ordered list of items, a type tag
 * and an element-name mapping. create picks the subclass from the type. all() and items(Iterable)
 * replace the items, while items(item) appends one. toJson writes the ref segments under "ref" and
 * the items under "inline" or "expand".
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnSelectList;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.SelectListValueBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class SelectList implements CqnSelectList {

	private final CqnStructuredTypeRef ref;
	private final List<CqnSelectListItem> items = new ArrayList<>();
	private final Map<String, String> elementMapping = new HashMap<>();
	private final Type type;

	public enum Type {
		INLINE, EXPAND;

		@Override
		public String toString() {
			// Lowercasing with Locale.US keeps the JSON key independent of the default locale.
			return name().toLowerCase(Locale.US);
		}
	}

	SelectList(CqnStructuredTypeRef ref, Type type) {
		// An expand whose ref has no segments gets the ref "*"; an inline keeps its ref unchanged.
		this.ref = (type == Type.EXPAND && ref.segments().isEmpty()) ? StructuredTypeRefImpl.typeRef("*") : ref;
		this.type = type;
	}

	public static SelectList create(CqnStructuredTypeRef ref, Type type) {
		if (type == Type.INLINE)
			return InlineBuilder.inline(ref);
		// Any type other than INLINE yields an expand.
		return ExpandBuilder.expand(ref);
	}

	public Type type() {
		return type;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return ref;
	}

	@Override
	public List<CqnSelectListItem> items() {
		return Collections.unmodifiableList(items);
	}

	public SelectList all() {
		items.clear();
		items.add(CQL.star());
		return this;
	}

	@SuppressWarnings("unchecked")
	public SelectList items(CqnSelectListItem item) {
		// Each item is first passed through refToSlv and then appended; duplicates are kept.
		items.add(SelectListValueBuilder.refToSlv(item));
		return this;
	}

	public SelectList items(Iterable<CqnSelectListItem> items) {
		// Clears the list first, so the given items replace the earlier ones in iteration order.
		this.items.clear();
		items.forEach(this::items);
		return this;
	}

	@Override
	public boolean isInline() {
		return type == Type.INLINE;
	}

	@Override
	public boolean isExpand() {
		return type == Type.EXPAND;
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("ref", ref.segments());
		cqn.put(type().toString(), items);
		return cqn.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}

	public void setElementMapping(Map<String, String> mapping) {
		// Merges into the existing mapping, and keys that appear again overwrite earlier entries;
		// the getter returns this same mutable map.
		elementMapping.putAll(mapping);
	}

	public Map<String, String> getElementMapping() {
		return elementMapping;
	}
}
