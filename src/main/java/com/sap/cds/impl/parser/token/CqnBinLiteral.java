package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.util.CdsTypeUtils;

/**
 * Binary literal, written as hex text with the literal kind "x".
 */
public class CqnBinLiteral extends LiteralImpl<byte[]> {

	public CqnBinLiteral(byte[] value, boolean isConstant) {
		super(value, isConstant);
	}

	@Override
	protected Jsonizer json() {
		// For example, bytes {0x0A, 0xFF} are written as "0aff" or "0AFF", depending on encodeHex,
		// with literal "x".
		return Jsonizer.object("val", CdsTypeUtils.encodeHex(val)).put("literal", "x");
	}
}
