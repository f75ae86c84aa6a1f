/*
 * Builds a sort specification from a select-list value and an optional order, and writes it as CQN
 * JSON. The order setters can be called in any order before build, and the last one wins. When no
 * order was set, the item's own JSON is written unchanged; otherwise a "sort" field is added to
 * it.
 */
package com.sap.cds.impl.parser.builder;

import com.sap.cds.impl.parser.token.AbstractJSONizable;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSortSpecification.Order;

import java.util.Locale;

public class SortSpecBuilder {

	private final CqnSelectListValue item;
	private CqnSortSpecification.Order order;

	public SortSpecBuilder(CqnSelectListValue item) {
		this.item = item;
	}

	public static SortSpecBuilder by(CqnSelectListValue item) {
		return new SortSpecBuilder(item);
	}
	
	public SortSpecBuilder order(String sort) {
		// Locale.US keeps the upper-casing stable under any default locale; a name that is not an
		// Order constant makes valueOf throw IllegalArgumentException.
		return order(Order.valueOf(sort.toUpperCase(Locale.US)));
	}

	public SortSpecBuilder asc() {
		return order(Order.ASC);
	}

	public SortSpecBuilder desc() {
		return order(Order.DESC);
	}

	public SortSpecBuilder order(Order order) {
		this.order = order;
		return this;
	}

	public CqnSortSpecification build() {
		return new SortSpecificationImpl(item, order);
	}

	static class SortSpecificationImpl extends AbstractJSONizable implements CqnSortSpecification {

		private final CqnSelectListValue item;
		private final CqnSortSpecification.Order order;

		public SortSpecificationImpl(CqnSelectListValue item, Order order) {
			this.item = item;
			this.order = order;
		}

		@Override
		public CqnSelectListValue item() {
			return item;
		}

		@Override
		public Order order() {
			return order;
		}

		@Override
		public String toJson() {
			if(order != null) {
				// Re-parses the item's JSON into an object node and adds "sort", so the item must
				// serialize to a JSON object.
				return Jsonizer.object(item).put("sort", order.toString()).toJson();
			}
			return item.toJson();
		}
	}
}
