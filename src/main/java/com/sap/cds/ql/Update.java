package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.reflect.CdsEntity;

import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

/**
 * Creates new CQL <tt>update</tt> queries.
 *
 * @param <T>
 */
public interface Update<T extends StructuredType<?>> extends CqnUpdate {

	/**
	 * Creates a <tt>update</tt> using a qualified type name, e.g. <tt>Books</tt>, <tt>ns.Books</tt>,
	 * <tt>ns.Books.author</tt>, etc.
	 *
	 * <pre>
	 * Update.entity("Books");
	 * </pre>
	 *
	 * @param entityName
	 * @return the <tt>update</tt>
	 */
	public static Update<StructuredType<?>> entity(String entityName) {
		// Identity path: this is the two-argument overload with no navigation.
		return entity(entityName, e -> e);
	}

	/**
	 * Creates a <tt>update</tt> using a {@link CqnStructuredTypeRef structured type reference}.
	 * <p>
	 * Useful if CQL type safety via QL classes is not used at all:
	 * 
	 * <pre>
	 * Update&lt;?&gt; q1 = Update.entity("anyQualifiedName");
	 * CqnStructuredTypeRef qualifiedName = q1.ref();
	 * Update&lt;?&gt; q2 = Update.entity(qualifiedName);
	 * </pre>
	 *
	 * @param ref
	 * @return the <tt>update</tt>
	 */
	public static Update<StructuredType<?>> entity(CqnStructuredTypeRef ref) {
		// The reference is used directly, matching the round trip shown above.
		return CDS.QL.builder.update(ref);
	}

	/**
	 * Creates a <tt>update</tt> using a {@link com.sap.cds.ql.StructuredType structured type instance} from a generated
	 * or custom implementation of a model interface.
	 *
	 * @param <T>
	 * @param entity
	 * @return the <tt>update</tt>
	 */
	public static <T extends StructuredType<?>> Update<T> entity(T entity) {
		// The type of the entity instance passes through as T.
		return CDS.QL.builder.update(entity);
	}

	/**
	 * Creates a <tt>update</tt> using a qualified type name and a path applied to it via {@link UnaryOperator path
	 * steps}.
	 *
	 * @param entityName
	 * @param to
	 * @return the <tt>update</tt>
	 */
	public static Update<StructuredType<?>> entity(String entityName, UnaryOperator<StructuredType<?>> to) {
		// The path operator starts at the named root; the update targets the end of the path.
		return CDS.QL.builder.update(entityName, to);
	}

	/**
	 * Creates a <tt>update</tt> using a custom model interface.
	 *
	 * @param <T>
	 * @param type
	 * @return the <tt>update</tt>
	 */
	public static <T extends StructuredType<T>> Update<T> entity(Class<T> type) {
		// Identity function: the root type is also the target type.
		return entity(type, e -> e);
	}
	
	
	/**
	 * Creates a <tt>update</tt> using a custom model interface <tt>R</tt> with a path applied to it via a
	 * {@link Function}, which leads to the target type <tt>T</tt>.
	 *
	 * @param <R>
	 * @param <T>
	 * @param entity
	 * @param to
	 * @return the <tt>update</tt>
	 */
	public static <R extends StructuredType<R>, T extends StructuredType<T>> Update<T> entity(Class<R> entity, Function<R,T> to) {
		// The update is typed on the target T reached by the function from R.
		return CDS.QL.builder.update(entity, to);
	}

	/**
	 * Creates a <tt>update</tt> using a {@link com.sap.cds.reflect.CdsEntity model entity} and a path applied to it
	 * via {@link UnaryOperator path steps}.
	 *
	 * @param entity
	 * @param to
	 * @return the <tt>update</tt>
	 */
	public static Update<StructuredType<?>> entity(CdsEntity entity, UnaryOperator<StructuredType<?>> to) {
		// The path starts at the given model entity.
		return CDS.QL.builder.update(entity, to);
	}

	/**
	 * Creates a <tt>update</tt> using a {@link com.sap.cds.reflect.CdsEntity model entity}.
	 *
	 * @param entity
	 * @return the <tt>update</tt>
	 */
	public static Update<StructuredType<?>> entity(CdsEntity entity) {
		// Identity path over the model entity; delegates to the path overload.
		return entity(entity, e -> e);
	}

	/**
	 * Creates a <tt>update</tt> by copying an existing CQN <tt>update</tt>.
	 *
	 * @param update
	 * @return the <tt>update</tt>
	 */
	public static Update<StructuredType<?>> copy(CqnUpdate update) {
		return CDS.QL.builder.copy(update);
	}

	/**
	 * Creates a <tt>update</tt> by parsing a CQN string.
	 *
	 * @param cqnUpdate
	 * @return the <tt>update</tt>
	 */
	public static Update<StructuredType<?>> cqn(String cqnUpdate) {
		// The string must be a CQN update; parsing and errors belong to the parser.
		return CDS.QL.parser.update(cqnUpdate);
	}

	/**
	 * Adds <tt>entries</tt> to the update. The entries are given as maps of element values.
	 *
	 * @param entries
	 * @return this <tt>update</tt>
	 */
	public abstract Update<T> entries(Iterable<? extends Map<String, ?>> entries);

	/**
	 * Adds <tt>data</tt> to the update. The data is given as a map of element values.
	 *
	 * @param data
	 * @return this <tt>update</tt>
	 */
	public abstract Update<T> data(Map<String, ?> data);

	/**
	 * Adds a single element value to the <tt>data</tt> of the update.
	 *
	 * @param name
	 * @param value
	 * @return this <tt>update</tt>
	 */
	public abstract Update<T> data(String name, Object value);

	/**
	 * Adds a <tt>where</tt> filter clause to the <tt>update</tt>.
	 *
	 * @param predicate
	 * @returns this <tt>update</tt>
	 */
	public abstract Update<T> where(CqnPredicate predicate);

	/**
	 * Adds a <tt>where</tt> filter clause to the <tt>update</tt>, using the applied <tt>predicate</tt> function.
	 *
	 * @param predicate
	 * @returns this <tt>update</tt>
	 */
	public abstract Update<T> where(Function<T, CqnPredicate> predicate);

	/**
	 * <p>
	 * Adds a <tt>where</tt> filter clause matching the given element values.
	 * </p>
	 *
	 * @param predicate provided as element values in a map
	 * @returns this <tt>update</tt>
	 */
	public abstract Update<T> matching(Map<String, ?> predicate);

	/**
	 * <p>
	 * Adds a <tt>where</tt> filter clause selecting by the given key value.
	 * </p>
	 * 
	 * <pre>
	 * update.byId(&quot;0&quot;);
	 * </pre>
	 *
	 * @param key
	 * @returns this <tt>update</tt>
	 */
	public abstract Update<T> byId(Object key);

}
