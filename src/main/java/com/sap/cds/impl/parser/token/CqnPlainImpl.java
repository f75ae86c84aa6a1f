package com.sap.cds.impl.parser.token;

import com.sap.cds.impl.builder.model.AbstractValue;
import com.sap.cds.ql.cqn.CqnPlain;

import java.util.Collections;

/**
 * Plain text token such as a keyword or an operator, written as a bare JSON string.
 */
public class CqnPlainImpl extends AbstractValue<Object> implements CqnPlain {

	private final String plain;

	private CqnPlainImpl(String plain) {
		this.plain = plain;
	}

	public static CqnPlainImpl plain(String plain) {
		// The text is not checked; it is written out as given.
		return new CqnPlainImpl(plain);
	}

	@Override
	public String plain() {
		return plain;
	}

	/**
	 * Only a typed plain is wrapped into an xpr object, which can carry the cast.
	 */
	@Override
	public String toJson() {
		return type().isPresent() ? super.toJson() : Jsonizer.json(plain);
	}

	@Override
	protected Jsonizer json() {
		// The object a typed plain is written as: an xpr with the plain as its only token.
		return Jsonizer.object("xpr", Collections.singletonList(plain));
	}
}
