package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnPredicate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExpressionImpl {

	private ExpressionImpl() {
	}

	/**
	 * Builds predicate to match entities with given values. The key of `values` map
	 * may be a simple column name or a path expression.
	 */
	public static Predicate matching(Map<String, ?> values) {
		List<Predicate> preds = new ArrayList<>();
		values.forEach((k, v) -> {
			if (isSimple(v)) {
				preds.add(ElementRefImpl.parse(k).eq(v));
			}
		});

		return join(preds);
	}

	private static boolean isSimple(Object v) {
		return !(v instanceof List || v instanceof Map);
	}

	/**
	 * Builds predicate to search for free text in entity
	 */
	public static SearchPredicate search(String searchTerm) {
		return new SearchPredicate(searchTerm);
	}

	/**
	 * Builds a predicate to find entities by their id.
	 *
	 * @param idValue
	 *            the id value
	 */
	public static Predicate byId(Object idValue) {
		return ElementRefImpl.key().eq(idValue);
	}

	/**
	 * One predicate is returned as is, several are combined with AND, and an empty list gives
	 * null, so callers must handle null.
	 */
	public static <T extends CqnPredicate> T join(List<T> preds) {
		if (preds.size() == 1) {
			return preds.get(0);
		}
		if (preds.size() > 1) {
			return (T) new Conjunction(preds);
		}
		return null;
	}

}
