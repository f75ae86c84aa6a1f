/*
 * Builds association types for the reflected model in two forms: managed, with a set of key
 * references and no on-condition, or unmanaged, with an on-condition and no keys. build creates
 * one CdsAssociationTypeImpl the first time, caches it, and then sets its target and target aspect
 * from their own builders, so repeated calls return the same instance. The nested implementation
 * turns key references into target elements only when keys() is streamed. CardinalityImpl holds
 * the three cardinality bounds as strings.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class CdsAssociationTypeBuilder extends CdsTypeBuilder<CdsAssociationType> {

	private final CdsEntityBuilder target;
	private final CdsTypeBuilder<?> targetAspect;
	private final CdsAssociationType.Cardinality cardinality;
	private final boolean isComposition;
	private final Set<CqnElementRef> keyElements;
	private final Optional<CqnPredicate> onCondition;

	private CdsAssociationType impl = null;

	private CdsAssociationTypeBuilder(List<CdsAnnotation<?>> annotations, CdsEntityBuilder target, Set<CqnElementRef> keyElements,
			CdsAssociationType.Cardinality cardinality, boolean isComposition,
			CqnPredicate onCondition, CdsTypeBuilder<?> targetAspect) {

		super(annotations, null, "");
		this.target = target;
		this.cardinality = cardinality;
		this.isComposition = isComposition;
		// A null on-condition becomes an empty Optional, so "no condition" is kept as absence
		// rather than as null.
		this.onCondition = Optional.ofNullable(onCondition);
		this.keyElements = keyElements;
		this.targetAspect = targetAspect;
	}

	/**
	 * Passes null as on-condition, so a managed association's onCondition() is always empty.
	 */
	public static CdsAssociationTypeBuilder managed(List<CdsAnnotation<?>> annotations, CdsEntityBuilder target,
			Set<CqnElementRef> keys, CdsAssociationType.Cardinality cardinality, boolean isComposition, CdsTypeBuilder<?> targetAspect) {
		return new CdsAssociationTypeBuilder(annotations, target, keys, cardinality, isComposition, null, targetAspect);
	}

	/**
	 * Uses an empty key set, so keys() on an unmanaged association yields an empty stream.
	 */
	public static CdsAssociationTypeBuilder unmanaged(List<CdsAnnotation<?>> annotations,
			CdsEntityBuilder target, CdsAssociationType.Cardinality cardinality, boolean isComposition,
			CqnPredicate onCondition, CdsTypeBuilder<?> targetAspect) {
		return new CdsAssociationTypeBuilder(annotations, target, Collections.emptySet(), cardinality, isComposition,
				onCondition, targetAspect);
	}

	@Override
	public String getQualifiedName() {
		return null;
	}

	@Override
	public CdsAssociationType build() {
		// impl is assigned before target.build() and targetAspect.build() run, so if building the
		// target calls back into this build(), it gets the cached, partly filled instance instead
		// of recursing again.
		if (impl == null) {
			// Unwraps the Optional back into a nullable value, because the implementation's
			// constructor takes a plain predicate and wraps it itself.
			CqnPredicate newOnCondition = null;
			if (onCondition.isPresent()) {
				newOnCondition = onCondition.get();
			}
			impl = new CdsAssociationTypeImpl(annotations, cardinality, isComposition, newOnCondition, keyElements);
			if (target != null) {
				((CdsAssociationTypeImpl) impl).setTarget(target.build());
			}
			if (targetAspect != null) {
				((CdsAssociationTypeImpl) impl).setTargetAspect(targetAspect.build());
			}
		}
		return impl;
	}

	@Override
	public boolean isArrayed() {
		return false;
	}

	@Override
	public boolean isStructured() {
		return false;
	}

	public static class CardinalityImpl implements CdsAssociationType.Cardinality {

		private final String sourceMax;
		private final String targetMin;
		private final String targetMax;

		CardinalityImpl(String sourceMax, String targetMin, String targetMax) {
			this.sourceMax = sourceMax;
			this.targetMin = targetMin;
			this.targetMax = targetMax;
		}

		public static CdsAssociationType.Cardinality create(String sourceMax, String targetMin, String targetMax) {
			return new CardinalityImpl(sourceMax, targetMin, targetMax);
		}

		@Override
		public String getSourceMax() {
			return sourceMax;
		}

		@Override
		public String getTargetMin() {
			return targetMin;
		}

		@Override
		public String getTargetMax() {
			return targetMax;
		}

	}
	private static class CdsAssociationTypeImpl extends CdsAnnotatableImpl implements CdsAssociationType {

		private final CdsAssociationType.Cardinality cardinality;
		private final boolean isComposition;
		private final Optional<CqnPredicate> onCondition;
		/**
		 * The given references are copied into a new LinkedHashSet. Later changes to the caller's
		 * set do not reach this association, and keys() follows the iteration order of the given
		 * set.
		 */
		private final Set<CqnElementRef> keyElements = new LinkedHashSet<>();
		private CdsEntity target;
		private CdsType targetAspect;

		private CdsAssociationTypeImpl(Collection<CdsAnnotation<?>> annotations,
				CdsAssociationType.Cardinality cardinality, boolean isComposition, CqnPredicate onCondition,
				Set<CqnElementRef> keyElements) {

			super(annotations, null);
			this.cardinality = cardinality;
			this.isComposition = isComposition;
			this.onCondition = Optional.ofNullable(onCondition);
			this.keyElements.addAll(keyElements);
		}

		@Override
		public CdsEntity getTarget() {
			return target;
		}

		private void setTarget(CdsEntity target) {
			this.target = target;
		}

		@Override
		public Optional<CdsType> getTargetAspect() {
			return Optional.ofNullable(targetAspect);
		}

		private void setTargetAspect(CdsType targetAspect) {
			this.targetAspect = targetAspect;
		}

		@Override
		public CdsAssociationType.Cardinality getCardinality() {
			return cardinality;
		}

		@Override
		public boolean isComposition() {
			return isComposition;
		}

		@Override
		public Stream<CdsElement> keys() {
			// Each call resolves the key references anew against the target entity, so the target
			// must be set before the stream is consumed.
			return keyElements.stream().map(k -> element(k));
		}

		private CdsElement element(CqnElementRef ref) {
			// Only single-segment references are resolved, e.g. a key "ID" becomes
			// target.getElement("ID"), while a path such as "author.ID" raises
			// UnsupportedOperationException. A missing name raises CdsElementNotFoundException
			// from getElement.
			if (ref.segments().size() == 1) {
				return target.getElement(ref.firstSegment());
			}
			throw new UnsupportedOperationException("Key reference with more than one segment: " + ref);
		}

		@Override
		public Optional<CqnPredicate> onCondition() {
			return onCondition;
		}

		@Override
		public CdsKind getKind() {
			// The association is an anonymous type: its kind is TYPE, it has no name, and its
			// qualifier is fixed to "cds.Association".
			return CdsKind.TYPE;
		}

		@Override
		public String getName() {
			return null;
		}

		@Override
		public String getQualifier() {
			return "cds.Association";
		}
	}

}
