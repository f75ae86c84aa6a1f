package com.sap.cds.impl.builder.model;

import com.sap.cds.ql.Source;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSubQuery;


/**
 * A select used as a source or in an exists predicate; written as the select itself.
 */
public class SubQuery implements CqnSubQuery, Source<StructuredType<?>> {

	private final CqnSelect query;
	/**
	 * Link to the enclosing query, if any; only carried along.
	 */
	private Object outer;

	public SubQuery(CqnSelect query) {
		this.query = query;
	}

	@Override
	public CqnSelect query() {
		return query;
	}

	public Object getOuter() {
		return outer;
	}

	public void setOuter(Object outer) {
		this.outer = outer;
	}

	@Override
	public StructuredType<?> getType() {
		// Elements used on a subquery are relative to it, not qualified by an entity name.
		return StructuredTypeImpl.relative();
	}

	@Override
	public String toJson() {
		// No wrapper object is added: the JSON is that of the inner select alone.
		return query.toJson();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
