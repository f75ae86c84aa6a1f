package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.impl.builder.model.CqnParam;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.builder.model.LockImpl;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.impl.builder.model.ScalarFunctionCall;
import com.sap.cds.impl.builder.model.SearchPredicate;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.builder.model.StructuredTypeProxy;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.builder.model.SubQuery;
import com.sap.cds.impl.parser.builder.LimitBuilder;
import com.sap.cds.impl.parser.builder.SortSpecBuilder;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.FunctionCall;
import com.sap.cds.ql.Literal;
import com.sap.cds.ql.Parameter;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Searchable;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builder for {@link CqnSelect}.
 * <p>
 * Example:
 *
 * <pre>
 * CqnSelect q = SelectBuilder.from(Product.class).columns("ID", "name", "author").byId(100);
 * </pre>
 *
 * Or
 *
 * <pre>
 * CqnSelect q = SelectBuilder.from(Product.class).where(e -> e.name().eq("Foo"). and(e.price().lt(100))).build();
 * </pre>
 *
 *
 */
@SuppressWarnings("deprecation")
public class SelectBuilder<T extends StructuredType<?>> extends Select<T> {

	/**
	 * Hint key by which a caller can ask that localized views be skipped; this class only stores
	 * hints and never reads this key itself.
	 */
	public static final String IGNORE_LOCALIZED_VIEWS = "ignoreLocalizedViews";
	/**
	 * Hint key by which a caller can ask that draft subqueries be skipped; like the other key, it
	 * is only carried in the hint map here.
	 */
	public static final String IGNORE_DRAFT_SUBQUERIES = "ignoreDraftSubqueries";

	private final List<CqnSelectListItem> columns = new ArrayList<>();

	private final Set<String> searchableElements = new HashSet<>();

	private final List<String> excluding = new ArrayList<>();

	private final List<CqnSelectListItem> groupBy = new ArrayList<>();

	private final List<CqnSortSpecification> orderBy = new ArrayList<>();

	private final Source<T> source;

	private boolean distinct;

	private boolean count;

	private CqnPredicate where;

	private CqnPredicate having;

	private CqnLimit limit;

	private CqnPredicate search;

	private CqnLock rowLock;

	/**
	 * Replaced wholesale by hints(Map), so after that call the builder shares the caller's map and
	 * hint(key, value) writes into it.
	 */
	private Map<String, Object> hints = new HashMap<>(2);

	private SelectBuilder(Source<T> source) {
		this.source = source;
	}

	/**
	 * Creates a select FROM an entity or view.
	 *
	 * @param <E>    interface the entity type is mapped to
	 * @param entity the entity class
	 *
	 * @return the built select
	 */
	public static <E extends StructuredType<E>> SelectBuilder<E> from(Class<E> entity) {
		return new SelectBuilder<>(StructuredTypeProxy.create(entity));
	}

	/**
	 * Creates a select FROM an entity or view.
	 *
	 * @param ref the entity type reference
	 *
	 * @return the built select
	 */
	public static SelectBuilder<StructuredType<?>> from(CqnStructuredTypeRef ref) {
		return new SelectBuilder<>(StructuredTypeImpl.structuredType(ref));
	}

	/**
	 * Creates a select that selects FROM the given {@link CqnSelect}. The built
	 * select will be of the form <code>SELECT FROM (SELECT FROM X)</code>
	 *
	 * @param select the source of the built select
	 *
	 * @return the built {@link Select}
	 */
	public static Select<StructuredType<?>> from(CqnSelect select) {
		return new SelectBuilder<>(new SubQuery(select));
	}

	/**
	 * Accepts any CqnSource, ref, subquery or join, and fails with IllegalStateException for any
	 * other kind.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static SelectBuilder<StructuredTypeImpl> from(CqnSource source){
		if(source.isRef()){
			StructuredType<StructuredTypeImpl> structuredType = StructuredTypeImpl.structuredType(source.asRef());
			return new SelectBuilder<>(structuredType);
		}
		if(source.isSelect()){
			// A select source is wrapped as it is, without copying, so the outer query shares the
			// inner select object.
			return new SelectBuilder<>((Source) source);
		}
		if(source.isJoin()){
			return new SelectBuilder<>((Source) source);
		}
		throw new IllegalStateException("unexpected source type " + source.getClass().getName());
	}

	/**
	 * Creates a select FROM the target of the given path, which starts at the
	 * given entity or view.
	 *
	 * @param <E>  interface the entity type is mapped to
	 * @param <R>  interface the path target type is mapped to
	 * @param type the entity class
	 * @param path a strongly-type path into the entity
	 *
	 * @return the built select
	 */
	public static <E extends StructuredType<E>, R extends StructuredType<R>> SelectBuilder<R> from(Class<E> type,
			Function<E, R> path) {
		return new SelectBuilder<>(path.apply(StructuredTypeProxy.create(type)));
	}

	/**
	 * Creates a select FROM the given source.
	 *
	 * @param <E>    interface the entity type is mapped to
	 * @param source the source
	 *
	 * @return the built select
	 */
	public static <E extends StructuredType<E>> SelectBuilder<E> from(Source<E> source) {
		return new SelectBuilder<>(source);
	}

	/**
	 * Creates a select FROM an entity with the fully qualified name.
	 *
	 * @param entityName the fully qualified name of the entity
	 *
	 * @return the built select
	 */
	public static SelectBuilder<StructuredType<?>> from(String entityName) {
		return new SelectBuilder<>(StructuredTypeImpl.structuredType(entityName));
	}

	/**
	 * The path operator gets the entity's structured type and must return the type the select
	 * reads from, which is usually an association target.
	 */
	public static SelectBuilder<StructuredType<?>> from(String entity, UnaryOperator<StructuredType<?>> path) {
		return new SelectBuilder<>(path.apply(StructuredTypeImpl.structuredType(entity)));
	}

	/**
	 * Copies the given select.
	 *
	 * @param select the select to copy
	 *
	 * @return the new SelectBuilder with same properties as the old one
	 */
	public static SelectBuilder<StructuredType<?>> copy(CqnSelect select) {
		return copy(select, ExpressionVisitor.COPY);
	}

	/**
	 * Copies the given select. With a {@link Modifier} corresponding properties can
	 * be modified, removed or added.
	 *
	 * @param select   the select to copy
	 * @param modifier the modifier which acts on the statement
	 *
	 * @return the new SelectBuilder with same properties as the old one
	 */
	public static SelectBuilder<StructuredType<?>> copy(CqnSelect select, Modifier modifier) {
		return copy(select, modifier, true);
	}

	/**
	 * Rebuilds every clause through the modifier; when deep is true a subquery source is copied
	 * recursively, and when false it is shared.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static SelectBuilder<StructuredType<?>> copy(CqnSelect select, Modifier modifier, boolean deep) {
		// The source is copied first because the new builder is bound to it and cannot be given a
		// source later.
		SelectBuilder copy = from(copy(select.from(), modifier, deep));
		// The cast holds only for selects built by this class, and other CqnSelect types fail with
		// ClassCastException. Hints are copied like every other collection.
		copy.hints(new HashMap<>(((SelectBuilder<?>)select).hints()));
		copy.distinct = modifier.distinct(select.isDistinct());
		copy.count = modifier.inlineCount(select.hasInlineCount());
		copy.where = modifier.where(ExpressionVisitor.copy(select.where(), modifier));
		copy.having = modifier.having(ExpressionVisitor.copy(select.having(), modifier));
		copy.search = modifier.search(ExpressionVisitor.copy(select.search(), modifier));
		// The cast has the same limit as the hints copy. The modifier receives a fresh set, so
		// changing it leaves the original untouched.
		copy.searchableElements.addAll(modifier.searchableElements(new HashSet<>(((SelectBuilder<?>)select).searchableElements)));
		// Rebuilds the limit from top and skip so the modifier gets a builder it can change, for
		// example top 10, skip 20.
		select.limit().ifPresent(limit -> copy.limit = modifier.limit(LimitBuilder.rows(limit.top()).offset(limit.skip())));
		// The lock is passed on as is and does not go through the modifier.
		select.getLock().ifPresent(lock -> copy.rowLock = lock);

		Set<String> excluding = modifier.excluding(new LinkedHashSet<>(select.excluding()));
		List<CqnSelectListItem> items = modifier.items(ExpressionVisitor.copy(select.items(), modifier));
		List<CqnSelectListItem> groupBy = modifier.groupBy(ExpressionVisitor.copy(select.groupBy(), modifier));
		List<CqnSortSpecification> orderBy = modifier.orderBy(
				select.orderBy().stream().map(c -> ExpressionVisitor.copy(c, modifier)).collect(Collectors.toList()));

		// Columns go through columns(List), so plain element refs in the copied items are wrapped
		// into select list values again.
		return copy.columns(items).excluding(excluding).groupBy(groupBy).orderBy(orderBy);
	}

	/**
	 * Joins cannot be copied, so copying a select over a join fails with
	 * UnsupportedOperationException.
	 */
	private static CqnSource copy(CqnSource source, Modifier modifier, boolean deep) {
		if (source.isRef()) {
			return ExpressionVisitor.copy(source.asRef(), modifier);
		} else if (source.isSelect()) {
			if (deep) {
				return new SubQuery(copy(source.asSelect(), modifier));
			}
			return source;
		} else {
			throw new UnsupportedOperationException("Joins are not supported as source of SELECT");
		}
	}

	@Override
	public Source<T> from() {
		return source;
	}

	@Override
	public CqnStructuredTypeRef ref() {
		return StructuredTypeRefImpl.typeRef(source);
	}

	/**
	 * Set select as distinct so SELECT DISTINCT ... is generated
	 */
	@Override
	public SelectBuilder<T> distinct() {
		return distinct(true);
	}

	/**
	 * Set select as distinct so SELECT DISTINCT ... is generated or removes DISTINCT keyword in case of false
	 */
	public SelectBuilder<T> distinct(boolean distinct) {
		this.distinct = distinct;
		return this;
	}

	@Override
	public boolean isDistinct() {
		return distinct;
	}

	/**
	 * Sets the select as inline count, so SELECT ..., $count is generated.
	 *
	 * @return this to continue fluent calls
	 */
	@Override
	public SelectBuilder<T> inlineCount() {
		return count(true);
	}

	/**
	 * Sets the select as inline count, so SELECT ..., $count is generated.<br/>
	 * Inline count is set to the value of the parameter. Therefore it will be
	 * reset if count param is set to false.
	 *
	 * @param count true to set statement to contain inline count, false to reset
	 *              inline count
	 *
	 * @return this to continue fluent calls
	 */
	public SelectBuilder<T> count(boolean count) {
		this.count = count;
		return this;
	}

	@Override
	public boolean hasInlineCount() {
		return count;
	}

	/**
	 * Set all the columns (may also be expressions/functions) that should be
	 * included in the select.
	 *
	 * @param items the columns to include (must not be null)
	 * @return the builder to proceed
	 */
	@Override
	public SelectBuilder<T> columns(List<CqnSelectListItem> items) {
		return columns(items.stream());
	}

	@Override
	public SelectBuilder<T> columns(Stream<CqnSelectListItem> items) {
		// Replaces any earlier columns instead of adding to them; addItem is the way to append.
		this.columns.clear();
		items.forEach(this::columns);
		return this;
	}

	private SelectBuilder<T> columns(CqnSelectListItem item) {
		// Plain element refs are wrapped into select list values; other items are kept unchanged.
		this.columns.add(SelectListValueBuilder.refToSlv(item));
		return this;
	}

	/**
	 * Set all the column elements that should be included in the select.
	 *
	 * @param elements vararg of elements to set
	 *
	 * @return the builder to proceed
	 */
	@Override
	public SelectBuilder<T> columns(String... elements) {
		return columns(Arrays.stream(elements).map(e -> SelectListValueBuilder.select(e).build()));
	}

	/**
	 * Adds column to the select.
	 *
	 * @param item the column to include
	 * @return the builder to proceed
	 */
	public SelectBuilder<T> addItem(CqnSelectListItem item) {
		// Unlike columns(...), the item is added without the ref wrapping.
		this.columns.add(item);
		return this;
	}

	/**
	 * Selects a select value from a literal to the select statement.
	 *
	 * @param literal the literal
	 *
	 * @return this to continue fluent call
	 */
	public Select<T> columns(CqnLiteral<?> literal) {
		// The literal's column always gets the alias "val", so two literals added this way would
		// carry the same alias.
		return columns(SelectListValueBuilder.select(literal).as("val").build());
	}


	/**
	 * Get list of columns set to the select.
	 *
	 * @return the list of columns
	 */
	@Override
	public List<CqnSelectListItem> items() {
		// A read-only view, so later builder calls show through it.
		return Collections.unmodifiableList(columns);
	}

	/**
	 * Excludes elements from select (SELECT FROM x EXCLUDING {...}).
	 */
	@Override
	public SelectBuilder<T> excluding(Collection<String> elementPaths) {
		this.excluding.clear();
		this.excluding.addAll(elementPaths);
		return this;
	}

	public SelectBuilder<T> addExclude(String elementPath) {
		this.excluding.add(elementPath);
		return this;
	}


	/**
	 * Get excluded elements of SELECT.
	 */
	@Override
	public List<String> excluding() {
		return Collections.unmodifiableList(excluding);
	}

	/**
	 * Set predicate that should be used for selection of entries.
	 *
	 * @param pred the predicate
	 *
	 * @return the builder to proceed
	 */
	@Override
	public SelectBuilder<T> where(Function<T, CqnPredicate> pred) {
		// The lambda receives the source's type so it can build the predicate against its
		// elements.
		return where(pred.apply(getType()));
	}

	/**
	 * Set predicate that should be used for selection of entries.
	 *
	 * @param pred the predicate
	 *
	 * @return the builder to proceed
	 */
	@Override
	public SelectBuilder<T> where(CqnPredicate pred) {
		where = pred;
		return this;
	}

	/**
	 * An empty Optional clears any earlier WHERE clause.
	 */
	public SelectBuilder<T> where(Optional<? extends CqnPredicate> optionalWhere){
		where = optionalWhere.orElse(null);
		return this;
	}

	/**
	 * Restrict the statement to the passed elements that are treated as AND
	 * conjunction. For example the values ID = 100 and name = "Foo" would construct
	 * the predicate ID.eq(100).and(name.eq("foo")).
	 *
	 * @param values the key valued pairs
	 *
	 * @return the builder to proceed
	 */
	@Override
	public SelectBuilder<T> matching(Map<String, ?> values) {
		return where(ExpressionImpl.matching(values));
	}

	/**
	 * Restrict the statement to the entry with given ID(s). Uses the defined key
	 * properties of the Entity.
	 *
	 * @param idValue the id properties as {@link List} for compound id or if single id
	 *                just pass the value
	 *
	 * @return the builder to proceed
	 */
	@Override
	public SelectBuilder<T> byId(Object idValue) {
		return where(ExpressionImpl.byId(idValue));
	}

	/**
	 * Searches for term in all string columns.
	 *
	 * @param searchTerm the term to search for
	 *
	 * @return the builder to proceed
	 */
	@Override
	public SelectBuilder<T> search(String searchTerm) {
		return search(searchTerm, Collections.emptyList());
	}

	/**
	 * Searches for term in given columns.
	 *
	 * @param searchTerm        the term to search for
	 * @param searchableElements the columns to include in the search
	 *
	 * @return the builder to proceed
	 */
	@Override
	public SelectBuilder<T> search(String searchTerm, Iterable<String> searchableElements) {
		return search(searchable -> searchable.has(searchTerm), searchableElements);
	}

	/**
	 * Searches in all string columns. The search predicate should be constructed
	 * with the passed {@link Searchable}.
	 *
	 * @param pred the function building the predicate from a {@link Searchable}.
	 *
	 * @return the builder to proceed
	 */
	@Override
	public SelectBuilder<T> search(Function<Searchable, Predicate> pred) {
		return search(pred, Collections.emptyList());
	}

	/**
	 * Searches in the given columns. The search predicate should be constructed
	 * with the passed {@link Searchable}.
	 *
	 * @param pred               the function building the predicate from a {@link Searchable}.
	 * @param searchableElements the columns to include in the search
	 *
	 * @return the builder to proceed
	 */
	@Override
	public SelectBuilder<T> search(Function<Searchable, Predicate> pred, Iterable<String> searchableElements) {
		this.searchableElements.clear();
		// Replaces the earlier set; an empty iterable leaves it empty, which search(String) uses
		// to mean all string columns.
		searchableElements.forEach(this.searchableElements::add);
		// Every Searchable handed to pred is a new SearchPredicate.
		this.search = pred.apply(SearchPredicate::new);
		return this;
	}

	/**
	 * Set search predicate directly.
	 *
	 * @param predicate                the {@link CqnPredicate}.
	 *
	 *
	 * @return the builder to proceed
	 */
	@Override
	public SelectBuilder<T> search(CqnPredicate predicate) {
		this.search = predicate;
		return this;
	}

	/**
	 * Get searchable elements
	 *
	 * @return an unmodifiable view of the searchable elements
	 */
	public Collection<String> searchableElements() {
		return Collections.unmodifiableCollection(searchableElements);
	}

	/**
	 * Get predicate from WHERE.
	 *
	 * @return the predicate, empty if not set
	 */
	@Override
	public Optional<CqnPredicate> where() {
		return Optional.ofNullable(where);
	}

	/**
	 * Get predicate from Search.
	 *
	 * @return the predicate, empty if not set
	 */
	@Override
	public Optional<CqnPredicate> search() {
		return Optional.ofNullable(search);
	}

	@Override
	public Select<T> lock(int timeout) {
		// Lock with a timeout; when written to JSON, the lock object appears under "forUpdate"
		// only if it has a timeout.
		rowLock = new LockImpl(timeout);
		return this;
	}

	@Override
	public Select<T> lock() {
		this.rowLock = new LockImpl();
		return this;
	}

	public Select<T> lockSelectedRows(CqnLock rowLock) {
		this.rowLock = rowLock;
		return this;
	}

	@Override
	public Optional<CqnLock> getLock() {
		return Optional.ofNullable(rowLock);
	}

	/**
	 * Sets the GROUP BY clause.
	 */
	@Override
	public SelectBuilder<T> groupBy(List<CqnSelectListItem> items) {
		this.groupBy.clear();
		this.groupBy.addAll(items);
		return this;
	}

	/**
	 * Set group by references for the select.
	 *
	 * @param refs element references where the items should be grouped by
	 *
	 * @return the builder to proceed
	 */
	@Override
	public Select<T> groupBy(String... refs) {
		this.groupBy.clear();
		// Each string is parsed as an element path, so dotted refs are allowed.
		Arrays.stream(refs).map(ElementRefImpl::parse).forEach(this.groupBy::add);
		return this;
	}

	@Override
	public List<CqnSelectListItem> groupBy() {
		return Collections.unmodifiableList(groupBy);
	}

	/**
	 * Sets the HAVING clause.
	 */
	@Override
	public SelectBuilder<T> having(Function<T, CqnPredicate> pred) {
		return having(pred.apply(getType()));
	}

	/**
	 * Sets the HAVING clause.
	 */
	@Override
	public SelectBuilder<T> having(CqnPredicate pred) {
		having = pred;
		return this;
	}

	/**
	 * An empty Optional clears HAVING.
	 */
	public SelectBuilder<T> having(Optional<CqnPredicate> pred){
		having = pred.orElse(null);
		return this;
	}

	@Override
	public Optional<CqnPredicate> having() {
		return Optional.ofNullable(having);
	}

	/**
	 * Set sort (ORDER BY) elements to the select.
	 *
	 * @param sortSpec list of elements to ordered by
	 *
	 * @return the builder to proceed
	 */
	@Override
	public final SelectBuilder<T> orderBy(List<CqnSortSpecification> sortSpec) {
		this.orderBy.clear();
		this.orderBy.addAll(sortSpec);
		return this;
	}

	/**
	 * Get the list of elements sorted by
	 *
	 * @return the sort elements
	 */
	@Override
	public List<CqnSortSpecification> orderBy() {
		return Collections.unmodifiableList(orderBy);
	}

	/**
	 * Set sort (ORDER BY) elements by given entity refs for the select.
	 *
	 * @param refs the references to entity elements
	 *
	 * @return the builder to proceed
	 */
	@Override
	public Select<T> orderBy(String... refs) {
		orderBy.clear();
		for (String ref : refs) {
			orderBy.add(SortSpecBuilder.by(ElementRefImpl.parse(ref)).build());
		}
		return this;
	}

	@Override
	public SelectBuilder<T> limit(long rows, long offset) {
		return limit(LimitBuilder.rows(rows).offset(offset).build());
	}

	public SelectBuilder<T> limit(CqnLimit limit) {
		this.limit = limit;
		return this;
	}

	/**
	 * An empty Optional removes the limit.
	 */
	public SelectBuilder<T> limit(Optional<CqnLimit> optionalLimit){
		limit = optionalLimit.orElse(null);
		return this;
	}

	@Override
	public Optional<CqnLimit> limit() {
		return Optional.ofNullable(limit);
	}

	/**
	 * Build to the {@link CqnSelect}.
	 *
	 * @return the build select
	 */
	public CqnSelect build() {
		// The builder itself is the CqnSelect, so changing the builder later also changes the
		// "built" select.
		return this;
	}

	public Select<T> hints(Map<String, Object> hints) {
		this.hints = hints;
		return this;
	}

	public Select<T> hint(String key, Object value) {
		this.hints.put(key, value);
		return this;
	}

	public Map<String, Object> hints() {
		return hints;
	}

	@Override
	public T getType() {
		return source.getType();
	}

	public static <U> Parameter<U> param() {
		return CqnParam.param();
	}

	public static <U> Parameter<U> param(String name) {
		return CqnParam.param(name);
	}

	public static <U> FunctionCall<U> func(String functionName, CqnValue... args) {
		return ScalarFunctionCall.create(functionName, args);
	}

	public static <U> Literal<U> literal(U val) {
		return LiteralImpl.val(val);
	}

	public static Predicate not(Predicate p) {
		return Negation.not(p);
	}

	@Override
	public String toJson() {
		// Keys are written in a fixed order, and optional clauses are left out when they are empty
		// or not set.
		Jsonizer cqn = Jsonizer.object("from", source);
		if (isDistinct()) {
			cqn.put("distinct", true);
		}
		if (hasInlineCount()) {
			cqn.put("count", true);
		}
		if (!columns.isEmpty()) {
			ArrayNode cols = cqn.array("columns");
			columns.forEach(cols::addPOJO);
		}
		if (!excluding.isEmpty()) {
			ArrayNode excl = cqn.array("excluding");
			excluding.forEach(excl::add);
		}
		where().ifPresent(w -> {
			ArrayNode whereArr = cqn.array("where");
			w.tokens().forEach(whereArr::addPOJO);
		});
		if (!groupBy.isEmpty()) {
			ArrayNode groupByArray = cqn.array("groupBy");
			groupBy.forEach(groupByArray::addPOJO);
		}
		having().ifPresent(h -> {
			ArrayNode havingArr = cqn.array("having");
			h.tokens().forEach(havingArr::addPOJO);
		});
		if (!orderBy.isEmpty()) {
			ArrayNode orderByArray = cqn.array("orderBy");
			orderBy.forEach(orderByArray::addPOJO);
		}
		limit().ifPresent(l -> cqn.put("limit", l));
		search().ifPresent(s -> cqn.put("search", s));
		// A lock without a timeout is written as an empty object.
		getLock().ifPresent(f -> cqn.put("forUpdate", f.timeout().isPresent() ? f : Jsonizer.empty()));
		return Jsonizer.object("SELECT", cqn).toJson();
	}
}
