package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsEntity;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Creates new CQL select queries.
 * <p>
 * A <tt>select</tt> can be refined with <tt>{@link #columns}</tt>, <tt>{@link #where}</tt>,
 * <tt>{@link #groupBy}</tt>, <tt>{@link #having}</tt>, <tt>{@link #orderBy}</tt> and <tt>{@link #limit}</tt>.
 * 
 * <pre>
 * Select.from("Books")
 *     .where(b -&gt; b.title().contains("Behave"))
 *     .columns(b -&gt; b.ID(), b -&gt; b.title(), b -&gt; b.descr())
 *     .orderBy(b -&gt; b.price().asc())
 *     .limit(20);
 * </pre>
 * 
 * @param <T>
 * @see {@link StructuredType}
 * @see {@link CdsEntity}
 */
public abstract class Select<T extends StructuredType<?>> implements Source<T>, CqnSelect {

	/**
	 * Creates a <tt>select</tt> using a qualified type name, e.g. <tt>Books</tt>, <tt>ns.Books</tt>, <tt>ns.Books.author</tt>, etc.
	 *
	 * <pre>
	 * Select.from("Books");
	 * </pre>
	 *
	 * @param entityName
	 * @return the <tt>select</tt>
	 */
	public static Select<StructuredType<?>> from(String entityName) {
		// Every factory delegates to the shared builder, so the concrete Select type and its
		// validation of the name come from there, not from this class.
		return CDS.QL.builder.select(entityName);
	}

	/**
	 * Creates a <tt>select</tt> using a {@link CqnStructuredTypeRef structured type reference}.
	 * <p>
	 * Useful if CQL type safety via QL classes is not used at all:
	 * 
	 * <pre>
	 * Select&lt;?&gt; q1 = Select.from("anyQualifiedName");
	 * CqnStructuredTypeRef qualifiedName = q1.ref();
	 * Select&lt;?&gt; q2 = Select.from(qualifiedName);
	 * </pre>
	 *
	 * @param ref
	 * @return the <tt>select</tt>
	 */
	public static Select<StructuredType<?>> from(CqnStructuredTypeRef ref) {
		// The reference is handed to the builder as is; the round trip through ref() in the
		// example relies on this.
		return CDS.QL.builder.select(ref);
	}

	/**
	 * Creates a <tt>select</tt> using a {@link StructuredType structured type} from a generated or custom implementation
	 * of a model interface.
	 *
	 * @param <T>
	 * @param entity
	 * @return the <tt>select</tt>
	 */
	public static <T extends StructuredType<T>> Select<T> from(StructuredType<T> entity) {
		// The static type T of the entity carries through to the returned select, so lambdas in
		// where or columns see the model interface.
		return CDS.QL.builder.select(entity);
	}

	/**
	 * Creates a <tt>select</tt> using a qualified type name and a path applied to it via {@link UnaryOperator path
	 * steps}.
	 *
	 * @param entityName
	 * @param path
	 * @return the <tt>select</tt>
	 */
	@SuppressWarnings("unchecked")
	public static Select<StructuredType<?>> from(String entityName, UnaryOperator<StructuredType<?>> path) {
		// The path operator is applied to the root type named by entityName; the result's target
		// is the end of that path, not the root.
		return CDS.QL.builder.select(entityName, path);
	}

	/**
	 * Creates a <tt>select</tt> using a {@link com.sap.cds.reflect.CdsEntity model entity}.
	 *
	 * @param entity
	 * @return the <tt>select</tt>
	 */
	@SuppressWarnings("unchecked")
	public static Select<StructuredType<?>> from(CdsEntity entity) {
		// Uses the model entity's definition rather than a name string, so no lookup by qualified
		// name is needed.
		return CDS.QL.builder.select(entity);
	}

	/**
	 * Creates a <tt>select</tt> using a CQN <tt>select</tt> as a sub query.
	 *
	 * @param subQuery
	 * @return the <tt>select</tt>
	 */
	@SuppressWarnings("unchecked")
	public static Select<StructuredType<?>> from(CqnSelect subQuery) {
		// The given select becomes the source of the new one, which then reads from the sub
		// query's result.
		return CDS.QL.builder.select(subQuery);
	}

	/**
	 * Creates a <tt>select</tt> using a model entity and a path applied to it via {@link UnaryOperator path steps}.
	 *
	 * @param entity
	 * @param to
	 * @return the <tt>select</tt>
	 */
	@SuppressWarnings("unchecked")
	public static Select<StructuredType<?>> from(CdsEntity entity, UnaryOperator<StructuredType<?>> to) {
		// Like the string variant, but the path starts from the given model entity.
		return CDS.QL.builder.select(entity, to);
	}

	/**
	 * Creates a <tt>select</tt> using a custom model interface <tt>T</tt>.
	 *
	 * @param <T>
	 * @param type
	 * @return the <tt>select</tt>
	 */
	public static <T extends StructuredType<T>> Select<T> from(Class<T> type) {
		// Builds the select on the interface type, which lets getType() return a typed T for the
		// Function-based overloads.
		return CDS.QL.builder.select(type);
	}

	/**
	 * Creates a <tt>select</tt> using a custom model interface <tt>R</tt> with a path applied to it via a
	 * {@link Function}, which leads to the target type <tt>T</tt>.
	 *
	 * @param <R>
	 * @param <T>
	 * @param entity
	 * @param to
	 * @return the <tt>select</tt>
	 */
	public static <R extends StructuredType<R>, T extends StructuredType<T>> Select<T> from(Class<R> entity,
			Function<R, T> to) {
		// The function walks from root R to target T; the select is typed on T, so later clauses
		// refer to elements of the target.
		return CDS.QL.builder.select(entity, to);
	}

	/**
	 * Creates a <tt>select</tt> by copying an existing CQN <tt>select</tt>.
	 *
	 * @param select
	 * @return the <tt>select</tt>
	 */
	public static Select<StructuredType<?>> copy(CqnSelect select) {
		return CDS.QL.builder.copy(select);
	}

	/**
	 * Creates a <tt>select</tt> by parsing a CQN string.
	 *
	 * @param cqnSelect
	 * @return the <tt>select</tt>
	 */
	public static Select<StructuredType<?>> cqn(String cqnSelect) {
		// The string must be a CQN select; parsing and its failure behaviour belong to the parser.
		return CDS.QL.parser.select(cqnSelect);
	}

	/**
	 * <p>
	 * Adds a <tt>distinct</tt> modifier to the <tt>select</tt>.
	 * </p>
	 *
	 * @return this <tt>select</tt>
	 */
	public abstract Select<T> distinct();

	/**
	 * <p>
	 * Requests an inline count of the records for this select.
	 * </p>
	 *
	 * @return this <tt>select</tt>
	 */
	public abstract Select<T> inlineCount();

	/**
	 * <p>
	 * Adds a <tt>column</tt> selection clause to the select.
	 * </p>
	 * 
	 * <pre>
	 * Select.from("Books").columns(b -&gt; b.title().as("book"), b -&gt; b.ID());
	 * </pre>
	 *
	 * @see #groupBy
	 * @param selectItems
	 * @return this <tt>select</tt>
	 */
	@SuppressWarnings("unchecked")
	public final Select<T> columns(CqnSelectListItem... selectItems) {
		// Arrays.asList gives a fixed-size view of the varargs array; the list overload receives
		// that view.
		return columns(Arrays.asList(selectItems));
	}

	/**
	 * <p>
	 * Adds a <tt>column</tt> selection clause to the select.
	 * </p>
	 * 
	 * <pre>
	 * b -&gt; b.title().as("book"), b -&gt; b.ID();
	 * </pre>
	 *
	 * @see #groupBy
	 * @param selectItems
	 * @return this <tt>select</tt>
	 */
	@SuppressWarnings("unchecked")
	@SafeVarargs
	public final Select<T> columns(Function<T, CqnSelectListItem>... selectItems) {
		// Each function is applied to getType() once, in argument order, so column order follows
		// the call order.
		return columns(applyFunctions(selectItems));
	}

	/**
	 * <p>
	 * Adds a <tt>column</tt> selection clause to the select.
	 * </p>
	 *
	 * @see #groupBy
	 * @param selectItems
	 * @return this <tt>select</tt>
	 */
	public abstract Select<T> columns(List<CqnSelectListItem> selectItems);

	/**
	 * <p>
	 * Adds a <tt>column</tt> selection clause to the select.
	 * </p>
	 *
	 * @see #groupBy
	 * @param selectItems
	 * @return this <tt>select</tt>
	 */
	public abstract Select<T> columns(Stream<CqnSelectListItem> selectItems);

	/**
	 * <p>
	 * Adds a <tt>column</tt> selection by a <tt>qualifiedName</tt> clause to this <tt>select</tt>.
	 * </p>
	 * 
	 * <pre>
	 * Select.from("Books").columns("ID", "title", "descr");
	 * </pre>
	 *
	 * @see #groupBy
	 * @param qualifiedNames the qualified names of the elements that the <tt>select</tt> is selecting
	 * @return this <tt>select</tt>
	 */
	public abstract Select<T> columns(String... qualifiedNames);

	/**
	 * Adds an <tt>excluding</tt> clause to the select, given as element paths.
	 *
	 * @param selectItemPaths
	 * @return this <tt>select</tt>
	 */
	@SuppressWarnings("unchecked")
	public final Select<T> excluding(String... selectItemPaths) {
		// Delegates to the Collection overload; element paths are passed as given, with no
		// resolution.
		return excluding(Arrays.asList(selectItemPaths));
	}

	/**
	 * Adds an <tt>excluding</tt> clause to the select. The selection items are resolved to their display names.
	 * 
	 * <pre>
	 * Select&lt;Book&gt; books = Select.from(Book_.class)
	 *     .columns(b -&gt; b.descr())
	 *     .excluding(b -&gt; b.secret());
	 * </pre>
	 *
	 * @param selectItemPaths
	 * @return this <tt>select</tt>
	 */
	@SuppressWarnings("unchecked")
	@SafeVarargs
	public final Select<T> excluding(Function<T, CqnSelectListValue>... selectItemPaths) {
		// Each function's value is reduced to its displayName, so aliases or paths resolve to the
		// name the Collection overload expects.
		return excluding(Arrays.stream(selectItemPaths)
			.map(f -> f.apply(getType()).displayName())
			.collect(Collectors.toList()));
	}

	/**
	 * Adds an <tt>excluding</tt> clause to the select, given as element paths.
	 *
	 * @param selectItemPaths
	 * @return this <tt>select</tt>
	 */
	public abstract Select<T> excluding(Collection<String> selectItemPaths);

	/**
	 * Adds a <tt>where</tt> filter clause to the <tt>select</tt>, using the applied <tt>predicate</tt> function.
	 *
	 * @param predicate
	 * @returns this <tt>select</tt>
	 */
	public abstract Select<T> where(Function<T, CqnPredicate> predicate);

	/**
	 * <p>
	 * Adds a <tt>where</tt> filter clause to the <tt>select</tt>.
	 * </p>
	 *
	 * @param predicate
	 * @returns this <tt>select</tt>
	 */
	public abstract Select<T> where(CqnPredicate predicate);

	/**
	 * <p>
	 * Adds a <tt>where</tt> filter clause matching the given element values.
	 * </p>
	 *
	 * @param predicate provided as element values in a map
	 * @returns this <tt>select</tt>
	 */
	public abstract Select<T> matching(Map<String, ?> predicate);

	/**
	 * <p>
	 * Adds a <tt>where</tt> filter clause selecting by the given key value.
	 * </p>
	 * 
	 * <pre>
	 * select.byId(&quot;0&quot;);
	 * </pre>
	 *
	 * @param key
	 * @returns this <tt>select</tt>
	 */
	public abstract Select<T> byId(Object key);

	/**
	 * <p>
	 * Shortcut for a simple search, see also {@link #search(Function)}.
	 * </p>
	 * 
	 * <pre>
	 * select.search(&quot;0&quot;);
	 * </pre>
	 *
	 * @param searchExpression a search expression
	 * @returns this <tt>select</tt>
	 */
	public abstract Select<T> search(String searchExpression);

	/**
	 * Adds a <tt>search</tt> filter clause to the query, built by the given function:
	 * 
	 * <pre>
	 * Select.from(books).search(b -&gt; b.has("Catweazle"));
	 * </pre>
	 *
	 * @param predicate the function that builds the search predicate
	 * @returns this <tt>select</tt>
	 */
	public abstract Select<T> search(Function<Searchable, Predicate> predicate);

	/**
	 * Adds a <tt>search</tt> filter clause to the query.
	 *
	 * @param predicate
	 * @returns this <tt>select</tt>
	 */
	public abstract Select<T> search(CqnPredicate predicate);

	/**
	 * Adds a <tt>search</tt> filter clause to the query, restricted to the given searchable elements.
	 *
	 * @param expression
	 * @param searchableElements
	 * @returns this <tt>select</tt>
	 */
	public abstract Select<T> search(Function<Searchable, Predicate> expression, Iterable<String> searchableElements);

	/**
	 * Adds a <tt>search</tt> filter clause with the given search term, restricted to the given searchable elements.
	 *
	 * @param expression
	 * @param searchableElements
	 * @returns this <tt>select</tt>
	 */
	public abstract Select<T> search(String expression, Iterable<String> searchableElements);

	/**
	 * <p>
	 * Add request for locking the entities
	 * </p>
	 *
	 * @param timeout the lock timeout
	 * @returns this <tt>select</tt>
	 */
	public abstract Select<T> lock(int timeout);

	/**
	 * <p>
	 * Add request for locking entities
	 * </p>
	 *
	 * @returns this <tt>select</tt>
	 */
	public abstract Select<T> lock();

	/**
	 * Adds a <tt>groupBy</tt> clause to the query.
	 * 
	 * @see #columns(CqnSelectListItem...)
	 * @param selectItemPaths
	 * @returns this <tt>select</tt>
	 */
	public final Select<T> groupBy(CqnElementRef... selectItemPaths) {
		// Element refs are accepted as select list items through the list overload.
		return groupBy(Arrays.asList(selectItemPaths));
	}

	/**
	 * Adds a <tt>groupBy</tt> clause to the query.
	 * 
	 * @see #columns(CqnSelectListItem...)
	 * @param groupList
	 * @returns this <tt>select</tt>
	 */
	@SuppressWarnings("unchecked")
	@SafeVarargs
	public final Select<T> groupBy(Function<T, CqnSelectListItem>... groupList) {
		// Same resolution as columns(Function...): applied to getType() in argument order.
		return groupBy(applyFunctions(groupList));
	}

	/**
	 * Applies <tt>groupBy</tt> as an explicit list form.
	 * 
	 * @param groupList
	 * @return the <tt>CQL Select</tt> for chaining
	 */
	public abstract Select<T> groupBy(List<CqnSelectListItem> groupList);

	/**
	 * Applies <tt>groupBy</tt> as a list of qualified element names.
	 * 
	 * @param qualifiedNames
	 * @return the <tt>CQL Select</tt> for chaining
	 */
	public abstract Select<T> groupBy(String... qualifiedNames);

	/**
	 * Adds a <tt>having</tt> filter clause to the <tt>select</tt>.
	 *
	 * @param predicate
	 * @returns this <tt>select</tt>
	 */
	public abstract Select<T> having(CqnPredicate predicate);

	/**
	 * Adds a <tt>having</tt> filter clause to the <tt>select</tt>, using the applied <tt>predicate</tt> function.
	 *
	 * @param predicate
	 * @returns this <tt>select</tt>
	 */
	public abstract Select<T> having(Function<T, CqnPredicate> predicate);

	/**
	 * Adds an <tt>orderBy</tt> clause to the <tt>select</tt>.
	 * 
	 * <pre>
	 * select.orderBy(b -&gt; b.title().asc(), b -&gt; b.descr().desc());
	 * </pre>
	 *
	 * @param orderList
	 * @returns this <tt>select</tt>
	 */
	@SuppressWarnings("unchecked")
	@SafeVarargs
	public final Select<T> orderBy(Function<T, CqnSortSpecification>... orderList) {
		// Sort specifications are built against getType() and kept in call order, which is the
		// sort priority.
		return orderBy(applyFunctions(orderList));
	}

	/**
	 * Adds an <tt>orderBy</tt> clause to the <tt>select</tt>.
	 *
	 * @param sortSpecs
	 * @returns this <tt>select</tt>
	 */
	public final Select<T> orderBy(CqnSortSpecification... sortSpecs) {
		// Argument order is the sort priority: the first specification sorts first.
		return orderBy(Arrays.asList(sortSpecs));
	}

	/**
	 * Adds an <tt>orderBy</tt> clause to the <tt>select</tt>, as an explicit list form.
	 *
	 * @param orderList
	 * @returns this <tt>select</tt>
	 */
	public abstract Select<T> orderBy(List<CqnSortSpecification> orderList);

	/**
	 * Adds an <tt>orderBy</tt> clause by element names.
	 * 
	 * @param elementNames
	 * @return this <tt>select</tt>
	 */
	public abstract Select<T> orderBy(String... elementNames);

	/**
	 * <p>
	 * Applies a <tt>limit</tt> clause to the query, specifying the maximum number of records requested.
	 * </p>
	 * 
	 * <pre>
	 * select.limit(10);
	 * </pre>
	 *
	 * @param top
	 * @returns this <tt>select</tt>
	 */
	public Select<T> limit(long top) {
		// Skip defaults to 0, so limit(10) is the same as limit(10, 0).
		return limit(top, 0);
	}

	/**
	 * <p>
	 * Applies a <tt>limit</tt> clause to the query, specifying the maximum number of records requested and the number
	 * of records to skip.
	 * </p>
	 * 
	 * <pre>
	 * select.orderBy(desc(ref)).limit(10, 20);
	 * </pre>
	 *
	 * @param top
	 * @param skip
	 * @returns this <tt>select</tt>
	 */
	public abstract Select<T> limit(long top, long skip);

	/**
	 * The string form is the JSON serialization of the query, so logging a select prints its CQN.
	 */
	@Override
	public String toString() {
		return toJson();
	}

	/**
	 * Shared by columns, groupBy and orderBy: each function gets the same type instance from
	 * getType(), and the results are collected in input order.
	 */
	@SafeVarargs
	private final <R> List<R> applyFunctions(Function<T, R>... functions) {
		return Arrays.stream(functions).map(f -> f.apply(getType())).collect(Collectors.toList());
	}

	/**
	 * Uses the traversal defined in CqnSelect; the override only settles which inherited default
	 * applies.
	 */
	@Override
	public void accept(CqnVisitor visitor) {
		CqnSelect.super.accept(visitor);
	}

}
