/*
 * Builds query results. The builder collects a row type, rows, per-batch row counts and an inline
 * count, and result() packs them into a MaterializedResult that iterates, streams and lists the
 * stored rows. from() goes the other way and loads a MaterializedResult's fields back into a new
 * builder. Rows are wrapped as Row objects when they are set. Row counts are kept as longs and
 * summed for the total.
 */
package com.sap.cds.impl;

import com.google.common.collect.Lists;
import com.sap.cds.EmptyResultException;
import com.sap.cds.NonUniqueResultException;
import com.sap.cds.Result;
import com.sap.cds.ResultBuilder;
import com.sap.cds.Row;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class ResultImpl extends ResultBuilder {

	private CdsStructuredType rowType;
	/**
	 * The default empty list makes a result built without rows iterate as empty.
	 */
	private Iterable<Row> rows = new ArrayList<>(0);
	/**
	 * With an empty array, rowCount() sums to 0 and batchCount() is 0.
	 */
	private long[] rowCount = new long[0];
	/**
	 * -1 is what inlineCount() returns when no inline count was ever set.
	 */
	private long inlineCount = -1;

	public static ResultImpl create() {
		return new ResultImpl();
	}

	public static ResultImpl from(Result result) {
		// Only results produced by this class can be turned back into a builder; any other Result
		// type throws.
		if (!(result instanceof MaterializedResult)) {
			throw new UnsupportedOperationException("Result builder not yet supported for type: " + result.getClass().getName());
		}

		ResultImpl builder = ResultImpl.create();
		MaterializedResult r = (MaterializedResult) result;
		builder.rowType = r.rowType;
		// The row collection and the count array are assigned by reference, not copied.
		builder.rows = r.rows;
		builder.rowCount = r.rowCount;
		builder.inlineCount = r.inlineCount;
		return builder;
	}

	@Override
	public ResultImpl rows(List<? extends Map<String, ?>> rows) {
		return rows(rows.stream());
	}

	@Override
	public ResultImpl rowType(CdsStructuredType rowType) {
		this.rowType = rowType;
		return this;
	}

	@Override
	protected ResultImpl rows(Stream<? extends Map<String, ?>> rows) {
		// Each map goes through RowImpl.row, which returns maps that already are Rows unchanged.
		// The stream is collected eagerly into a list, so the result can be iterated more than
		// once.
		this.rows = rows.map(RowImpl::row).collect(Collectors.toList());
		return this;
	}

	@Override
	public ResultImpl rowCount(int[] rc) {
		// Widens int counts to long, for example {2, 3} becomes {2L, 3L}.
		this.rowCount = Arrays.stream(rc).asLongStream().toArray();
		return this;
	}

	@Override
	public ResultImpl rowCount(long[] rc) {
		// The array is copied, so later writes to the caller's array do not reach this builder.
		this.rowCount = Arrays.copyOf(rc, rc.length);
		return this;
	}

	@Override
	public ResultImpl inlineCount(long inlineCount) {
		this.inlineCount = inlineCount;
		return this;
	}

	@Override
	public Result result() {
		// The builder's current field values are handed to the result as they are.
		return new MaterializedResult(rowType, rows, rowCount, inlineCount);
	}

	@Override
	public long rowCount() {
		return countRows(rowCount);
	}

	@Override
	public long inlineCount() {
		return inlineCount;
	}

	/**
	 * Totals all batches, for example {2, 0, 5} gives 7; an empty array gives 0.
	 */
	private static long countRows(long[] counts) {
		return Arrays.stream(counts).sum();
	}

	/**
	 * Every call to iterator, stream or list starts again from the same stored Iterable.
	 */
	private static class MaterializedResult implements Result {

		private final CdsStructuredType rowType;
		private final Iterable<Row> rows;
		private final long[] rowCount;
		private final long inlineCount;

		public MaterializedResult(CdsStructuredType rowType, Iterable<Row> rows, long[] rowCount, long inlineCount) {
			this.rowType = rowType;
			this.rows = rows;
			this.rowCount = rowCount;
			this.inlineCount = inlineCount;
		}

		@Override
		public CdsStructuredType rowType() {
			return rowType;
		}

		@Override
		public String toJson() {
			return Jsonizer.json(rows);
		}

		@Override
		public String toString() {
			return toJson();
		}

		@Override
		public Iterator<Row> iterator() {
			return rows.iterator();
		}

		@Override
		public Row single() {
			Iterator<Row> iterator = iterator();
			if (!iterator.hasNext()) {
				throw new EmptyResultException("Result is empty");
			}

			Row row = iterator.next();
			if (iterator.hasNext()) {
				throw new NonUniqueResultException("Result contains more than one row");
			}
			return row;
		}

		@Override
		public <T> T single(Class<T> type) {
			return single().as(type);
		}

		@Override
		public Optional<Row> first() {
			return stream().findFirst();
		}

		@Override
		public <T> Optional<T> first(Class<T> type) {
			return stream().findFirst().map(row -> row.as(type));
		}

		@Override
		public Stream<Row> stream() {
			return StreamSupport.stream(rows.spliterator(), false);
		}

		@Override
		public <T> Stream<T> streamOf(Class<T> type) {
			return stream().map(row -> row.as(type));
		}

		@Override
		public List<Row> list() {
			// Returns a fresh ArrayList, so adding to or removing from it leaves the stored rows
			// untouched.
			return Lists.newArrayList(rows.iterator());
		}

		@Override
		public <T> List<T> listOf(Class<T> type) {
			return streamOf(type).collect(Collectors.toList());
		}

		@Override
		public long rowCount() {
			return countRows(rowCount);
		}

		@Override
		public long rowCount(int batch) {
			// Batch indexes are zero-based; an index outside the count array throws
			// ArrayIndexOutOfBoundsException.
			return rowCount[batch];
		}

		@Override
		public int batchCount() {
			return rowCount.length;
		}

		@Override
		public long inlineCount() {
			return inlineCount;
		}
	}
}
