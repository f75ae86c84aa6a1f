package com.sap.cds.ql.cqn;

/**
 * A value of boolean type used as condition, e.g. in where clauses and filters.
 */
public interface CqnPredicate extends CqnValue, CqnToken {
}
