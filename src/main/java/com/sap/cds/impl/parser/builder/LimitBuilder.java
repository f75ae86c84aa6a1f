/*
 * Holds the row count and optional offset of a query limit and writes them as CQN JSON. A zero or
 * null offset is stored as absent, so offset() returns empty and toJson writes only "rows".
 */
package com.sap.cds.impl.parser.builder;

import com.sap.cds.impl.parser.token.CqnNumLiteral;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Limit;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnNumericLiteral;

import java.util.Optional;

public class LimitBuilder implements Limit {

	private final CqnNumericLiteral<Long> limit;
	private CqnNumericLiteral<Long> offset;

	private LimitBuilder(CqnNumericLiteral<Long> rows) {
		this.limit = rows;
	}

	/**
	 * Ignores this builder's state and returns a new builder from the static factories; for
	 * example limit(10, 0) yields rows 10 with no offset.
	 */
	@Override
	public Limit limit(long rows, long offset) {
		return rows(rows).offset(offset);
	}

	public static LimitBuilder rows(long rows) {
		return rows(new CqnNumLiteral(rows, true));
	}

	public static LimitBuilder rows(CqnNumericLiteral<Long> rows) {
		return new LimitBuilder(rows);
	}

	public LimitBuilder offset(long offset) {
		return offset(new CqnNumLiteral(offset, false));
	}

	public LimitBuilder offset(CqnNumericLiteral<Long> offset) {
		// Normalizing zero to null lets offset() and toJson treat "offset 0" and "no offset"
		// alike.
		this.offset = (offset == null || offset.value() == 0) ? null : offset;
		return this;
	}

	@Override
	public CqnNumericLiteral<Long> limit() {
		return limit;
	}

	@Override
	public Optional<CqnNumericLiteral<Long>> offset() {
		return Optional.ofNullable(offset);
	}

	@Override
	public String toJson() {
		Jsonizer jsonizer = Jsonizer.object("rows", limit);

		if (offset != null && offset.value() > 0) {
			jsonizer.put("offset", offset);
		}
		return jsonizer.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}

	/**
	 * Returns the builder itself, so a later offset call still changes the limit already handed
	 * out.
	 */
	public CqnLimit build() {
		return this;
	}
}
