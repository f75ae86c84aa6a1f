package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.Arrays;

public class ArithmeticNegation extends AbstractValue<Number> {

	private final CqnValue value;

	private ArithmeticNegation(CqnValue value) {
		this.value = value;
	}

	public static ArithmeticNegation negate(CqnValue value) {
		return new ArithmeticNegation(value);
	}

	@Override
	public void accept(CqnVisitor visitor) {
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("xpr", Arrays.asList("-", value));
	}
}
