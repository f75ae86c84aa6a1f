package com.sap.cds.ql.cqn;

/**
 * A numeric literal.
 *
 * @param <N> the Java number type
 */
public interface CqnNumericLiteral<N extends Number> extends CqnLiteral<N> {
}
