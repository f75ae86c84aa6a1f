package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.AbstractJSONizable;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.CqnXsert;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.util.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Builder for CQN insert and upsert statements.
 *
 * @see Insert
 * @see Upsert
 */
public class XsertBuilder extends AbstractJSONizable  {
	/**
	 * The kind decides which top-level key toJson writes, so it must match the subclass that
	 * passes it.
	 */
	private final CqnXsert.Kind kind;
	private final StructuredType<?> entity;
	/**
	 * Entries are stored as copies made by DataUtils.copyMap, so later changes to a caller's map
	 * do not reach this statement.
	 */
	private final List<Map<String, Object>> entries = new ArrayList<>();

	// constructor ..........

	private XsertBuilder(CqnXsert.Kind kind, StructuredType<?> entity) {
		this.kind = kind;
		this.entity = entity;
	}

	/**
	 * Creates a new {@link Insert} statement builder instance.
	 *
	 * @param ref
	 *            the reference to target entity
	 * @return the builder for fluent invocation
	 */
	public static Insert insert(CqnStructuredTypeRef ref) {
		return new InsertBuilder(StructuredTypeImpl.structuredType(ref));
	}

	/**
	 * Creates a new {@link Insert} statement builder instance.
	 *
	 * @param entity
	 *            the target entity
	 * @return the builder for fluent invocation
	 */
	public static Insert insert(StructuredType<?> entity) {
		return new InsertBuilder(entity);
	}

	/**
	 * Creates a new {@link Upsert} statement builder instance.
	 *
	 * @param ref
	 *            the reference to target entity
	 * @return the builder for fluent invocation
	 */
	public static Upsert upsert(CqnStructuredTypeRef ref) {
		return new UpsertBuilder(StructuredTypeImpl.structuredType(ref));
	}

	/**
	 * Creates a new {@link Upsert} statement builder instance.
	 *
	 * @param entity
	 *            the target entity
	 * @return the builder for fluent invocation
	 */
	public static Upsert upsert(StructuredType<?> entity) {
		return new UpsertBuilder(entity);
	}

	/**
	 * Creates a new {@link Insert} statement builder instance with the given query as base.<br>
	 * The result of the passed query is copied by value into the new {@link Insert} statement.
	 *
	 * @param cqnInsert
	 *            the base query
	 * @return the builder for fluent invocation
	 * @throws NullPointerException
	 *             if parameter is <code>null</code>
	 */
	public static Insert copy(CqnInsert cqnInsert) {
		return copy(cqnInsert, ExpressionVisitor.COPY);
	}

	/**
	 * Creates a new {@link Insert} statement builder instance with the given query as base.<br>
	 * The result of the passed query is copied by value into the new {@link Insert} statement.
	 *
	 * @param cqnInsert
	 *            the base query
	 * @param modifier
	 *            a {@link Modifier} instance for applying modifications while copying this query
	 * @return the builder for fluent invocation
	 * @throws NullPointerException
	 *             if parameter is <code>null</code>
	 */
	public static Insert copy(CqnInsert cqnInsert, Modifier modifier) {
		StructuredTypeRef ref = ExpressionVisitor.copy(cqnInsert.ref(), modifier);
		// The ref is copied through the modifier, but the entries are taken as they are and only
		// copied per map by addEntry.
		return insert(ref).entries(cqnInsert.entries());
	}

	/**
	 * Creates a new {@link Upsert} statement builder instance with the given query as base.<br>
	 * The result of the passed query is copied by value into the new {@link Upsert} statement.
	 *
	 * @param cqnUpsert
	 *            the base query
	 * @return the builder for fluent invocation
	 * @throws NullPointerException
	 *             if parameter is <code>null</code>
	 */
	public static Upsert copy(CqnUpsert cqnUpsert) {
		return copy(cqnUpsert, ExpressionVisitor.COPY);
	}

	/**
	 * Creates a new {@link Upsert} statement builder instance with the given query as base.<br>
	 * A copy by value is made from the given query.
	 *
	 * @param cqnUpsert
	 *            the base query
	 * @param modifier
	 *            a {@link Modifier} instance for applying modifications while copying this query
	 * @return the builder for fluent invocation
	 * @throws NullPointerException
	 *             if parameter is <code>null</code>
	 */
	public static Upsert copy(CqnUpsert cqnUpsert, Modifier modifier) {
		StructuredTypeRef ref = ExpressionVisitor.copy(cqnUpsert.ref(), modifier);
		// As for insert, only the ref passes through the modifier; the entries are copied but
		// never modified.
		return upsert(ref).entries(cqnUpsert.entries());
	}

	// add entries ......

	public XsertBuilder setEntries(Iterable<? extends Map<String, ?>> entries) {
		// Clearing first makes this a replace, not an append; passing the builder's own entries
		// list would empty it before it is read.
		this.entries.clear();
		entries.forEach(this::addEntry);
		return this;
	}

	protected XsertBuilder addEntry(String key, Object value) {
		// A key/value pair becomes a one-entry map, so each call adds a new entry rather than
		// extending the previous one.
		addEntry(Collections.singletonMap(key, value));
		return this;
	}

	protected XsertBuilder addEntry(Map<String, ?> entry) {
		entries.add(DataUtils.copyMap(entry));
		return this;
	}

	// CqnXsert interface methods ......

	public CqnStructuredTypeRef ref() {
		return StructuredTypeRefImpl.typeRef(entity);
	}

	/**
	 * Returns the live internal list, so callers that change it change this statement.
	 */
	public List<Map<String, Object>> entries() {
		return entries;
	}

	/**
	 * Collects the flattened keys of all entries into a sorted set, so a key shared by several
	 * entries is listed once, in alphabetical order.
	 */
	public Stream<String> elements() {
		Set<String> all = new TreeSet<>();
		for (Map<String, ?> map : entries) {
			keys("", map).forEach(all::add);
		}
		return all.stream();
	}

	private Stream<String> keys(String prefix, Map<String, ?> map) {
		return map.entrySet().stream().flatMap(e -> keys(prefix, e.getKey(), e.getValue()));
	}

	@SuppressWarnings("unchecked")
	private Stream<String> keys(String prefix, String key, Object value) {
		if (value instanceof Map) {
			return keys(prefix + key + ".", (Map<String, ?>) value);
		} else {
			return Stream.of(prefix + key);
		}
	}

	// JSON serializable interface methods

	@Override
	public String toJson() {
		// Builds {"INSERT": {"into": ..., "entries": [...]}}, or UPSERT in place of INSERT,
		// depending on the kind.
		Jsonizer cqn = Jsonizer.object("into", entity);
		ArrayNode data = cqn.array("entries");
		entries.forEach(data::addPOJO);
		return Jsonizer.object(kind.name(), cqn).toJson();
	}

	/**
	 * These subclasses exist so the fluent methods return Insert or Upsert instead of
	 * XsertBuilder.
	 */
	private static class InsertBuilder extends XsertBuilder implements Insert {
		public InsertBuilder(StructuredType<?> type) {
			super(CqnXsert.Kind.INSERT, type);
		}

		@Override
		public Insert entries(Iterable<? extends Map<String, ?>> entries) {
			setEntries(entries);
			return this;
		}

		@Override
		public Insert entry(Map<String, ?> entry) {
			addEntry(entry);
			return this;
		}

		@Override
		public Insert entry(String key, Object value) {
			addEntry(key, value);
			return this;
		}

		@Override
		@SuppressWarnings("deprecation")
		public void accept(CqnVisitor visitor) {
			visitor.visit(this);
		}
	}

	private static class UpsertBuilder extends XsertBuilder implements Upsert {
		public UpsertBuilder(StructuredType<?> type) {
			super(CqnXsert.Kind.UPSERT, type);
		}

		@Override
		public Upsert entries(Iterable<? extends Map<String, ?>> entries) {
			setEntries(entries);
			return this;
		}

		@Override
		public Upsert entry(Map<String, ?> entry) {
			addEntry(entry);
			return this;
		}
		@Override
		public Upsert entry(String key, Object value) {
			addEntry(key, value);
			return this;
		}

		@Override
		@SuppressWarnings("deprecation")
		public void accept(CqnVisitor visitor) {
			visitor.visit(this);
		}
	}
}
