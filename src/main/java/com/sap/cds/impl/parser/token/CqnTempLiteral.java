package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.util.CdsTypeUtils;

import java.time.temporal.Temporal;

/**
 * Date, time or timestamp literal. The literal kind is written along with the value, so the
 * parser reads it back as the same temporal type instead of a string.
 */
public class CqnTempLiteral<T extends Temporal> extends LiteralImpl<T> {

	public CqnTempLiteral(T value, boolean isConstant) {
		super(value, isConstant);
	}

	/**
	 * The literal kind comes from cdsType, not from the Java class of the value.
	 */
	@Override
	protected Jsonizer json() {
		// e.g. cds.Date gives "date", cds.Timestamp gives "timestamp"
		return super.json().put("literal", CdsTypeUtils.cdsTypeShortName(cdsType.cdsName()));
	}
}
