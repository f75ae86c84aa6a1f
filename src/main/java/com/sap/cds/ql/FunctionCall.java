package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsBaseType;

/**
 * A scalar function call.
 *
 * @param <T> the Java type of the result
 */
public interface FunctionCall<T> extends Value<T>, CqnFunc {

	/**
	 * Replaces the arguments of this function call.
	 *
	 * @param args the new arguments
	 * @return this function call
	 */
	FunctionCall<T> args(CqnValue... args);

	/**
	 * Overridden to narrow the return type, so chained calls keep the FunctionCall methods.
	 */
	@Override
	FunctionCall<T> type(String cdsType);

	@Override
	FunctionCall<T> type(CdsBaseType cdsType);
}
