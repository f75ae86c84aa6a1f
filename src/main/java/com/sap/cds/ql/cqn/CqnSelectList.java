package com.sap.cds.ql.cqn;

import java.util.List;

/**
 * A nested select list under a path: an inline or an expand.
 */
public interface CqnSelectList extends CqnSelectListItem {

	/**
	 * The path of the inline or expand; the items are nested under it.
	 */
	CqnStructuredTypeRef ref();

	List<CqnSelectListItem> items();

	@Override
	default boolean isSelectList() {
		return true;
	}

	@Override
	default CqnSelectList asSelectList() {
		return this;
	}
}
