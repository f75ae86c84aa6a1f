package com.sap.cds.ql.cqn;

/**
 * A literal value.
 *
 * @param <T> the Java type of the value
 */
public interface CqnLiteral<T> extends CqnValue {

	T value();

	/**
	 * Is the literal a constant, i.e. not to be replaced by a parameter.
	 *
	 * @return <code>true</code> if constant
	 */
	boolean isConstant();

	default boolean isString() {
		return value() instanceof String;
	}

	@SuppressWarnings("unchecked")
	default CqnLiteral<String> asString() {
		// Checks the runtime value, so a literal holding null is not a string and throws.
		if (!isString()) {
			throw new ClassCastException("Cannot cast to String literal");
		}
		return (CqnLiteral<String>) this;
	}

	/**
	 * Unchecked cast: any literal that is not a CqnBooleanLiteral throws ClassCastException,
	 * whatever its value.
	 */
	default CqnBooleanLiteral asBoolean() {
		return (CqnBooleanLiteral) this;
	}

	@Override
	default boolean isLiteral() {
		return true;
	}

	@Override
	default CqnLiteral<?> asLiteral() {
		return this;
	}

	@Override
	default void accept(CqnVisitor visitor) {
		visitor.visit(this);
	}
}
