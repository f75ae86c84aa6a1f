package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnNullValue;

/**
 * The null value, written as {"val": null}. There is a single instance.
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
		return value == null || value instanceof CqnNullValue;
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("val", (Object) null);
	}
}
