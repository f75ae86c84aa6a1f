/*
 * Presents a plain map as a Row. Every map operation is forwarded to the wrapped map, and the row
 * may carry a reference to the structured type it came from. as() and toJson() both work over that
 * same map.
 */
package com.sap.cds.impl;

import com.google.common.collect.ForwardingMap;
import com.sap.cds.CdsException;
import com.sap.cds.Row;
import com.sap.cds.Struct;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.StructuredType;

import java.util.Map;

public class RowImpl extends ForwardingMap<String, Object> implements Row {

	private final StructuredType<?> selfRef;
	private final Map<String, Object> data;

	private RowImpl(Map<String, Object> data, StructuredType<?> selfRef) {
		this.data = data;
		this.selfRef = selfRef;
	}

	public static Row row(Map<String, ?> data) {
		// A map that already is a Row is returned as it is, so rows are never wrapped twice. Other
		// maps are cast rather than copied, so writes reach the original map.
		if (data instanceof Row) {
			return (Row) data;
		}

		return new RowImpl((Map<String, Object>) data, null);
	}

	public static Row row(Map<String, ?> data, StructuredType<?> selfRef) {
		return new RowImpl((Map<String, Object>) data, selfRef);
	}

	@Override
	public StructuredType<?> ref() {
		if (selfRef != null) {
			return selfRef;
		}

		// Rows created through the single-argument factory have no reference, so this throws for
		// them.
		throw new CdsException("Row does not reference an entity");
	}

	@Override
	public String toJson() {
		return Jsonizer.json(this);
	}

	@Override
	protected Map<String, Object> delegate() {
		return data;
	}

	@Override
	public <T> T as(Class<T> type) {
		return Struct.access(this).as(type);
	}
}
