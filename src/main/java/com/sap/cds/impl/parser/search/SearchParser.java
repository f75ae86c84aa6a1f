/*
 * Builds a search predicate from the value read by the base expression parser.
 */
package com.sap.cds.impl.parser.search;

import com.sap.cds.impl.builder.model.SearchPredicate;
import com.sap.cds.impl.parser.AbstractCqnExpressionParser;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnValue;

public class SearchParser extends AbstractCqnExpressionParser {

	@Override
	public CqnPredicate predicate() {
		return new SearchPredicate(getStringValue());
	}

	private String getStringValue() {
		CqnValue value = getValue();
		if (value.isLiteral() && value.asLiteral().isString()) {
			return value.asLiteral().asString().value();
		}
		// Any value other than a string literal is rejected with the base parser's unexpected
		// error.
		throw unexpected();
	}

}
