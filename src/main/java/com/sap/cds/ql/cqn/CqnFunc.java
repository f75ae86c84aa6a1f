package com.sap.cds.ql.cqn;

import java.util.List;

/**
 * A function call.
 */
public interface CqnFunc extends CqnValue {

	/**
	 * Gets the name of the function.
	 *
	 * @return the function name
	 */
	String func();

	List<CqnValue> args();

	@Override
	default boolean isFunction() {
		return true;
	}

	@Override
	default CqnFunc asFunction() {
		return this;
	}

	/**
	 * Visits the arguments in order before the function.
	 */
	@Override
	default void accept(CqnVisitor visitor) {
		// Post-order visit: for upper(name) the visitor sees name, then the call. With no args,
		// only the call is visited.
		args().forEach(a -> a.accept(visitor));
		visitor.visit(this);
	}
}
