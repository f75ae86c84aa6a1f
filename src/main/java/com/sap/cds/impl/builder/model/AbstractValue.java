/*
 * Base for query values. Each comparison, containment, arithmetic, function and aggregate method
 * builds a new predicate or expression node with this value as its first operand, and plain Java
 * arguments are wrapped as literals. The only state is an optional CDS type name set through
 * type(...). type() reports it, toJson writes it as a "cast" entry, and min and max carry it onto
 * their result. Subclasses supply the JSON body through json().
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.CdsException;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.impl.parser.builder.SortSpecBuilder;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.SelectListValueBuilder;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.util.CdsTypeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.StreamSupport;

public abstract class AbstractValue<T> implements Value<T> {
	/**
	 * Null means no cast. The type overloads set it on this instance in place.
	 */
	private String cdsType;

	protected AbstractValue() {}

	@Override
	public Predicate eq(T t) {
		// value() turns null into the CqnNull constant, so eq(null) compares against null instead
		// of throwing.
		return ComparisonPredicate.eq(this, value(t));
	}

	@Override
	public Predicate eq(Value<T> t) {
		return ComparisonPredicate.eq(this, value(t));
	}

	@Override
	public Predicate ne(T t) {
		return ComparisonPredicate.ne(this, value(t));
	}

	@Override
	public Predicate ne(Value<T> t) {
		return ComparisonPredicate.ne(this, value(t));
	}

	@Override
	public Predicate is(T t) {
		return ComparisonPredicate.is(this, value(t));
	}

	@Override
	public Predicate is(Value<T> t) {
		return ComparisonPredicate.is(this, value(t));
	}

	@Override
	public Predicate isNot(T t) {
		// isNot is built as the negation of the matching is predicate.
		return is(t).not();
	}

	@Override
	public Predicate isNot(Value<T> t) {
		return is(t).not();
	}

	@Override
	public Predicate isNull() {
		// Null tests are IS comparisons against the shared CqnNull instance.
		return is((Value<T>) CqnNull.getInstance());
	}

	@Override
	public Predicate isNotNull() {
		return isNot((Value<T>) CqnNull.getInstance());
	}

	@Override
	public Predicate gt(T t) {
		return ComparisonPredicate.gt(this, value(t));
	}

	@Override
	public Predicate gt(Value<T> t) {
		return ComparisonPredicate.gt(this, value(t));
	}

	@Override
	public Predicate ge(T t) {
		return ComparisonPredicate.ge(this, value(t));
	}

	@Override
	public Predicate ge(Value<T> t) {
		return ComparisonPredicate.ge(this, value(t));
	}

	@Override
	public Predicate lt(T t) {
		return ComparisonPredicate.lt(this, value(t));
	}

	@Override
	public Predicate lt(Value<T> t) {
		return ComparisonPredicate.lt(this, value(t));
	}

	@Override
	public Predicate le(T t) {
		return ComparisonPredicate.le(this, value(t));
	}

	@Override
	public Predicate le(Value<T> t) {
		return ComparisonPredicate.le(this, value(t));
	}

	@Override
	public Predicate in(T... vs) {
		// Each element is wrapped with LiteralImpl.val; unlike value(), this path has no special
		// case for null elements.
		return InPredicate.in(this, Arrays.stream(vs).map(LiteralImpl::val));
	}

	@Override
	public Predicate in(Value<T>... vs) {
		return InPredicate.in(this, Arrays.stream(vs));
	}

	@Override
	public Predicate in(List<? extends T> vs) {
		return InPredicate.in(this, vs.stream().map(LiteralImpl::val));
	}

	@Override
	public Predicate in(Iterable<Value<? extends T>> ts) {
		return InPredicate.in(this, StreamSupport.stream(ts.spliterator(), false));
	}

	@Override
	public Predicate between(T low, T high) {
		// Both bounds become literals, and the all-Value overload builds the predicate.
		return between(LiteralImpl.val(low), LiteralImpl.val(high));
	}

	@Override
	public Predicate between(Value<T> low, T high) {
		return between(low, LiteralImpl.val(high));
	}

	@Override
	public Predicate between(T low, Value<T> high) {
		return between(LiteralImpl.val(low), high);
	}

	@Override
	public Predicate between(Value<T> low, Value<T> high) {
		return BetweenPredicate.between(this, low, high);
	}

	@Override
	public Predicate plain(Object... os) {
		// The expression starts with this value, and each object is appended as a plain token in
		// the given order.
		ExpressionBuilder builder = ExpressionBuilder.create(this);
		for (Object o : os)
			builder.plain(o);

		return builder.predicate();
	}

	@Override
	public Predicate contains(String substring) {
		return contains(LiteralImpl.val(substring));
	}

	@Override
	public Predicate contains(Value<String> val) {
		return contains(val, false);
	}

	@Override
	public Predicate contains(Value<String> val, boolean caseInsensitive) {
		return ContainmentTest.contains(this, val, caseInsensitive);
	}

	@Override
	public Predicate startsWith(String prefix) {
		return startsWith(LiteralImpl.val(prefix));
	}

	@Override
	public Predicate startsWith(Value<String> val) {
		return ContainmentTest.startsWith(this, val);
	}

	@Override
	public Predicate endsWith(String suffix) {
		return endsWith(LiteralImpl.val(suffix));
	}

	@Override
	public Predicate endsWith(Value<String> val) {
		return ContainmentTest.endsWith(this, val);
	}

	@Override
	public Predicate func(String functionName, Value<?>... args) {
		// This value becomes the first argument, followed by args in order; the capacity is
		// args.length + 1.
		List<CqnValue> allArgs = new ArrayList<CqnValue>(args.length + 1);
		allArgs.add(this);
		allArgs.addAll(Arrays.asList(args));
		return BooleanFunctionCall.create(functionName, allArgs);
	}

	@Override
	public Value<Number> plus(Number s) {
		return plus(LiteralImpl.val(s));
	}

	@Override
	public Value<Number> plus(Value<? extends Number> s) {
		return ArithmeticExpr.plus(this, s);
	}

	@Override
	public Value<Number> minus(Number s) {
		return minus(LiteralImpl.val(s));
	}

	@Override
	public Value<Number> minus(Value<? extends Number> s) {
		return ArithmeticExpr.minus(this, s);
	}

	@Override
	public Value<Number> times(Number f) {
		return times(LiteralImpl.val(f));
	}

	@Override
	public Value<Number> times(Value<? extends Number> f) {
		return ArithmeticExpr.times(this, f);
	}

	@Override
	public Value<Number> dividedBy(Number d) {
		return dividedBy(LiteralImpl.val(d));
	}

	@Override
	public Value<Number> dividedBy(Value<? extends Number> d) {
		return ArithmeticExpr.dividedBy(this, d);
	}

	@Override
	public Value<String> substring(Value<Integer> start, Value<Integer> length) {
		return ScalarFunctionCall.create("substring", this, start, length);
	}

	@Override
	public Value<String> toUpper() {
		try {
			// A ClassCastException raised by this call is rethrown as a CdsException.
			return CQL.toUpper((Value<String>) this);
		} catch (ClassCastException e) {
			throw new CdsException("toUpper can only be called on String values. ", e);
		}
	}

	@Override
	public Value<String> toLower() {
		try {
			return CQL.toLower((Value<String>) this);
		} catch (ClassCastException e) {
			throw new CdsException("toLower can only be called on String values. ", e);
		}
	}

	@Override
	public Value<T> min() {
		// min and max keep this value's cast type on the aggregate; sum and average do not.
		return CQL.min(this).type(cdsType);
	}

	@Override
	public Value<T> max() {
		return CQL.max(this).type(cdsType);
	}

	@Override
	public Value<Number> sum() {
		return CQL.sum(this);
	}

	@Override
	public Value<Number> average() {
		return CQL.average(this);
	}

	@Override
	public Value<Long> countDistinct() {
		// countDistinct is always typed INTEGER64, matching its Long result.
		return CQL.countDistinct(this).type(CdsBaseType.INTEGER64);
	}

	@Override
	public Value<String> substring(int start, int length) {
		// Negative start or length is rejected before any node is built; zero is accepted.
		if (start < 0) {
			throw new IllegalArgumentException("The start position of a substring must not be negative");
		}
		if (length < 0) {
			throw new IllegalArgumentException("The length of a substring must not be negative");
		}

		return substring(LiteralImpl.val(start), LiteralImpl.val(length));
	}

	@Override
	public Value<String> substring(Value<Integer> start) {
		return ScalarFunctionCall.create("substring", this, start);
	}

	@Override
	public Value<String> substring(int start) {
		if (start < 0) {
			throw new IllegalArgumentException("The start position of a substring must not be negative");
		}
		return substring(LiteralImpl.val(start));
	}

	@Override
	public CqnSortSpecification asc() {
		// The value is wrapped as a select-list item with an empty alias before it is sorted.
		return SortSpecBuilder.by(this.as("")).asc().build();  //$NON-NLS-1$
	}

	@Override
	public CqnSortSpecification desc() {
		return SortSpecBuilder.by(this.as("")).desc().build();  //$NON-NLS-1$
	}

	@Override
	public CqnSelectListValue as(String alias) {
		return SelectListValueBuilder.select(this).as(alias).build();
	}

	@Override
	public CqnSelectListValue withoutAlias() {
		return SelectListValueBuilder.select(this).build();
	}

	@Override
	public <U> Value<U> type(Class<U> javaType) {
		// The Java class is mapped to its CDS base type name, and the result is cast to Value<U>.
		return (Value<U>) type(CdsTypeUtils.cdsType(javaType).cdsName());
	}

	@Override
	public Value<?> type(CdsBaseType cdsType) {
		return type(cdsType.cdsName());
	}

	@Override
	public Value<?> type(String cdsType) {
		// Returns this same instance, not a copy, so setting a type on a shared value affects
		// every place it is used.
		this.cdsType = cdsType;
		return this;
	}

	@Override
	public Optional<String> type() {
		return Optional.ofNullable(cdsType);
	}

	@Override
	public String toJson() {
		Jsonizer cqn = json();
		if (cdsType != null) {
			// Adds a "cast" object holding the type name to the JSON built by the subclass.
			cqn.object("cast").put("type", cdsType);  //$NON-NLS-1$//$NON-NLS-2$
		}
		return cqn.toJson();
	}

	protected abstract Jsonizer json();

	@Override
	public String toString() {
		return toJson();
	}

	private static CqnValue value(Object t) {
		// For example, value(5) becomes a literal, a CqnValue is used as it is, and null becomes
		// CqnNull.
		if (t == null) {
			return CqnNull.getInstance();
		}
		return t instanceof CqnValue ? (CqnValue) t : LiteralImpl.val(t);
	}
}
