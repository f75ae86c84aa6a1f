package com.sap.cds.ql.impl;

import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.Optional;

public class SelectListValueBuilder {

	private final CqnValue value;

	private String alias = null;

	private SelectListValueBuilder(CqnValue value) {
		this.value = value;
	}

	public static SelectListValueBuilder select(CqnValue value) {
		return new SelectListValueBuilder(value);
	}

	public static SelectListValueBuilder select(String path) {
		return select(ElementRefImpl.parse(path));
	}

	/**
	 * Only element refs are wrapped, which gives them a name from their last segment.
	 */
	public static CqnSelectListItem refToSlv(CqnSelectListItem sli) {
		if (sli instanceof CqnElementRef) {
			return select((CqnElementRef) sli).build();
		}
		return sli;
	}

	public SelectListValueBuilder as(String alias) {
		this.alias = alias;
		return this;
	}

	public CqnSelectListValue build() {
		String name = null;
		// Only refs get an implicit name, so a value that is not a ref and has no alias has a null
		// displayName.
		if (value.isRef()) {
			name = value.asRef().lastSegment();
		}
		return new CqnSelectListValueImpl(value, name, alias);
	}

	private static class CqnSelectListValueImpl implements CqnSelectListValue {

		private final CqnValue value;
		private final String name;
		private final String alias;

		private CqnSelectListValueImpl(CqnValue value, String name, String alias) {
			this.value = value;
			this.name = name;
			this.alias = alias;
		}

		@Override
		public CqnValue value() {
			return value;
		}

		/**
		 * Returns APPLICATION-SPECIFIC name of SLV. Returned value is either 'as' of respective SLV or implicit
		 * alias of 'ref'.
		 *
		 * @return String APPLICATION-SPECIFIC name.
		 */
		@Override
		public String displayName() {
			return alias().orElse(name);
		}

		@Override
		public Optional<String> alias() {
			return Optional.ofNullable(alias);
		}

		@Override
		public String toJson() {
			if (alias != null) {
				Jsonizer object;
				// An aliased untyped plain value is put inside an "xpr" array so that "as" can be
				// attached to an object; a typed plain is written as such an xpr already.
				if (value instanceof CqnPlain && !value.type().isPresent()) {
					object = Jsonizer.object("xpr", new CqnValue[] { value });
				} else {
					object = Jsonizer.object(value);
				}

				return object.put("as", alias).toJson();
			}
			// With no alias, the value's own JSON is used as is.
			return value.toJson();
		}

		@Override
		public String toString() {
			return toJson();
		}
	}

}
