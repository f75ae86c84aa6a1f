/*
 * A named parameter value. Its name becomes the single ref segment in the JSON, together with
 * "param": true. param() with no name uses "?" to mark a positional parameter.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Parameter;

import java.util.Collections;

/**
 * Parameter, written as {"ref": [name], "param": true}. A positional parameter has the name "?".
 */
public class CqnParam<T> extends AbstractValue<T> implements Parameter<T> {

	/**
	 * Name given to every positional parameter.
	 */
	private static final String POSITIONAL = "?";

	private final String name;

	private CqnParam(String name) {
		this.name = name;
	}

	public static <T> CqnParam<T> param() {
		return param(POSITIONAL);
	}

	public static <T> CqnParam<T> param(String name) {
		return new CqnParam<>(name);
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	protected Jsonizer json() {
		// For example, param("x") writes {"ref":["x"],"param":true}, and param() writes
		// {"ref":["?"],"param":true}.
		return Jsonizer.object("ref", Collections.singletonList(name)).put("param", true);
	}
}
