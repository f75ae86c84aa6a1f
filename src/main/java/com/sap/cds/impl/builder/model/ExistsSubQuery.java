/*
 * Represents an EXISTS predicate over a subquery; its tokens are EXISTS followed by the subquery.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnVisitor;

import java.util.stream.Stream;

public class ExistsSubQuery extends AbstractPredicate {
	private static final CqnSelectListItem DUMMY = CqnPlainImpl.plain("1").withoutAlias();  //$NON-NLS-1$

	private final SubQuery query;

	public ExistsSubQuery(CqnSelect select) {
		// A select without columns is replaced by a copy with the constant column 1, so the
		// subquery always has a select list.
		if (select.items().isEmpty()) {
			select = Select.copy(select).columns(DUMMY);
		}
		query = new SubQuery(select);
	}

	public SubQuery subquery() {
		return query;
	}

	@Override
	public void accept(CqnVisitor visitor) {
		// The visitor sees only the subquery, with no separate visit for the EXISTS node itself.
		query.accept(visitor);
	}

	@Override
	public Stream<CqnToken> tokens() {
		return Stream.of(CqnPlainImpl.plain("EXISTS"), query);  //$NON-NLS-1$
	}
}
