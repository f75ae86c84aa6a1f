package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.Modifier;

import java.util.Optional;

public class DeleteBuilder<T extends StructuredType<?>> implements Delete<T> {

	private final T entity;

	private CqnPredicate where;

	private DeleteBuilder(T entity) {
		this.entity = entity;
	}

	/**
	 * Creates a delete from the entity with the given reference.
	 *
	 * @param ref the entity type reference
	 * @return builder for further configuration
	 */
	public static DeleteBuilder<StructuredType<?>> from(CqnStructuredTypeRef ref) {
		return new DeleteBuilder<>(StructuredTypeImpl.structuredType(ref));
	}

	/**
	 * Copies the given delete. With a {@link Modifier} its reference and where clause can be
	 * changed.
	 *
	 * @param delete   the delete to copy
	 * @param modifier the modifier performed on the given delete
	 * @return builder for further configuration
	 */
	public static DeleteBuilder<StructuredType<?>> copy(CqnDelete delete, Modifier modifier) {
		// The modifier may replace the reference, so the copy starts from that possibly new
		// target.
		DeleteBuilder<StructuredType<?>> copy = from(ExpressionVisitor.copy(delete.ref(), modifier));
		// modifier.where gets the copied condition and may return a different one, which becomes
		// the where clause.
		return copy.where(modifier.where(ExpressionVisitor.copy(delete.where(), modifier)));
	}

	@Override
	public DeleteBuilder<T> where(CqnPredicate pred) {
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
		// Writes {"DELETE": {"from": ref, "where": [tokens]}}, leaving out "where" when no
		// condition is set.
		Jsonizer cqn = Jsonizer.object("from", ref());
		where().ifPresent(w -> {
			ArrayNode whereArr = cqn.array("where");
			// tokens() lets a composite predicate contribute its parts flat rather than as one
			// nested element.
			w.tokens().forEach(whereArr::addPOJO);
		});
		return Jsonizer.object("DELETE", cqn).toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
