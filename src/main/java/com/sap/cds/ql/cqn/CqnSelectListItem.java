package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * An item of a select list: a value, a star, an inline or an expand. The kind checks default to
 * false and the casts throw unless the matching subtype overrides them.
 */
public interface CqnSelectListItem extends CqnToken {

	default boolean isValue() {
		return false;
	}

	/**
	 * True for both inline and expand, so test isInline or isExpand for the exact kind.
	 */
	default boolean isSelectList() {
		return false;
	}

	default boolean isInline() {
		return false;
	}

	default boolean isExpand() {
		return false;
	}

	default boolean isStar() {
		return false;
	}

	default CqnSelectListValue asValue() {
		throw new ClassCastException("Cannot cast to CqnSelectListValue");
	}

	default CqnSelectList asSelectList() {
		throw new ClassCastException("Cannot cast to CqnSelectList");
	}

	default CqnInline asInline() {
		throw new ClassCastException("Cannot cast to CqnInline");
	}

	default CqnExpand asExpand() {
		throw new ClassCastException("Cannot cast to CqnExpand");
	}

	/**
	 * Lets any item be used where a token is expected, without a cast.
	 */
	default CqnToken token() {
		return this;
	}

	/**
	 * Unfolds this item into plain items; only inline items unfold into several, any other item
	 * stays as it is.
	 *
	 * @param prefixToAllElements gives the names of all elements under a path prefix
	 * @return the unfolded items
	 */
	default Stream<CqnSelectListItem> unfold(
			Function<List<? extends CqnReference.Segment>, Stream<String>> prefixToAllElements) {
		// Here the function is never called; only an override that unfolds the item uses it.
		return Stream.of(this);
	}
}
