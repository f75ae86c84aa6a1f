/*
 * Declares one visit overload per CQN statement and token type. Each accept method calls
 * visitor.visit(this), so the overload is chosen at compile time by the static type of this; Xpr,
 * for example, casts to CqnExpression to pick that overload. Statements visit their parts first
 * too: an update visits its reference, then its where clause, then itself.
 */
package com.sap.cds.ql.cqn;

/**
 * Visitor for CQN statements and tokens. Every visit method does nothing by default, so an
 * implementation overrides only the ones it needs. Tokens visit their parts before themselves.
 */
public interface CqnVisitor {

	default void visit(CqnSelect select) {
	}

	default void visit(CqnInsert insert) {
	}

	default void visit(CqnUpsert upsert) {
	}

	default void visit(CqnUpdate update) {
	}

	default void visit(CqnDelete delete) {
	}

	default void visit(CqnStructuredTypeRef typeRef) {
	}

	default void visit(CqnElementRef elementRef) {
	}

	default void visit(CqnJoin join) {
	}

	default void visit(CqnSubQuery subQuery) {
	}

	default void visit(CqnSelectListValue slv) {
	}

	default void visit(CqnInline inline) {
	}

	default void visit(CqnExpand expand) {
	}

	default void visit(CqnStar star) {
	}

	default void visit(CqnSortSpecification sortSpec) {
	}

	default void visit(CqnComparisonPredicate comparison) {
	}

	default void visit(CqnConnectivePredicate connective) {
	}

	default void visit(CqnNegation negation) {
	}

	default void visit(CqnInPredicate in) {
	}

	default void visit(CqnMatchPredicate match) {
	}

	default void visit(CqnContainmentTest test) {
	}

	default void visit(CqnSearchPredicate search) {
	}

	/**
	 * The wildcard type argument lets this one overload receive literals of any value type.
	 */
	default void visit(CqnLiteral<?> literal) {
	}

	default void visit(CqnNullValue nil) {
	}

	default void visit(CqnParameter param) {
	}

	default void visit(CqnPlain plain) {
	}

	default void visit(CqnListValue list) {
	}

	default void visit(CqnFunc func) {
	}

	default void visit(CqnExpression expression) {
	}

	/**
	 * A token that implements both expression interfaces reaches this overload only if its accept
	 * method casts or is typed to CqnArithmeticExpression.
	 */
	default void visit(CqnArithmeticExpression expression) {
	}
}
