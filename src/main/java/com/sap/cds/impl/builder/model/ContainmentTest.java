/*
 * Represents contains, startsWith and endsWith tests as a boolean function call whose name comes
 * from the position. The arguments are the value, the term and, for case-insensitive tests only, a
 * true literal. The accessors read these arguments back by index.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.ql.cqn.CqnBooleanLiteral;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.Arrays;
import java.util.List;

public class ContainmentTest extends BooleanFunctionCall implements CqnContainmentTest {

	/**
	 * Only a true literal is ever appended; when the third argument is absent, the test is
	 * case-sensitive.
	 */
	private final static CqnBooleanLiteral CASE_INSENSITIVE = CqnBoolLiteral.TRUE;

	private final Position position;

	private ContainmentTest(CqnValue value, Position position, CqnValue term, boolean caseInsensitive) {
		super(position.func(), args(value, term, caseInsensitive));
		this.position = position;
	}

	private static List<? extends CqnValue> args(CqnValue value, CqnValue term, boolean caseInsensitive) {
		// For example, contains(name, "ab", true) gives the arguments [name, "ab", TRUE], while
		// false gives [name, "ab"].
		if (caseInsensitive) {
			return Arrays.asList(value, term, CASE_INSENSITIVE);
		}
		return Arrays.asList(value, term);
	}

	public static ContainmentTest create(Position position, CqnValue value, CqnValue term, boolean caseInsensitive) {
		// Dispatches to the factory that matches the position.
		switch (position) {
		case ANY:
			return contains(value, term, caseInsensitive);
		case START:
			return startsWith(value, term, caseInsensitive);
		case END:
			return endsWith(value, term, caseInsensitive);
		default:
			throw new UnsupportedOperationException("Position '" + position + "' is not supported");
		}
	}

	public static ContainmentTest startsWith(CqnValue value, CqnValue term, boolean caseInsensitive) {
		return new ContainmentTest(value, Position.START, term, caseInsensitive);
	}

	public static ContainmentTest startsWith(CqnValue value, CqnValue term) {
		return startsWith(value, term, false);
	}

	public static ContainmentTest contains(CqnValue value, CqnValue term) {
		return contains(value, term, false);
	}

	public static ContainmentTest contains(CqnValue value, CqnValue term, boolean caseInsensitive) {
		return new ContainmentTest(value, Position.ANY, term, caseInsensitive);
	}

	public static ContainmentTest endsWith(CqnValue value, CqnValue term, boolean caseInsensitive) {
		return new ContainmentTest(value, Position.END, term, caseInsensitive);
	}

	public static ContainmentTest endsWith(CqnValue value, CqnValue term) {
		return endsWith(value, term, false);
	}

	@Override
	public CqnValue value() {
		return args().get(0);
	}

	@Override
	public CqnValue term() {
		return args().get(1);
	}

	@Override
	public boolean caseInsensitive() {
		// A third argument exists only when the test was created case-insensitive, and it is read
		// back as a boolean.
		if (args().size() > 2) {
			return args().get(2).asLiteral().asBoolean().value();
		}
		return false;
	}

	@Override
	public void accept(CqnVisitor visitor) {
		value().accept(visitor);
		term().accept(visitor);
		visitor.visit(this);
	}

	@Override
	public CqnContainmentTest.Position position() {
		return position;
	}
}
