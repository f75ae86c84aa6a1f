/*
 * Numeric literal token: a LiteralImpl holding a Number that also serves as CqnNumericLiteral of
 * that type.
 */
package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.ql.cqn.CqnNumericLiteral;

public class CqnNumLiteral<N extends Number> extends LiteralImpl<N> implements CqnNumericLiteral<N> {

	public CqnNumLiteral(N value, boolean isConstant) {
		super(value, isConstant);
	}
}
