package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnParameter;

/**
 * A named parameter.
 *
 * @param <T> the Java type of the parameter value
 */
public interface Parameter<T> extends Value<T>, CqnParameter {
}
