/*
 * Builds one expand entry of a select list: a ref derived from a structured type, the child items
 * inherited from SelectList, and an optional alias, row limit, sort order and lazy flag. The
 * fluent setters change this object and return it, so calls can be chained in any order. The
 * overloads of orderBy that take functions apply each function to the entity's type and then hand
 * the results to orderBy(List). toJson writes the fields that have been set as a CQN object.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.builder.LimitBuilder;
import com.sap.cds.impl.parser.builder.SortSpecBuilder;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ExpandBuilder<T extends StructuredType<T>> extends SelectList implements Expand<T> {

	/**
	 * Each orderBy setter clears this list before filling it, so the last call wins; the getter
	 * only exposes an unmodifiable view of it.
	 */
	private final List<CqnSortSpecification> orderBy = new ArrayList<>();
	private final T entity;
	private boolean lazy;
	/**
	 * Stays null until limit(entries, offset) is called; limit() then returns an empty Optional
	 * and toJson leaves out the "limit" key.
	 */
	private CqnLimit limit;
	private String alias = null;

	private ExpandBuilder(T entity, boolean lazy) {
		// The ref comes from the entity; SelectList swaps an expand ref with no segments for "*".
		super(StructuredTypeRefImpl.typeRef(entity), Type.EXPAND);
		this.entity = entity;
		this.lazy = lazy;
	}

	public static ExpandBuilder<StructuredTypeImpl> expand(CqnStructuredTypeRef ref) {
		return new ExpandBuilder<>(StructuredTypeImpl.structuredType(ref), false);
	}

	public static <T extends StructuredType<T>> ExpandBuilder<T> expand(T entity) {
		return ExpandBuilder.expand(entity, false);
	}

	public static <T extends StructuredType<T>> ExpandBuilder<T> expand(T entity, boolean lazy) {
		return new ExpandBuilder<>(entity, lazy);
	}

	@Override
	public ExpandBuilder<T> all() {
		super.all();
		return this;
	}

	@Override
	public ExpandBuilder<T> items(CqnSelectListItem item) {
		super.items(item);
		return this;
	}

	@Override
	public ExpandBuilder<T> items(Iterable<CqnSelectListItem> items) {
		super.items(items);
		return this;
	}

	@Override
	public Expand<T> limit(long entries, long offset) {
		// Replaces any earlier limit; for example, limit(10, 20) stores 10 rows starting at offset
		// 20.
		limit = LimitBuilder.rows(entries).offset(offset).build();
		return this;
	}

	@Override
	public Optional<CqnLimit> limit() {
		return Optional.ofNullable(limit);
	}

	@Override
	public Expand<T> orderBy(List<CqnSortSpecification> sortSpec) {
		orderBy.clear();
		orderBy.addAll(sortSpec);
		return this;
	}

	@Override
	public Expand<T> orderBy(String... refs) {
		orderBy.clear();
		for (String ref : refs)
			orderBy.add(SortSpecBuilder.by(ElementRefImpl.parse(ref)).build());
		return this;
	}

	@Override
	public List<CqnSortSpecification> orderBy() {
		return Collections.unmodifiableList(orderBy);
	}

	public ExpandBuilder<T> as(String alias) {
		this.alias = alias;
		return this;
	}

	@Override
	public String displayName() {
		// Uses the alias if one is set, otherwise the ref's last segment; for a ref author.books
		// with no alias the result is "books".
		return alias().orElse(ref().lastSegment());
	}

	@Override
	public Optional<String> alias() {
		return Optional.ofNullable(alias);
	}

	@Override
	public CqnToken token() {
		return this;
	}

	public boolean lazy() {
		return lazy;
	}

	public void lazy(boolean l) {
		lazy = l;
	}

	/**
	 * The lazy flag is not written; alias, limit and orderBy appear only when set and non-empty.
	 */
	@Override
	public String toJson() {

		Jsonizer cqn = Jsonizer.object("ref", ref().segments());
		alias().ifPresent(a -> cqn.put("as", a));
		// The key is the lowercase type name, which is always "expand" here because the
		// constructor passes EXPAND.
		cqn.put(type().toString(), items()); // put expand children

		if (limit != null) {
			cqn.put("limit", limit);
		}

		if (!orderBy.isEmpty()) {
			cqn.put("orderBy", orderBy);
		}

		return cqn.toJson();
	}

	@Override
	public Expand<T> orderBy(Function<T, CqnSortSpecification> sort) {
		return orderBy(list(sort));
	}

	@Override
	public Expand<T> orderBy(Function<T, CqnSortSpecification> sort1, Function<T, CqnSortSpecification> sort2) {
		return orderBy(list(sort1, sort2));
	}

	@Override
	public Expand<T> orderBy(Function<T, CqnSortSpecification> sort1, Function<T, CqnSortSpecification> sort2,
			Function<T, CqnSortSpecification> sort3) {
		return orderBy(list(sort1, sort2, sort3));
	}

	@Override
	public Expand<T> orderBy(Function<T, CqnSortSpecification> sort1, Function<T, CqnSortSpecification> sort2,
			Function<T, CqnSortSpecification> sort3, Function<T, CqnSortSpecification> sort4) {
		return orderBy(list(sort1, sort2, sort3, sort4));
	}

	@Override
	public Expand<T> orderBy(Function<T, CqnSortSpecification> sort1, Function<T, CqnSortSpecification> sort2,
			Function<T, CqnSortSpecification> sort3, Function<T, CqnSortSpecification> sort4,
			Function<T, CqnSortSpecification> sort5) {
		return orderBy(list(sort1, sort2, sort3, sort4, sort5));
	}

	@Override
	public Expand<T> orderBy(Function<T, CqnSortSpecification>... sortSpec) {
		return orderBy(list(sortSpec));
	}

	/**
	 * Applies every function to the same entity.getType() instance and collects the results in
	 * argument order; with no functions the list is empty, so orderBy clears the sort order.
	 */
	@SafeVarargs
	private final <R> List<R> list(Function<T, R>... functions) {
		return Arrays.stream(functions).map(f -> f.apply(entity.getType())).collect(Collectors.toList());
	}
}
