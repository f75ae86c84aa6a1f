package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnBooleanLiteral;

/**
 * The boolean literals. Both are predicates too, so a constant condition can stand wherever a
 * predicate is expected.
 */
public class CqnBoolLiteral extends LiteralImpl<Boolean> implements CqnBooleanLiteral, Predicate {

	/**
	 * valueOf returns only these two shared instances; no typed literal is ever stored in them.
	 */
	public static final CqnBoolLiteral TRUE = new CqnBoolLiteral(true);
	public static final CqnBoolLiteral FALSE = new CqnBoolLiteral(false);

	private CqnBoolLiteral(Boolean value) {
		super(value, false);
	}

	public static CqnBoolLiteral valueOf(Boolean value) {
		// A null value fails with NullPointerException on unboxing.
		return value ? TRUE : FALSE;
	}

	/**
	 * The shared TRUE and FALSE never change: a cast on them gives a typed literal of its own.
	 */
	@Override
	public Value<?> type(String cdsType) {
		return this == TRUE || this == FALSE ? new CqnBoolLiteral(val).type(cdsType) : super.type(cdsType);
	}

	/**
	 * The negation of a boolean literal is the other literal.
	 */
	@Override
	public Predicate not() {
		// The result is one of the shared untyped instances, so any cast on this literal is not
		// carried over.
		return valueOf(!val);
	}
}
