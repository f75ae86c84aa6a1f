package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnFunc;

/**
 * A function call that returns a boolean and is used as predicate.
 */
public interface BooleanFunction extends Predicate, CqnFunc {
}
