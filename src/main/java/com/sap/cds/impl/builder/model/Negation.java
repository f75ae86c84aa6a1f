package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.stream.Stream;

/**
 * NOT of a predicate.
 */
public class Negation extends AbstractPredicate implements CqnNegation {

	private final CqnPredicate predicate;

	private Negation(CqnPredicate predicate) {
		this.predicate = predicate;
	}

	public static Predicate not(CqnPredicate predicate) {
		return new Negation(predicate);
	}

	@Override
	public CqnPredicate predicate() {
		return predicate;
	}

	/**
	 * Negating a negation gives the negated predicate back.
	 */
	@Override
	public Predicate not() {
		// Only a Predicate can be returned as it is; a bare CqnPredicate falls back to the base
		// behaviour.
		return predicate instanceof Predicate ? (Predicate) predicate : super.not();
	}

	/**
	 * A negated IS comparison is written as "a is not b"; any other predicate as "not ( .. )".
	 */
	@Override
	public Stream<CqnToken> tokens() {
		// not(is(x, y)) gives the tokens "x is not y" rather than "not ( x is y )".
		if (predicate instanceof CqnComparisonPredicate
				&& ((CqnComparisonPredicate) predicate).operator() == CqnComparisonPredicate.Operator.IS) {
			CqnComparisonPredicate is = (CqnComparisonPredicate) predicate;
			return Stream.of(is.left(), CqnPlainImpl.plain("is"), CqnPlainImpl.plain("not"), is.right());
		}
		// Parentheses are always added, so a negated connective keeps its whole extent.
		return new CqnTokenListBuilder().add(CqnPlainImpl.plain("not")).add(CqnPlainImpl.plain("("))
				.addAll(predicate.tokens()).add(CqnPlainImpl.plain(")")).stream();
	}
}
