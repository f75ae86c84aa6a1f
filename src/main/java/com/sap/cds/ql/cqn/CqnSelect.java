package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;

/**
 * Holds a select statement.
 */
public interface CqnSelect extends CqnStatement, CqnSource, CqnToken, CqnEntitySelector {

	/**
	 * Gets the source of this select: an entity reference, a sub query or a join.
	 *
	 * @return the source
	 */
	CqnSource from();

	boolean isDistinct();

	boolean hasInlineCount();

	/**
	 * Gets the names of the elements excluded from the result.
	 *
	 * @return the excluded element names
	 */
	List<String> excluding();

	Optional<CqnPredicate> where();

	Optional<CqnPredicate> search();

	List<CqnSelectListItem> groupBy();

	Optional<CqnPredicate> having();

	Optional<CqnLock> getLock();

	@Override
	default boolean isSelect() {
		return true;
	}

	@Override
	default CqnSelect asSelect() {
		return this;
	}

	/**
	 * Visits the source and the clauses (items, where, search, group by, having, order by) before
	 * the statement itself.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		// Fixed visit order: source, items, where, search, group by, having, order by, then the
		// statement. The lock and the excluded names are not visited.
		from().accept(visitor);
		items().forEach(i -> i.accept(visitor));
		where().ifPresent(w -> w.accept(visitor));
		search().ifPresent(s -> s.accept(visitor));
		groupBy().forEach(g -> g.accept(visitor));
		having().ifPresent(h -> h.accept(visitor));
		orderBy().forEach(o -> o.accept(visitor));
		visitor.visit(this);
	}
}
