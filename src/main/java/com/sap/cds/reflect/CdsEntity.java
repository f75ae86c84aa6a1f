package com.sap.cds.reflect;

/**
 * A structured type of kind {@link CdsKind#ENTITY}, the target of queries and associations.
 */
public interface CdsEntity extends CdsStructuredType {

}
