package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsBaseType;

import java.util.List;

/**
 * A value that builds predicates, expressions and function calls with itself as first operand.
 *
 * @param <T> the Java type of the value
 */
public interface Value<T> extends CqnValue {

	/**
	 * Each comparison has one form for a plain Java value and one for another Value, e.g. a
	 * reference or a parameter.
	 */
	Predicate eq(T value);

	Predicate eq(Value<T> value);

	Predicate ne(T value);

	Predicate ne(Value<T> value);

	Predicate is(T value);

	Predicate is(Value<T> value);

	Predicate isNot(T value);

	Predicate isNot(Value<T> value);

	Predicate isNull();

	Predicate isNotNull();

	Predicate gt(T value);

	Predicate gt(Value<T> value);

	Predicate ge(T value);

	Predicate ge(Value<T> value);

	Predicate lt(T value);

	Predicate lt(Value<T> value);

	Predicate le(T value);

	Predicate le(Value<T> value);

	/**
	 * Generic varargs: callers get an unchecked generic array warning; the List and Iterable
	 * overloads avoid it.
	 */
	@SuppressWarnings("unchecked")
	Predicate in(T... values);

	@SuppressWarnings("unchecked")
	Predicate in(Value<T>... values);

	Predicate in(List<? extends T> values);

	Predicate in(Iterable<Value<? extends T>> values);

	Predicate between(T low, T high);

	Predicate between(Value<T> low, T high);

	Predicate between(T low, Value<T> high);

	Predicate between(Value<T> low, Value<T> high);

	/**
	 * Builds a predicate of this value followed by the given plain tokens and values.
	 */
	Predicate plain(Object... tokens);

	Predicate contains(String substring);

	Predicate contains(Value<String> substring);

	Predicate contains(Value<String> substring, boolean caseInsensitive);

	Predicate startsWith(String prefix);

	Predicate startsWith(Value<String> prefix);

	Predicate endsWith(String suffix);

	Predicate endsWith(Value<String> suffix);

	/**
	 * Calls a boolean function with this value as first argument.
	 */
	Predicate func(String functionName, Value<?>... args);

	/**
	 * Arithmetic results are typed Number whatever T is, e.g. an Integer value plus 1.5 gives
	 * Value<Number>.
	 */
	Value<Number> plus(Number value);

	Value<Number> plus(Value<? extends Number> value);

	Value<Number> minus(Number value);

	Value<Number> minus(Value<? extends Number> value);

	Value<Number> times(Number factor);

	Value<Number> times(Value<? extends Number> factor);

	Value<Number> dividedBy(Number divisor);

	Value<Number> dividedBy(Value<? extends Number> divisor);

	Value<String> substring(Value<Integer> start, Value<Integer> length);

	Value<String> substring(int start, int length);

	Value<String> substring(Value<Integer> start);

	Value<String> substring(int start);

	Value<String> toUpper();

	Value<String> toLower();

	/**
	 * min and max keep the type T of the value; sum and average widen it to Number.
	 */
	Value<T> min();

	Value<T> max();

	Value<Number> sum();

	Value<Number> average();

	/**
	 * The count is always typed Long, whatever T is.
	 */
	Value<Long> countDistinct();

	CqnSortSpecification asc();

	CqnSortSpecification desc();

	/**
	 * Selects this value under the given alias.
	 */
	CqnSelectListValue as(String alias);

	CqnSelectListValue withoutAlias();

	/**
	 * Sets the CDS type of this value to the type of the given Java class.
	 */
	<U> Value<U> type(Class<U> javaType);

	/**
	 * Setting the type by CDS base type loses the static Java type, hence Value<?>.
	 */
	Value<?> type(CdsBaseType cdsType);

	/**
	 * Sets the CDS type of this value, e.g. "cds.String".
	 */
	Value<?> type(String cdsType);
}
