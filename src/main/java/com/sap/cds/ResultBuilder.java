package com.sap.cds;

import com.sap.cds.impl.ResultImpl;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Builds a {@link Result} from rows, per-batch row counts and an inline count.
 */
public abstract class ResultBuilder {

	/**
	 * @return a new builder of an empty result
	 */
	public static ResultBuilder create() {
		return ResultImpl.create();
	}

	public abstract ResultBuilder rows(List<? extends Map<String, ?>> rows);

	/**
	 * Protected, so only subclasses can feed rows as a stream.
	 */
	protected abstract ResultBuilder rows(Stream<? extends Map<String, ?>> rows);

	public abstract ResultBuilder rowType(CdsStructuredType rowType);

	/**
	 * One count per batch; the long form takes the same counts as the int form.
	 */
	public abstract ResultBuilder rowCount(int[] rowCount);

	public abstract ResultBuilder rowCount(long[] rowCount);

	/**
	 * Without this call, the result reports -1 as its inline count.
	 */
	public abstract ResultBuilder inlineCount(long inlineCount);

	public abstract Result result();

	public abstract long rowCount();

	public abstract long inlineCount();
}
