package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnBooleanLiteral;
import com.sap.cds.ql.cqn.CqnPredicate;

/**
 * The boolean literals. Both are predicates too, so a constant condition can stand wherever a
 * predicate is expected.
 */
public class CqnBoolLiteral extends LiteralImpl<Boolean> implements CqnBooleanLiteral, Predicate {

	public static final CqnBoolLiteral TRUE = new CqnBoolLiteral(true);
	public static final CqnBoolLiteral FALSE = new CqnBoolLiteral(false);

	private CqnBoolLiteral(Boolean value) {
		super(value, false);
	}

	public static CqnBoolLiteral valueOf(Boolean value) {
		return value ? TRUE : FALSE;
	}

	@Override
	public Predicate and(CqnPredicate other) {
		return Conjunction.and(this, other);
	}

	@Override
	public Predicate or(CqnPredicate other) {
		return Disjunction.or(this, other);
	}

	/**
	 * The negation of a boolean literal is the other literal.
	 */
	@Override
	public Predicate not() {
		return valueOf(!val);
	}
}
