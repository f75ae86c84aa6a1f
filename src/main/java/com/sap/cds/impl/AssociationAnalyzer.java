/*
 * Builds the join predicate for an association element. When the association declares an
 * on-condition, the condition is copied through a modifier that replaces each `$self` comparison
 * with a predicate taken from the backlink association on the target. Otherwise a managed
 * condition is built from the association's keys, equating each generated foreign-key column with
 * the key reached through the association. Keys that are themselves associations are flattened
 * recursively, and the name parts are joined with underscores.
 */
package com.sap.cds.impl;

import com.sap.cds.impl.builder.model.ComparisonPredicate;
import com.sap.cds.impl.builder.model.Connectors;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;

import java.util.Comparator;
import java.util.Optional;

public class AssociationAnalyzer {

	public CqnPredicate getOnCondition(CdsElement association) {
		CdsAssociationType assoc = association.getType();
		Optional<CqnPredicate> on = assoc.onCondition();
		if(on.isPresent()) {
			return resolveOnCondition(on.get(), association);
		} else {
			return managedOn(association);
		}
	}

	/**
	 * The declared condition is not modified; a copy is made with `$self` comparisons rewritten,
	 * and all other nodes are copied unchanged.
	 */
	private CqnPredicate resolveOnCondition(CqnPredicate on, CdsElement association) {
		return ExpressionVisitor.copy(on, new SelfResolver(association));
	}

	/**
	 * Top-level keys are sorted by name, so the conjunction has the same order whatever order the
	 * key stream has. For association `author` with key `ID`, the result is `author_ID =
	 * author.ID`.
	 */
	private static CqnPredicate managedOn(CdsElement association) {
			return association.getType().as(CdsAssociationType.class).keys()
				.sorted(Comparator.comparing(CdsElement::getName))
				.map(key -> eqForward(association.getName(), key, key.getName()))
				.collect(Connectors.and());
	}

	/**
	 * A key that is itself an association recurses into that association's keys, extending
	 * keyName. These nested keys are not sorted. Example: association `item` with key `order`,
	 * whose key is `ID`, gives `item_order_ID = item.order_ID`.
	 */
	private static Predicate eqForward(String assoc, CdsElement key, String keyName) {
		if(key.getType().isAssociation()) {
			return key.getType().as(CdsAssociationType.class).keys()
					.map(k -> eqForward(assoc, k, fkName(keyName, k.getName())))
					.collect(Connectors.and());
		} else {
			CqnValue lhs = ElementRefImpl.element(fkName(assoc, keyName));
			CqnValue rhs = ElementRefImpl.element(assoc,keyName);
			return ComparisonPredicate.eq(lhs, rhs);
		}
	}

	private static String fkName(final String association, final String element) {
		return association + "_" + element;
	}

	/**
	 * Rewrites the comparisons of an unmanaged on-condition in the context of the given
	 * association.
	 */
	private final class SelfResolver implements Modifier {

		private final CdsElement association;

		private SelfResolver(CdsElement association) {
			this.association = association;
		}

		@Override
		public Predicate comparison(Value<?> lhs, CqnComparisonPredicate.Operator op, Value<?> rhs) {
			if(isSelfRef(lhs)) {
				assertEqRef(op, rhs);
				return self(association, rhs.asRef());
			}	else if(isSelfRef(rhs)) {
				assertEqRef(op, lhs);
				return self(association, lhs.asRef());
			} else {
				return Modifier.super.comparison(lhs, op, rhs);
			}
		}

		private void assertEqRef(CqnComparisonPredicate.Operator op, CqnValue val) {
			if(op == CqnComparisonPredicate.Operator.EQ && val.isRef()) {
				return;
			} else {
				throw new CqnSyntaxException("$self must be compared with '=' ref");
			}
		}

		private boolean isSelfRef(CqnValue  value) {
			if(!value.isRef()) {
					return false;
			} else {
				return isSelfRef(value.asRef());
			}
		}

		/**
		 * Only the single-segment ref `$self` matches. A path such as `$self.x` is treated as an
		 * ordinary ref.
		 */
		private boolean isSelfRef(final CqnElementRef ref) {
			if (ref.segments().size() == 1) {
				return "$self".equals(ref.firstSegment());
			} else {
				return false;
			}
		}

		private Predicate self(CdsElement association, CqnReference backlink) {
			String assocName = association.getName();
			// The backlink must be exactly `<thisAssociation>.<backlinkAssociation>`, as in `$self
			// = books.author` for association `books`. Any other shape falls through to the
			// UnsupportedOperationException.
			if(backlink.firstSegment().equals(assocName) && backlink.segments().size() == 2) {

				CdsEntity entity = association.getDeclaringType();
				CdsEntity assocTarget = entity.getTargetOf(assocName);

				String backlinkName = backlink.segments().get(1).id();
				CdsElement backLinkAssoc = assocTarget.getAssociation(backlinkName);

				// A backlink with its own on-condition is rewritten into this side's view. A
				// managed backlink is expanded from its keys instead.
				Optional<CqnPredicate> backlinkOn = backLinkAssoc.getType().as(CdsAssociationType.class).onCondition();
				if(backlinkOn.isPresent()) {
					return backlinkOn(assocName, backlinkName, backlinkOn.get());
				} else {
					return backLinkAssoc.getType().as(CdsAssociationType.class).keys()
							.sorted(Comparator.comparing(CdsElement::getName))
							.map(key -> eqReverse(assocName, backlinkName, key, key.getName()))
							.collect(Connectors.and());
				}
			}
			throw new UnsupportedOperationException("Unsupported on condition in association " + association.getDeclaringType() + "." + association);
		}

		private Predicate backlinkOn(final String assocName, final String backlinkName, CqnPredicate on) {
			return ExpressionVisitor.copy(on, new Modifier() {
				@Override
				public Value<?> ref(ElementRef<?> ref) {
					// Refs that start with the backlink name point back at this entity, so they
					// keep only their last segment. Every other ref gets the association name as a
					// prefix. Example: `author.ID` becomes `ID` and `author_ID` becomes
					// `books.author_ID`.
					if (ref.firstSegment().equals(backlinkName)) {
						return ElementRefImpl.element(ref.lastSegment());
					} else {
						return ElementRefImpl.element(assocName, ref.firstSegment());
					}
				}
			});
		}

		private Predicate eqReverse(String assoc, String backlinkName, CdsElement key, String keyName) {
			if(key.getType().isAssociation()) {
				return key.getType().as(CdsAssociationType.class).keys()
						.map(k -> eqReverse(assoc, backlinkName, k, fkName(keyName, k.getName())))
						.collect(Connectors.and());
			} else {
				// Mirrors eqForward with the sides swapped. For association `books`, backlink
				// `author` and key `ID`, this yields `books.author_ID = ID`.
				CqnValue lhs = ElementRefImpl.element(assoc, fkName(backlinkName, keyName));
				CqnValue rhs = ElementRefImpl.element(keyName);
				return ComparisonPredicate.eq(lhs, rhs);
			}
		}

	}

}
