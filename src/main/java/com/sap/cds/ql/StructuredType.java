package com.sap.cds.ql;

import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnVisitor;

/**
 * A structured type, e.g. an entity or the target of an association path, to build references,
 * paths and nested select lists from.
 *
 * @param <T> the type itself, e.g. a model interface
 */
@SuppressWarnings("rawtypes")
public interface StructuredType<T extends StructuredType<T>> extends Source {

	/**
	 * Redeclared because Source is extended as a raw type, which would otherwise leave getType
	 * returning Object.
	 */
	@Override
	T getType();

	/**
	 * Gets a reference to the element with the given name or path.
	 *
	 * @param elementName the element name
	 * @return the element reference
	 */
	<E> ElementRef<E> get(String elementName);

	/**
	 * Navigates to the target of the given association.
	 *
	 * @param association the association name
	 * @return the target type
	 */
	StructuredType<?> to(String association);

	/**
	 * Sets the filter of the target segment.
	 *
	 * @param predicate the filter
	 * @return this type
	 */
	T filter(CqnPredicate predicate);

	/**
	 * Inlines the given items of this type into the outer select list.
	 *
	 * @param items the items
	 * @return the inline select list item
	 */
	CqnSelectListItem inline(Iterable<CqnSelectListItem> items);

	/**
	 * Expands all elements of this type.
	 *
	 * @return the expand
	 */
	Expand<T> expand();

	/**
	 * Expands the given items of this type.
	 *
	 * @param items the items
	 * @return the expand
	 */
	Expand<T> expand(Iterable<CqnSelectListItem> items);

	/**
	 * Gets the reference to this type.
	 *
	 * @return the reference
	 */
	@Override
	StructuredTypeRef asRef();

	/**
	 * A structured type used as a source always counts as a reference.
	 */
	@Override
	default boolean isRef() {
		return true;
	}

	/**
	 * Visiting delegates to asRef(), so visitors see the StructuredTypeRef rather than this type.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		asRef().accept(visitor);
	}
}
