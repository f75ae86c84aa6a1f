package com.sap.cds.reflect;

/**
 * The built-in simple types of the model.
 */
public enum CdsBaseType {
	UUID("cds.UUID"),
	BOOLEAN("cds.Boolean"),
	INTEGER("cds.Integer"),
	INTEGER64("cds.Integer64"),
	DECIMAL("cds.Decimal"),
	DECIMAL_FLOAT("cds.DecimalFloat"),
	DOUBLE("cds.Double"),
	DATE("cds.Date"),
	TIME("cds.Time"),
	DATETIME("cds.DateTime"),
	TIMESTAMP("cds.Timestamp"),
	STRING("cds.String"),
	LARGE_STRING("cds.LargeString"),
	BINARY("cds.Binary"),
	LARGE_BINARY("cds.LargeBinary");

	/**
	 * The name as it appears in the "type" property of the model's JSON.
	 */
	private final String cdsName;

	CdsBaseType(String cdsName) {
		this.cdsName = cdsName;
	}

	/**
	 * @return the qualified name of the type, e.g. "cds.String"
	 */
	public String cdsName() {
		return cdsName;
	}

	/**
	 * @param cdsName
	 *            the qualified name of a base type, e.g. "cds.String"
	 * @return the base type with this name
	 * @throws CdsReflectiveOperationException
	 *             if there is no base type with this name
	 */
	public static CdsBaseType cdsType(String cdsName) {
		// Linear scan over all constants. A null name matches none and ends in the exception
		// below.
		for (CdsBaseType type : values()) {
			if (type.cdsName.equals(cdsName)) {
				return type;
			}
		}
		throw new CdsReflectiveOperationException("Unknown CDS base type '" + cdsName + "'");
	}
}
