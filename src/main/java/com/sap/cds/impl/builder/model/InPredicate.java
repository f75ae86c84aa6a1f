/*
 * Builds a CQN "in" predicate from a value and a stream of candidate values. in() checks the
 * candidates, wraps them in a ListValue and, when there are none, returns the false literal
 * instead. tokens() emits the value, the plain "in" keyword and the list.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnInPredicate;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class InPredicate<T> extends AbstractPredicate implements CqnInPredicate {

	private static final CqnPlain IN = CqnPlainImpl.plain("in");
	private final CqnValue value;
	private final CqnListValue list;

	private InPredicate(CqnValue value, CqnListValue list) {
		this.value = value;
		this.list = list;
	}

	public static Predicate in(CqnValue value, Stream<? extends CqnValue> vs) {
		// The check runs while collecting: the first candidate that is neither a literal nor a
		// parameter throws, and no predicate is built.
		List<CqnValue> values = vs.map(v -> {
			if (v.isLiteral() || v.isParameter()) {
				return v;
			}
			throw new UnsupportedOperationException("Values of IN predicate must be literals or parameters");
		}).collect(Collectors.toList());

		if (values.isEmpty()) {
			// An empty candidate set can match nothing, so the constant false stands in for the
			// predicate.
			return CqnBoolLiteral.FALSE;
		}

		return new InPredicate<>(value, ListValue.of(values));
	}

	@Override
	public CqnValue value() {
		return value;
	}

	@Override
	public Collection<CqnValue> values() {
		// Builds a new list from the stream on every call.
		return list.values().collect(Collectors.toList());
	}

	@Override
	public Stream<CqnToken> tokens() {
		return new CqnTokenListBuilder().add(value).add(IN).add(list).stream();
	}

}
