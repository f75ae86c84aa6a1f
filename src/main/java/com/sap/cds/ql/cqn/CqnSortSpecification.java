package com.sap.cds.ql.cqn;

import java.util.Locale;

/**
 * Holds an item for sorting in a select order by clause.
 *
 */
public interface CqnSortSpecification extends CqnToken {

	/**
	 * Sort direction of an order by item.
	 */
	public enum Order {
		ASC, DESC;

		@Override
		public String toString() {
			// Locale.US keeps the lower-case name at asc or desc even under locales with other
			// case rules.
			return name().toLowerCase(Locale.US);
		}
	}

	/**
	 * Gets the {@link CqnSelectListValue} that will be used for the ordering.
	 *
	 * @return the item.
	 */
	CqnSelectListValue item();

	/**
	 * Gets the {@link Order} (ascending / descending).
	 *
	 * @return the order.
	 */
	Order order();

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
