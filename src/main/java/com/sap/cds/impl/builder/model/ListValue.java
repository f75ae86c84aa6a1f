/*
 * Holds an ordered list of CQN values and serializes it as an object whose "list" key carries the
 * values; toString gives the same JSON.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

public class ListValue implements CqnListValue {

	private final List<CqnValue> values;

	private ListValue(Collection<? extends CqnValue> values) {
		// Copies the given collection into a new list, so later changes to the caller's collection
		// do not reach this value.
		this.values = new ArrayList<>(values);
	}

	public static ListValue of(Collection<? extends CqnValue> values) {
		return new ListValue(values);
	}

	@Override
	public Stream<CqnValue> values() {
		return values.stream();
	}

	@Override
	public String toJson() {
		return Jsonizer.object("list", values).toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
