/*
 * Describes a lock with an optional wait timeout, where null means none is set. It serializes as
 * an object with a "wait" key, and timeout(int) overwrites the value.
 */
package com.sap.cds.impl.builder.model;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnLock;

import java.util.Optional;

public class LockImpl implements CqnLock {

	private Integer timeout;

	public LockImpl(int timeout) {
		this.timeout = timeout;
	}

	public LockImpl() {
		timeout = null;
	}

	@Override
	public String toJson() {
		return Jsonizer.object("wait", timeout).toJson();
	}

	@Override
	public Optional<Integer> timeout() {
		return Optional.ofNullable(timeout);
	}

	public CqnLock timeout(int timeout) {
		this.timeout = timeout;
		return this;
	}
}
