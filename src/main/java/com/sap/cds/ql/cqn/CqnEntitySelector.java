package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;

/**
 *
 * Common part between {@link CqnSelect} and {@link CqnExpand}.
 *
 */
public interface CqnEntitySelector {

	/**
	 * Gets the entity reference for this select.
	 *
	 * @return the {@link CqnStructuredTypeRef}.
	 */
	CqnStructuredTypeRef ref();

	/**
	 * Gets the select list of this select.
	 *
	 * @return the select list.
	 */
	List<CqnSelectListItem> items();

	/**
	 * Gets the attached ordering of the Select.
	 * 
	 * @return a list of {@link CqnSortSpecification}.
	 */
	List<CqnSortSpecification> orderBy();

	/**
	 * Gets the optional attached {@link CqnLimit}.
	 *
	 * @return the limit, if present.
	 */
	Optional<CqnLimit> limit();

}
