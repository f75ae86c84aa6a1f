package com.sap.cds.ql.cqn;

import java.util.Optional;

/**
 * Holds values that can be used in cqn predicates and expressions.
 *
 */
public interface CqnValue extends CqnToken {

	/**
	 * CDS type signature hint, if instance is annotated with type information.
	 * 
	 * @return optional CDS type signature, empty by default.
	 */
	default Optional<String> type() {
		// Empty unless an implementation carries type information.
		return Optional.empty();
	}

	/**
	 * Casts this value to the given type.
	 * 
	 * @param type
	 *            class type of the cql element
	 * @return the casted cql element
	 */
	@SuppressWarnings(("unchecked"))
	default <T extends CqnValue> T as(Class<T> type) {
		// An unchecked cast: a wrong type fails later at the caller's assignment or use, not here.
		return (T) this;
	}

	/**
	 * Is {@link CqnElementRef}. Default: <code>false</code>
	 * 
	 * @return <code>true</code> if {@link CqnElementRef}, <code>false</code> otherwise
	 */
	default boolean isRef() {
		// Type checks default to false; a subtype overrides the one that matches it and the paired
		// as* method.
		return false;
	}

	/**
	 * Is {@link CqnExpression}. Default: <code>false</code>
	 * 
	 * @return <code>true</code> if {@link CqnExpression}, <code>false</code> otherwise
	 */
	default boolean isExpression() {
		return false;
	}

	/**
	 * Is {@link CqnFunc}. Default: <code>false</code>
	 * 
	 * @return <code>true</code> if {@link CqnFunc}, <code>false</code> otherwise
	 */
	default boolean isFunction() {
		return false;
	}

	/**
	 * Is {@link CqnLiteral}. Default: <code>false</code>
	 * 
	 * @return <code>true</code> if {@link CqnLiteral}, <code>false</code> otherwise
	 */
	default boolean isLiteral() {
		return false;
	}

	/**
	 * Is {@link CqnNullValue}. Default: <code>false</code>
	 * 
	 * @return <code>true</code> if {@link CqnNullValue}, <code>false</code> otherwise
	 */
	default boolean isNullValue() {
		return false;
	}

	/**
	 * Is {@link CqnParameter}. Default: <code>false</code>
	 * 
	 * @return <code>true</code> if {@link CqnParameter}, <code>false</code> otherwise
	 */
	default boolean isParameter() {
		return false;
	}

	/**
	 * Is {@link CqnPlain}. Default: <code>false</code>
	 * 
	 * @return <code>true</code> if {@link CqnPlain}, <code>false</code> otherwise
	 */
	default boolean isPlain() {
		return false;
	}

	/**
	 * Is {@link CqnListValue}. Default: <code>false</code>
	 * 
	 * @return <code>true</code> if {@link CqnListValue}, <code>false</code> otherwise
	 */
	default boolean isList() {
		return false;
	}

	/**
	 * Cast to {@link CqnElementRef}.
	 * 
	 * @return this as {@link CqnElementRef}
	 * @throws ClassCastException if this is not a {@link CqnElementRef}
	 */
	default CqnElementRef asRef() {
		// Default casts throw; a subtype overrides only the one whose is* check returns true.
		throw new ClassCastException("Cannot cast to CqnElementRef");
	}

	/**
	 * Cast to {@link CqnExpression}.
	 * 
	 * @return this as {@link CqnExpression}
	 * @throws ClassCastException if this is not a {@link CqnExpression}
	 */
	default CqnExpression asExpression() {
		throw new ClassCastException("Cannot cast to CqnExpression");
	}

	/**
	 * Cast to {@link CqnFunc}.
	 * 
	 * @return this as {@link CqnFunc}
	 * @throws ClassCastException if this is not a {@link CqnFunc}
	 */
	default CqnFunc asFunction() {
		throw new ClassCastException("Cannot cast to CqnFunc");
	}

	/**
	 * Cast to {@link CqnLiteral}.
	 * 
	 * @return this as {@link CqnLiteral}
	 * @throws ClassCastException if this is not a {@link CqnLiteral}
	 */
	default CqnLiteral<?> asLiteral() {
		throw new ClassCastException("Cannot cast to CqnLiteral");
	}

	/**
	 * Cast to {@link CqnNullValue}.
	 * 
	 * @return this as {@link CqnNullValue}
	 * @throws ClassCastException if this is not a {@link CqnNullValue}
	 */
	default CqnNullValue asNullValue() {
		throw new ClassCastException("Cannot cast to CqnNullValue");
	}

	/**
	 * Cast to {@link CqnParameter}.
	 * 
	 * @return this as {@link CqnParameter}
	 * @throws ClassCastException if this is not a {@link CqnParameter}
	 */
	default CqnParameter asParameter() {
		throw new ClassCastException("Cannot cast to CqnParameter");
	}

	/**
	 * Cast to {@link CqnPlain}.
	 * 
	 * @return this as {@link CqnPlain}
	 * @throws ClassCastException if this is not a {@link CqnPlain}
	 */
	default CqnPlain asPlain() {
		throw new ClassCastException("Cannot cast to CqnPlain");
	}

	/**
	 * Cast to {@link CqnListValue}.
	 * 
	 * @return this as {@link CqnListValue}
	 * @throws ClassCastException if this is not a {@link CqnListValue}
	 */
	default CqnListValue asList() {
		throw new ClassCastException("Cannot cast to CqnListValue");
	}
}
