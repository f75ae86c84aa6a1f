package com.sap.cds.ql.cqn;

/**
 * Free text search for a term.
 */
public interface CqnSearchPredicate extends CqnPredicate {
}
