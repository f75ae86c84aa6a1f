/*
 * Holds a quantified condition over the rows reached by a structured ref: ANY or ALL, with an
 * optional inner predicate. It serializes as an EXISTS or NOT EXISTS expression over a ref
 * produced by ExpressionVisitor.copy. In that ref, the inner predicate is merged into the filter
 * of the target segment. For ALL the predicate is negated first, because "all rows match p" holds
 * exactly when no row matches "not p". tokens() yields this object as a single token.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.ExpressionVisitor;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

public class MatchPredicate extends AbstractPredicate implements CqnMatchPredicate {

	private final CqnStructuredTypeRef ref;
	private final Quantifier quantifier;
	private final CqnPredicate predicate;

	private MatchPredicate(CqnStructuredTypeRef ref, Quantifier quantifier, CqnPredicate predicate) {
		this.ref = ref;
		this.quantifier = quantifier;
		this.predicate = predicate;
	}

	public static MatchPredicate all(CqnStructuredTypeRef ref, CqnPredicate predicate) {
		return new MatchPredicate(ref, Quantifier.ALL, predicate);
	}

	public static MatchPredicate any(CqnStructuredTypeRef ref, CqnPredicate predicate) {
		return new MatchPredicate(ref, Quantifier.ANY, predicate);
	}

	@Override
	public Stream<CqnToken> tokens() {
		return Stream.of(this);
	}

	/**
	 * Gets the ref where potential predicate and additional filter info, if
	 * required, from a path expression as well as the exist expression predicate
	 * are applied.
	 * @return {@link StructuredTypeRef ref}
	 */
	private StructuredTypeRef filteredRef() {
		// This modifier runs on the ref that ExpressionVisitor.copy passes in and changes its
		// target segment in place.
		Modifier m = new Modifier() {
			@Override
			public CqnStructuredTypeRef ref(StructuredTypeRef ref) {
				Optional<CqnPredicate> refFilter = ref.targetSegment().filter();
				Optional<CqnPredicate> pred = Optional.ofNullable(MatchPredicate.this.predicate)
						.map(p -> MatchPredicate.this.quantifier == Quantifier.ALL ? CQL.not(p) : p);
				// Combines an existing segment filter with the predicate and sets a filter only
				// when the combination is present.
				Conjunction.and(refFilter, pred).ifPresent(ref.targetSegment()::filter);
				return ref;
			}
		};

		return ExpressionVisitor.copy(ref, m);
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return ref;
	}

	@Override
	public Quantifier quantifier() {
		return quantifier;
	}

	@Override
	public Optional<CqnPredicate> predicate() {
		return Optional.ofNullable(predicate);
	}

	@Override
	public String toJson() {
		if (quantifier == Quantifier.ANY) {
			// For example, any(books, price > 10) becomes ["EXISTS", books[price > 10]].
			return Jsonizer.object("xpr", Arrays.asList("EXISTS", filteredRef())).toJson();
		}
		// For example, all(books, price > 10) becomes ["NOT", "EXISTS", books[NOT price > 10]],
		// together with any filter the segment already had.
		return Jsonizer.object("xpr", Arrays.asList("NOT", "EXISTS", filteredRef())).toJson();
	}
}
