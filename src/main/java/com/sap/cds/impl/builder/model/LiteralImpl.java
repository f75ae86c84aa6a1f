/*
 * val() picks a literal subclass by checking the runtime type of the value. The constructor stores
 * the value, a constant flag, and a CDS base type derived from the value's class. That base type
 * is the fallback for type(). The two is() methods return a boolean literal at once for null or
 * equal values and otherwise build a comparison through AbstractValue.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.CqnBinLiteral;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.CqnNumLiteral;
import com.sap.cds.impl.parser.token.CqnStrLiteral;
import com.sap.cds.impl.parser.token.CqnTempLiteral;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.Literal;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.util.CdsTypeUtils;

import java.time.temporal.Temporal;
import java.util.Optional;

/**
 * Base class for {@link Literal literals}, handles universal functionality like
 * <code>is</code> and <code>type</code>
 *
 * @param <T> the Java type of the literal value
 */
public abstract class LiteralImpl<T> extends AbstractValue<T> implements Literal<T> {

	protected final T val;
	protected final CdsBaseType cdsType;
	private final boolean isConstant;

	protected LiteralImpl(T value, boolean isConstant) {
		this.val = value;
		// The value must be non-null, since its class decides the base type.
		this.cdsType = CdsTypeUtils.cdsType(value.getClass());
		this.isConstant = isConstant;
	}

	@SuppressWarnings("unchecked")
	public static <T> Literal<T> val(T val, boolean isConstant) {
		// The checks run in this order. Booleans go through CqnBoolLiteral.valueOf, which receives
		// no constant flag.
		if (val instanceof String)
			return (Literal<T>) new CqnStrLiteral((String) val, isConstant);
		if (val instanceof Number)
			return (Literal<T>) new CqnNumLiteral<>((Number) val, isConstant);
		if (val instanceof Boolean)
			return (Literal<T>) CqnBoolLiteral.valueOf((Boolean) val);
		if (val instanceof Temporal)
			return (Literal<T>) new CqnTempLiteral<>((Temporal) val, isConstant);
		if (val instanceof byte[])
			return (Literal<T>) new CqnBinLiteral((byte[]) val, isConstant);

		// A value of any other type, such as a UUID, is rejected here.
		throw new CqnSyntaxException("unexpected literal type: " + val.getClass());
	}

	public static <T> Literal<T> val(T val) {
		return val(val, false);
	}

	public static <T> Literal<T> constant(T val) {
		return val(val, true);
	}

	@Override
	public boolean isConstant() {
		return isConstant;
	}

	@Override
	public T value() {
		return val;
	}

	@Override
	public Predicate is(T t) {
		// A null argument gives FALSE and an equal value gives TRUE; for example, a literal 5 with
		// is(5) yields TRUE without building a comparison.
		if (CqnNull.isNull(t))
			return CqnBoolLiteral.FALSE;
		if (t.equals(val))
			return CqnBoolLiteral.TRUE;
		return super.is(t);
	}

	@Override
	public Predicate is(Value<T> t) {
		if (CqnNull.isNull(t))
			return CqnBoolLiteral.FALSE;
		// Only a literal argument can be compared here; other values fall through to the
		// comparison that AbstractValue builds.
		if (t.isLiteral() && t.asLiteral().value().equals(val))
			return CqnBoolLiteral.TRUE;
		return super.is(t);
	}

	@Override
	public Value<?> type(String cdsType) {
		// Records an explicit type only when it differs from the derived base type name; a
		// matching name leaves nothing stored.
		if (!this.cdsType.cdsName().equals(cdsType))
			super.type(cdsType);
		return this;
	}

	@Override
	public Optional<String> type() {
		// Always present: the explicit type if one was recorded, else the derived base type name.
		return Optional.of(super.type().orElseGet(cdsType::cdsName));
	}

	@Override
	protected Jsonizer json() {
		return Jsonizer.object("val", val);
	}
}
