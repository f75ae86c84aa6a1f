package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnNullValue;

/**
 * The null value, written as {"val": null}. There is a single untyped instance.
 */
public class CqnNull extends AbstractValue<Object> implements CqnNullValue {

	public static final CqnNull NULL = new CqnNull();

	private CqnNull() {
	}

	public static CqnNull getInstance() {
		return NULL;
	}

	/**
	 * Whether the given object is Java null or the null value.
	 */
	public static boolean isNull(Object value) {
		// Covers both forms, so callers need not check for each one separately.
		return value == null || value instanceof CqnNullValue;
	}

	/**
	 * The shared NULL never changes: a cast on it gives a typed null of its own.
	 */
	@Override
	public Value<?> type(String cdsType) {
		// Typing the shared NULL creates a new instance, so NULL stays untyped for every user.
		// Other instances go to the base class.
		return this == NULL ? new CqnNull().type(cdsType) : super.type(cdsType);
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("val", (Object) null);
	}
}
