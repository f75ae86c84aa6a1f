package com.sap.cds.reflect;

/**
 * Visitor of the reflected model; every visit does nothing by default.
 */
public interface CdsVisitor {

	default void visit(CdsStructuredType type) {
	}

	default void visit(CdsElement element) {
	}

	default void visit(CdsAssociationType type) {
	}

	default void visit(CdsSimpleType type) {
	}

	/**
	 * For an arrayed type this is called after its items type has been visited.
	 */
	default void visit(CdsArrayedType type) {
	}

}
