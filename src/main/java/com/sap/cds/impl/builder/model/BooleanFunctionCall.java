package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.BooleanFunction;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Call of a function that returns a boolean, usable as a predicate.
 */
public class BooleanFunctionCall extends AbstractPredicate implements BooleanFunction {

	private final String func;
	private final List<CqnValue> args;

	protected BooleanFunctionCall(String func, List<? extends CqnValue> args) {
		this.func = func;
		// The arguments are copied, so later changes to the caller's list do not reach this call.
		this.args = new ArrayList<>(args);
	}

	public static BooleanFunctionCall create(String func, List<? extends CqnValue> args) {
		return new BooleanFunctionCall(func, args);
	}

	@Override
	public String func() {
		return func;
	}

	@Override
	public List<CqnValue> args() {
		// A read-only view; the arguments cannot be changed through it.
		return Collections.unmodifiableList(args);
	}

	/**
	 * Written as a single function token, not as an xpr.
	 */
	@Override
	public String toJson() {
		return Jsonizer.object("func", func).put("args", args).toJson();
	}
}
