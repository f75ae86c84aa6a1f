package com.sap.cds.ql.cqn;

import com.google.common.annotations.Beta;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.Limit;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Value;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Allows modification of specific cql tokens. While traversing through the cql structure each modification method is
 * invoked with the current token (the current predicate etc.). The returned token becomes part of the cql structure.
 * By default each method returns the given token unchanged or rebuilds it from its parts.
 */
@Beta
public interface Modifier {

	/**
	 * <tt>Modify</tt> the provided CQN literal.
	 * 
	 * @param literal
	 * @return modified value
	 */
	default CqnValue literal(CqnLiteral<?> literal) {
		// Returning the argument keeps the token unchanged; an override returns a replacement.
		return literal;
	}

	/**
	 * <tt>Modify</tt> the provided element reference.
	 * 
	 * @param ref
	 * @return modified ref
	 */
	default Value<?> ref(ElementRef<?> ref) {
		return ref;
	}

	/**
	 * <tt>Modify</tt> the provided structured type reference.
	 * 
	 * @param ref
	 * @return modified ref
	 */
	default CqnStructuredTypeRef ref(StructuredTypeRef ref) {
		return ref;
	}

	/**
	 * <tt>Modify</tt> the provided named parameter.
	 * 
	 * @param name
	 * @param cdsType
	 * 
	 * @return modified value
	 */
	default Value<?> parameter(String name, String cdsType) {
		// Rebuilds the parameter from name and type, so returning the default keeps it as it was.
		return CQL.param(name).type(cdsType);
	}

	/**
	 * <tt>Modify</tt> the provided plain part.
	 * 
	 * @param plain
	 * @param cdsType
	 * 
	 * @return modified value
	 */
	default Value<?> plain(String plain, String cdsType) {
		return CQL.plain(plain).type(cdsType);
	}

	/**
	 * <tt>Modify</tt> any provided binary arithmetic expression.
	 * 
	 * @param lhs
	 * @param operator
	 * @param rhs
	 * @param cdsType
	 * 
	 * @return modified value
	 */
	default Value<?> expression(Value<Number> lhs, CqnArithmeticExpression.Operator operator, Value<Number> rhs,
			String cdsType) {
		return CQL.expression(lhs, operator, rhs).type(cdsType);
	}

	/**
	 * <tt>Modify</tt> any provided function call value.
	 * 
	 * @param name
	 * @param args
	 * @param cdsType
	 * 
	 * @return modified function
	 */
	default Value<?> function(String name, List<Value<?>> args, String cdsType) {
		// Rebuilt from its parts; changing args changes the call while the name and type stay.
		return CQL.func(name, args).type(cdsType);
	}

	/**
	 * <tt>Modify</tt> any provided function call returning a boolean type.
	 * 
	 * @param name
	 * @param args
	 * 
	 * @return modified function
	 */
	default Predicate booleanFunction(String name, List<Value<?>> args) {

		// Boolean functions carry no type hint and build a predicate, not a value.
		return CQL.booleanFunc(name, args);
	}

	/**
	 * <tt>Modify</tt> any provided list value.
	 * 
	 * @param args
	 * 
	 * @return modified list
	 */
	default CqnToken list(List<Value<?>> args) {
		return CQL.list(args);
	}

	/**
	 * <tt>Modify</tt> any provided comparison.
	 * 
	 * @param lhs
	 * @param op
	 * @param rhs
	 * @return modified predicate
	 */
	default Predicate comparison(Value<?> lhs, CqnComparisonPredicate.Operator op, Value<?> rhs) {
		return CQL.comparison(lhs, op, rhs);
	}

	/**
	 * <tt>Modify</tt> any provided <tt>IN</tt> operator predicate.
	 * 
	 * @param expr
	 * @param values
	 * 
	 * @return modified predicate
	 */
	default Predicate in(Value<?> expr, Collection<Value<?>> values) {
		return CQL.in(expr, values);
	}

	/**
	 * <tt>Modify</tt> any provided <tt>AND</tt> or <tt>OR</tt> connected predicate.
	 * 
	 * @param op
	 * @param args
	 * @return modified predicate
	 */
	default Predicate connective(CqnConnectivePredicate.Operator op, List<Predicate> args) {
		// Any operator other than AND is rebuilt as OR.
		if (op == CqnConnectivePredicate.Operator.AND) {
			return CQL.and(args);
		} else {
			return CQL.or(args);
		}
	}

	/**
	 * <tt>Modify</tt> any provided negated predicate.
	 * 
	 * @param negatee
	 * @return modified predicate
	 */
	default Predicate negation(Predicate negatee) {
		return CQL.not(negatee);
	}

	default Predicate search(String term) {
		return CQL.search(term);
	}

	default Predicate exists(Select<?> subQuery) {
		return CQL.exists(subQuery);
	}

	default Predicate match(StructuredTypeRef ref, Predicate predicate, CqnMatchPredicate.Quantifier quantifier) {
		return CQL.match(ref,predicate,quantifier);
	}

	/**
	 * Modifies a <tt>SelectItem</tt>.
	 * 
	 * @param item
	 * @param alias
	 * @return modified SelectItem
	 */
	default CqnSelectListItem selectListItem(Value<?> item, String alias) {
		return item.as(alias);
	}

	/**
	 * Modifies a <tt>SelectAll</tt>.
	 * 
	 * @return modified SelectAll
	 */
	default CqnSelectListItem selectAll() {
		return CQL.star();
	}

	/**
	 * Modifies an <tt>Inline</tt>.
	 * 
	 * @param from
	 *            part of the query
	 * @param selectItems
	 *            of the inline
	 * 
	 * @return modified select item
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	default CqnSelectListItem inline(StructuredTypeRef from, List<CqnSelectListItem> selectItems) {
		// The raw cast passes the select items to inline(Iterable) without a generic mismatch.
		return CQL.to(from.segments()).inline((Iterable) selectItems);
	}

	/**
	 * Modifies an <tt>Expand</tt>.
	 * 
	 * @param from
	 *            part of the query
	 * @param selectItems
	 *            of the expand
	 * @param orderBy
	 *            of the sub query in the expand
	 * @param limit
	 *            of the sub query in the expand
	 * 
	 * @return modified select item
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	default CqnSelectListItem expand(StructuredTypeRef from, List<CqnSelectListItem> selectItems, List<CqnSortSpecification> orderBy, CqnLimit limit) {
		// The expand is rebuilt from the path segments, items and ordering.
		Expand<?> expand = CQL.to(from.segments()).expand((Iterable) selectItems).orderBy(orderBy);

		// Null limit means the expand has none; otherwise top and skip are copied.
		if (limit != null) {
			expand.limit(limit.top(), limit.skip());
		}

		return expand;
	}

	/**
	 * Modifies the select list of the select query.
	 * 
	 * @param items
	 *            select list
	 * @return modified select list
	 */
	default List<CqnSelectListItem> items(List<CqnSelectListItem> items) {
		// Clause hooks return their input by default, so an override changes only the clauses it
		// handles.
		return items;
	}

	/**
	 * Modifies the excluded elements of the select query.
	 * 
	 * @param excluding
	 *            excluded element names
	 * @return modified excluded element names
	 */
	default Set<String> excluding(Set<String> excluding) {
		return excluding;
	}

	/**
	 * Modifies the <tt>SELECT [DISTINCT] item, item2, item3</tt>-clause of the select query.
	 * 
	 * @param distinct
	 *            flag for distinct section
	 * @return modified distinct
	 */
	default boolean distinct(boolean distinct) {
		return distinct;
	}

	/**
	 * Modifies the inline count flag of the select query.
	 * 
	 * @param inlineCount
	 *            add inlineCount of entries
	 * @return modified inlineCount
	 */
	default boolean inlineCount(boolean inlineCount) {
		return inlineCount;
	}

	/**
	 * Modifies the <tt>WHERE</tt>-clause of the query.
	 * 
	 * @param predicate
	 *            statement
	 * @return modified statement
	 */
	default Predicate where(Predicate predicate) {
		return predicate;
	}

	/**
	 * Modifies the <tt>SEARCH</tt>-clause of the select query.
	 * 
	 * @param predicate
	 *            statement
	 * @return modified statement
	 */
	default Predicate search(Predicate predicate) {
		return predicate;
	}

	/**
	 * Modifies the searchable elements of the select query.
	 * 
	 * @param searchableElements
	 * @return modified set
	 */
	default Set<String> searchableElements(Set<String> searchableElements) {
		return searchableElements;
	}

	/**
	 * Modifies the <tt>GROUPBY</tt>-clause of the select query.
	 * 
	 * @param groupBy
	 *            statement
	 * @return modified statement
	 */
	default List<CqnSelectListItem> groupBy(List<CqnSelectListItem> groupBy) {
		return groupBy;
	}

	/**
	 * Modifies the <tt>HAVING</tt>-clause of the select query.
	 * 
	 * @param predicate
	 *            statement
	 * @return modified statement
	 */
	default Predicate having(Predicate predicate) {
		return predicate;
	}

	/**
	 * Modifies the <tt>ORDERBY</tt>-clause of the select query.
	 * 
	 * @param orderBy
	 *            statement
	 * @return modified order by
	 */
	default List<CqnSortSpecification> orderBy(List<CqnSortSpecification> orderBy) {
		return orderBy;
	}

	/**
	 * Modifies the <tt>LIMIT</tt>-clause of the select query.
	 * 
	 * @param limit
	 * @return modified limit
	 */
	default CqnLimit limit(Limit limit) {
		return limit;
	}

	/**
	 * Modifies the <tt>CONTAINS</tt>-test.
	 * 
	 * @param position
	 * @param value
	 * @param substring
	 * @param caseInsensitive
	 * 
	 * @return modified containment predicate
	 */
	default Predicate containment(CqnContainmentTest.Position position, CqnValue value, CqnValue substring,
			boolean caseInsensitive) {
		// Rebuilt with the same position and case flag; an override can change either one.
		return CQL.containment(position, value, substring, caseInsensitive);
	}

}
