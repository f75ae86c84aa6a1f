/*
 * String literal token: a LiteralImpl over a String, passing the constant flag through.
 */
package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.LiteralImpl;

public class CqnStrLiteral extends LiteralImpl<String> {

	public CqnStrLiteral(String value, boolean isConstant) {
		super(value, isConstant);
	}
}
