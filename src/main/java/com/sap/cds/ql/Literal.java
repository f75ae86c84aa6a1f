package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnLiteral;

/**
 * A literal value.
 *
 * @param <T> the Java type of the value
 */
public interface Literal<T> extends Value<T>, CqnLiteral<T> {
}
