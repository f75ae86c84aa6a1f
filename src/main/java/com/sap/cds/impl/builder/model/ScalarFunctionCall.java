/*
 * A value-returning function call with a fixed name and a mutable argument list. The constructor
 * copies the given arguments into its own list. args(...) later clears that list and refills it in
 * place. The type setters delegate to the base class but return this as a FunctionCall, so call
 * chains keep the function-call type. json() writes the name under "func" and the current list
 * under "args".
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.FunctionCall;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsBaseType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Call of a function that returns a value, written as {"func": name, "args": [..]}.
 */
public class ScalarFunctionCall<T> extends AbstractValue<T> implements FunctionCall<T> {

	private final String func;
	/**
	 * Owned by this call. Changes to the list passed at construction do not reach it.
	 */
	private final List<CqnValue> args = new ArrayList<>();

	private ScalarFunctionCall(String func, List<? extends CqnValue> args) {
		this.func = func;
		this.args.addAll(args);
	}

	public static <T> ScalarFunctionCall<T> create(String func, CqnValue... args) {
		return create(func, Arrays.asList(args));
	}

	public static <T> ScalarFunctionCall<T> create(String func, List<? extends CqnValue> args) {
		return new ScalarFunctionCall<>(func, args);
	}

	@Override
	public String func() {
		return func;
	}

	@Override
	public List<CqnValue> args() {
		// A read-only view over the live list, so it shows any later replacement made by
		// args(...).
		return Collections.unmodifiableList(args);
	}

	/**
	 * Replaces the arguments of this call in place.
	 */
	@Override
	public FunctionCall<T> args(CqnValue... args) {
		// Clears first, so calling args() with no values leaves an empty argument list.
		this.args.clear();
		this.args.addAll(Arrays.asList(args));
		return this;
	}

	@Override
	public FunctionCall<T> type(String cdsType) {
		// The base class result is ignored, so this method returns this typed as a FunctionCall.
		super.type(cdsType);
		return this;
	}

	@Override
	public FunctionCall<T> type(CdsBaseType cdsType) {
		// Both overloads share one path through the type's CDS name.
		return type(cdsType.cdsName());
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("func", func).put("args", args);
	}
}
