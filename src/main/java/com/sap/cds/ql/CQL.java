/*
 * Static factories for the pieces of a query: element references, structured types, parameters,
 * plain text, literals, function calls, arithmetic, lists and predicates, plus a copier for whole
 * statements. Nearly every method forwards to a single implementation class of the builder model.
 * The named functions such as toUpper, sum or countDistinct are func calls with a fixed lowercase
 * name. The only shared state is STAR, one star token without fields that every star() call
 * returns.
 */
package com.sap.cds.ql;

import com.sap.cds.impl.builder.model.ArithmeticExpr;
import com.sap.cds.impl.builder.model.BooleanFunctionCall;
import com.sap.cds.impl.builder.model.ComparisonPredicate;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.ContainmentTest;
import com.sap.cds.impl.builder.model.CqnParam;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.ExistsSubQuery;
import com.sap.cds.impl.builder.model.InPredicate;
import com.sap.cds.impl.builder.model.ListValue;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.builder.model.MatchPredicate;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.impl.builder.model.ScalarFunctionCall;
import com.sap.cds.impl.builder.model.SearchPredicate;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStar;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.DeleteBuilder;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.UpdateBuilder;
import com.sap.cds.ql.impl.XsertBuilder;

import java.util.Collection;
import java.util.List;
import java.util.stream.StreamSupport;

/**
 * Static factories for the tokens of CQL statements.
 */
public final class CQL {

	/**
	 * Anonymous star token: its JSON is the string "*" while toString gives the bare *, without
	 * quotes.
	 */
	private static final CqnStar STAR = new CqnStar() {
		@Override
		public String toJson() {
			return Jsonizer.json("*");
		}

		@Override
		public String toString() {
			return "*";
		}
	};

	private CQL() {
	}

	/**
	 * A reference to the element with the given path, e.g. "author.name".
	 */
	public static <T> ElementRef<T> get(String path) {
		// The text is parsed into segments, unlike the overload that takes segments, which uses
		// them as given.
		return ElementRefImpl.parse(path);
	}

	public static <T> ElementRef<T> get(List<? extends CqnReference.Segment> segments) {
		return ElementRefImpl.element(segments);
	}

	/**
	 * The structured type with the given name, e.g. an entity or an association.
	 */
	public static StructuredType<?> to(String name) {
		return StructuredTypeImpl.structuredType(name);
	}

	public static StructuredType<?> to(List<? extends CqnReference.Segment> segments) {
		// typeRef copies the segment list into a new one but keeps the segment objects themselves.
		return StructuredTypeImpl.structuredType(StructuredTypeRefImpl.typeRef(segments));
	}

	public static <T> Parameter<T> param(String name) {
		return CqnParam.param(name);
	}

	public static Value<?> plain(String plain) {
		// Plain text such as a keyword or operator; it is written as a bare JSON string unless a
		// type cast is set on it.
		return CqnPlainImpl.plain(plain);
	}

	public static <T> Literal<T> constant(T value) {
		return LiteralImpl.constant(value);
	}

	public static <T> FunctionCall<T> func(String name, CqnValue... args) {
		return ScalarFunctionCall.create(name, args);
	}

	public static <T> FunctionCall<T> func(String name, List<? extends CqnValue> args) {
		return ScalarFunctionCall.create(name, args);
	}

	public static Predicate booleanFunc(String name, List<? extends CqnValue> args) {
		return BooleanFunctionCall.create(name, args);
	}

	public static FunctionCall<String> toUpper(Value<String> value) {
		// The function name is passed in lowercase, e.g. countDistinct uses "countdistinct".
		return func("toupper", value);
	}

	public static FunctionCall<String> toLower(Value<String> value) {
		return func("tolower", value);
	}

	public static <T> FunctionCall<T> min(Value<T> value) {
		return func("min", value);
	}

	public static <T> FunctionCall<T> max(Value<T> value) {
		return func("max", value);
	}

	public static FunctionCall<Number> sum(CqnValue value) {
		return func("sum", value);
	}

	public static FunctionCall<Number> average(CqnValue value) {
		return func("average", value);
	}

	public static FunctionCall<Long> countDistinct(CqnValue value) {
		return func("countdistinct", value);
	}

	public static Value<Number> expression(CqnValue left, CqnArithmeticExpression.Operator op, CqnValue right) {
		return ArithmeticExpr.create(left, op, right);
	}

	public static CqnListValue list(List<? extends CqnValue> values) {
		return ListValue.of(values);
	}

	public static Predicate comparison(CqnValue lhs, CqnComparisonPredicate.Operator op, CqnValue rhs) {
		return ComparisonPredicate.pred(lhs, op, rhs);
	}

	public static Predicate in(CqnValue value, Collection<? extends CqnValue> values) {
		// The collection is streamed in its iteration order; an empty collection reaches
		// InPredicate as an empty stream.
		return InPredicate.in(value, values.stream());
	}

	public static Predicate and(CqnPredicate p1, CqnPredicate p2) {
		return Conjunction.and(p1, p2);
	}

	/**
	 * No predicate gives TRUE, a single one is returned as it is.
	 */
	public static Predicate and(Iterable<? extends CqnPredicate> predicates) {
		// The stream is sequential, so the collector sees the predicates in iteration order.
		return StreamSupport.stream(predicates.spliterator(), false).collect(Conjunction.and());
	}

	/**
	 * No predicate gives FALSE, a single one is returned as it is.
	 */
	public static Predicate or(Iterable<? extends CqnPredicate> predicates) {
		// Sequential like and(Iterable), keeping the predicates in iteration order.
		return StreamSupport.stream(predicates.spliterator(), false).collect(Disjunction.or());
	}

	public static Predicate not(CqnPredicate predicate) {
		return Negation.not(predicate);
	}

	public static Predicate exists(CqnSelect subQuery) {
		return new ExistsSubQuery(subQuery);
	}

	public static Predicate match(CqnStructuredTypeRef ref, CqnPredicate predicate,
			CqnMatchPredicate.Quantifier quantifier) {
		// Only ALL gives an all-match; any other quantifier, and also null, gives
		// MatchPredicate.any.
		return quantifier == CqnMatchPredicate.Quantifier.ALL ? MatchPredicate.all(ref, predicate)
				: MatchPredicate.any(ref, predicate);
	}

	public static Predicate containment(CqnContainmentTest.Position position, CqnValue value, CqnValue term,
			boolean caseInsensitive) {
		return ContainmentTest.create(position, value, term, caseInsensitive);
	}

	/**
	 * The search term is kept as a whole in one SearchPredicate.
	 */
	public static Predicate search(String term) {
		return new SearchPredicate(term);
	}

	public static CqnStar star() {
		// Always the same instance.
		return STAR;
	}

	/**
	 * Copies the given statement, applying the modifier.
	 */
	@SuppressWarnings("unchecked")
	public static <S extends CqnStatement> S copy(S statement, Modifier modifier) {
		CqnStatement copy;
		// The kinds are checked in turn: select, update, insert, upsert; insert and upsert both go
		// to XsertBuilder, and anything left is taken as a delete, so asDelete is called on it.
		if (statement.isSelect()) {
			copy = SelectBuilder.copy(statement.asSelect(), modifier);
		} else if (statement.isUpdate()) {
			copy = UpdateBuilder.copy(statement.asUpdate(), modifier);
		} else if (statement.isInsert()) {
			copy = XsertBuilder.copy(statement.asInsert(), modifier);
		} else if (statement.isUpsert()) {
			copy = XsertBuilder.copy(statement.asUpsert(), modifier);
		} else {
			copy = DeleteBuilder.copy(statement.asDelete(), modifier);
		}
		// The copy is cast back to S unchecked; this matches only when the builder returns the
		// same statement kind it was given.
		return (S) copy;
	}
}
