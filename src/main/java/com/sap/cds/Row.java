package com.sap.cds;

import com.sap.cds.ql.StructuredType;

import java.util.Map;

/**
 * A row of data, keyed by element name.
 */
public interface Row extends Map<String, Object>, JSONizable {

	/**
	 * @return a reference to the entity this row was read from
	 */
	StructuredType<?> ref();

	/**
	 * @return a proxy of the given accessor interface that reads and writes this row
	 */
	<T> T as(Class<T> type);
}
