/*
 * Describes an association type in the reflected model: its target entity, optional target aspect,
 * cardinality, composition flag, foreign key elements and optional on-condition. By default it
 * reports itself as an association and its qualified name is "cds.Association".
 */
package com.sap.cds.reflect;

import com.sap.cds.ql.cqn.CqnPredicate;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsAssociationType extends CdsType {

	interface Cardinality {
		String getSourceMax();
		String getTargetMin();
		String getTargetMax();
	}

	CdsEntity getTarget();

	Optional<CdsType> getTargetAspect();

	Cardinality getCardinality();

	boolean isComposition();

	Stream<CdsElement> keys();

	Optional<CqnPredicate> onCondition();

	@Override
	default boolean isAssociation() {
		return true;
	}

	@Override
	default String getQualifiedName() {
		return "cds.Association";
	}

	@Override
	default void accept(CdsVisitor visitor) {
		visitor.visit(this);
	}

}
