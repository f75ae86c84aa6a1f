/*
 * Builds an UPDATE statement against one structured type. It holds a list of data entries and an
 * optional where predicate, and toJson writes them out as CQN JSON. The entity and copy factories
 * create the builder, data and entries fill the entry list, and where, byId and matching set the
 * predicate. Each data or entries call replaces what was set before.
 */
package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.util.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Stream;

public class UpdateBuilder<T extends StructuredType<?>> implements Update<T> {

	/**
	 * The same object supplies the target ref in ref() and the type handed to where lambdas.
	 */
	private final T entity;

	/**
	 * The data methods read and write the first element of this list, and entries() returns the
	 * list itself rather than a read-only view.
	 */
	private final List<Map<String, Object>> entries = new ArrayList<>();

	private CqnPredicate where;

	private UpdateBuilder(T entity) {
		this.entity = entity;
	}

	/**
	 * Creates a entity update for the given type.
	 *
	 * @param <T>    the entity class
	 * @param entity type reference
	 *
	 * @return builder for further configuration
	 */
	public static <T extends StructuredType<?>> UpdateBuilder<T> entity(T entity) {
		return new UpdateBuilder<>(entity);
	}

	public static UpdateBuilder<StructuredType<?>> entity(CqnStructuredTypeRef ref) {
		return new UpdateBuilder<>(StructuredTypeImpl.structuredType(ref));
	}

	/**
	 * Copies the given update.
	 *
	 * @param update the update to copy
	 * @return builder for further configuration
	 */
	public static UpdateBuilder<StructuredType<?>> copy(CqnUpdate update) {
		return copy(update, ExpressionVisitor.COPY);
	}

	/**
	 * Copies the given update. With a {@link Modifier} corresponding properties can
	 * be modified, removed or added.
	 *
	 * @param update   the update to copy
	 * @param modifier the modifier performed on the given update
	 * @return builder for further configuration
	 */
	public static UpdateBuilder<StructuredType<?>> copy(CqnUpdate update, Modifier modifier) {
		StructuredTypeRef ref = ExpressionVisitor.copy(update.ref(), modifier);

		UpdateBuilder<StructuredType<?>> copy = entity(ref);
		// The copied predicate goes through modifier.where, so a modifier can replace or drop it.
		// The entries are taken from the source update without passing through the modifier.
		copy.where = modifier.where(ExpressionVisitor.copy(update.where(), modifier));
		return copy.entries(update.entries());
	}

	@Override
	public UpdateBuilder<T> data(Map<String, ?> data) {
		entries.clear();
		addEntry(data);
		return this;
	}

	@Override
	public UpdateBuilder<T> data(String key, Object value) {
		// With no entry yet, the pair starts a new single entry through data(Map), which goes
		// through addEntry.
		if (entries.isEmpty()) {
			return data(Collections.singletonMap(key, value));
		}
		// Later pairs go into the first entry only, so with several entries the others stay
		// unchanged.
		entries.get(0).put(key, value);
		return this;
	}

	@Override
	public UpdateBuilder<T> entries(Iterable<? extends Map<String, ?>> entries) {
		this.entries.clear();
		entries.forEach(this::addEntry);
		return this;
	}

	private void addEntry(Map<String, ?> entry) {
		entries.add(DataUtils.copyMap(entry));
	}

	@Override
	public UpdateBuilder<T> where(Function<T, CqnPredicate> pred) {
		where(pred.apply((T) entity.getType()));
		return this;
	}

	@Override
	public UpdateBuilder<T> matching(Map<String, ?> values) {
		return where(ExpressionImpl.matching(values));
	}

	@Override
	public UpdateBuilder<T> byId(Object idValue) {
		return where(ExpressionImpl.byId(idValue));
	}

	@Override
	public UpdateBuilder<T> where(CqnPredicate pred) {
		where = pred;
		return this;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return StructuredTypeRefImpl.typeRef(entity);
	}

	@Override
	public Optional<CqnPredicate> where() {
		return Optional.ofNullable(where);
	}

	@Override
	public String toJson() {
		Jsonizer cqn = Jsonizer.object("entity", ref());
		// One entry is written as a "data" object, and zero or several entries as an "entries"
		// array. An update without data therefore emits an empty entries array.
		if (entries.size() == 1) {
			ObjectNode data = cqn.object("data");
			entries.get(0).forEach(data::putPOJO);
		} else {
			ArrayNode entriesArr = cqn.array("entries");
			entries.forEach(entriesArr::addPOJO);
		}
		where().ifPresent(w -> {
			ArrayNode whereArr = cqn.array("where");
			w.tokens().forEach(whereArr::addPOJO);
		});
		return Jsonizer.object("UPDATE", cqn).toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}

	@Override
	public Map<String, Object> data() {
		// With no entry set, get(0) throws IndexOutOfBoundsException.
		return entries.get(0);
	}

	@Override
	public List<Map<String, Object>> entries() {
		return entries;
	}

	@Override
	public Stream<String> elements() {
		// The TreeSet merges the keys of all entries without duplicates and sorts them. For
		// example, entries with keys {b, a} and {a, c} give the stream a, b, c.
		Set<String> all = new TreeSet<>();
		for (Map<String, ?> map : entries) {
			all.addAll(map.keySet());
		}
		return all.stream();
	}
}
