/*
 * Holds two shared helpers, QL.builder and QL.parser, that create Select and Update statements by
 * forwarding each call to SelectBuilder, UpdateBuilder, SelectParser or UpdateParser. Builder
 * starts a statement from an entity name, a CdsEntity, a reference, a subquery, a typed interface
 * or an existing statement. Parser reads a statement from its CQN text. Neither nested class has
 * fields, and their private constructors make the two static instances the only ones.
 */
package com.sap.cds.ql;

import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeProxy;
import com.sap.cds.impl.parser.SelectParser;
import com.sap.cds.impl.parser.UpdateParser;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.UpdateBuilder;
import com.sap.cds.reflect.CdsEntity;

import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * Entry point the query factories of {@link Select} and {@link Update} hand their calls to.
 */
public final class CDS {

	private CDS() {
	}

	public static final class QL {

		/**
		 * Shared instances; every call on them only forwards, so they hold no per-call state.
		 */
		public static final Builder builder = new Builder();
		public static final Parser parser = new Parser();

		private QL() {
		}

		/**
		 * Creates and copies statements with the statement builders.
		 */
		public static final class Builder {

			private Builder() {
			}

			public Select<StructuredType<?>> select(String entityName) {
				return SelectBuilder.from(entityName);
			}

			/**
			 * The name and the path operator are both handed to SelectBuilder, which decides how
			 * the path is applied.
			 */
			public Select<StructuredType<?>> select(String entityName, UnaryOperator<StructuredType<?>> path) {
				return SelectBuilder.from(entityName, path);
			}

			public Select<StructuredType<?>> select(CqnStructuredTypeRef ref) {
				return SelectBuilder.from(ref);
			}

			@SuppressWarnings("unchecked")
			public <T extends StructuredType<T>> Select<T> select(StructuredType<T> entity) {
				// The cast only fixes the generic type of the source and is unchecked.
				return SelectBuilder.from((Source<T>) entity);
			}

			public Select<StructuredType<?>> select(CdsEntity entity) {
				// A CdsEntity is selected by its qualified name, so this gives the same result as
				// select(String) with that name.
				return SelectBuilder.from(entity.getQualifiedName());
			}

			public Select<StructuredType<?>> select(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
				return SelectBuilder.from(entity.getQualifiedName(), path);
			}

			public Select<StructuredType<?>> select(CqnSelect subQuery) {
				return SelectBuilder.from(subQuery);
			}

			public <T extends StructuredType<T>> Select<T> select(Class<T> type) {
				// Starts from the typed interface itself, e.g. a Books interface extending
				// StructuredType of Books.
				return SelectBuilder.from(type);
			}

			public <R extends StructuredType<R>, T extends StructuredType<T>> Select<T> select(Class<R> entity,
					Function<R, T> path) {
				return SelectBuilder.from(entity, path);
			}

			/**
			 * Copies an existing select into a new builder, which can then be changed without
			 * touching the original.
			 */
			public Select<StructuredType<?>> copy(CqnSelect select) {
				return SelectBuilder.copy(select);
			}

			public Update<StructuredType<?>> update(CqnStructuredTypeRef ref) {
				return UpdateBuilder.entity(ref);
			}

			public <T extends StructuredType<?>> Update<T> update(T entity) {
				return UpdateBuilder.entity(entity);
			}

			public Update<StructuredType<?>> update(String entityName, UnaryOperator<StructuredType<?>> path) {
				// The path is applied here, to a fresh structured type for the name, and whatever
				// type it returns becomes the update's target.
				return UpdateBuilder.entity(path.apply(StructuredTypeImpl.structuredType(entityName)));
			}

			public Update<StructuredType<?>> update(CdsEntity entity, UnaryOperator<StructuredType<?>> path) {
				// Delegates by qualified name, so it behaves like update(String, path) with that
				// name.
				return update(entity.getQualifiedName(), path);
			}

			public <R extends StructuredType<R>, T extends StructuredType<T>> Update<T> update(Class<R> entity,
					Function<R, T> path) {
				// StructuredTypeProxy.create builds the typed root from the interface's CdsName
				// annotation or else its simple name; the path function then navigates on that
				// proxy and its result is the target.
				return UpdateBuilder.entity(path.apply(StructuredTypeProxy.create(entity)));
			}

			public Update<StructuredType<?>> copy(CqnUpdate update) {
				return UpdateBuilder.copy(update);
			}
		}

		/**
		 * Creates statements from their CQN text with the statement parsers.
		 */
		public static final class Parser {

			private Parser() {
			}

			@SuppressWarnings({ "rawtypes", "unchecked" })
			public Select<StructuredType<?>> select(String cqn) {
				// The parsed statement is cast through the raw type, so the cast is unchecked.
				return (Select) SelectParser.parse(cqn);
			}

			public Update<StructuredType<?>> update(String cqn) {
				// Parses the CQN text of an update, with no cast needed here.
				return UpdateParser.parse(cqn);
			}
		}
	}
}
