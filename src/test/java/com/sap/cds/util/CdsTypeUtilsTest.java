/*
 * Checks how CdsTypeUtils parses text into Java values per CDS base type, how its converters move
 * between date-time and number representations, and that it raises CdsDataException for input it
 * cannot convert.
 */
package com.sap.cds.util;

import static com.sap.cds.reflect.CdsBaseType.*;
import static com.sap.cds.util.CdsTypeUtils.parse;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.sap.cds.CdsException;
import com.sap.cds.ql.CdsDataException;

class CdsTypeUtilsTest {

	@Test
	void parsesTextAndConvertsValuesByCdsType() {
		// Surrounding spaces are trimmed before parsing, and " x " still reads as true.
		assertEquals(true, parse(BOOLEAN, " x "));
		assertEquals(42, parse(INTEGER, " 42 "));
		assertEquals(42L, parse(INTEGER64, "42"));
		assertEquals(new BigDecimal("1.50"), parse(DECIMAL, "1.50"));
		assertEquals(0.5, parse(DOUBLE, "0.5"));
		assertEquals(LocalDate.of(2020, 1, 31), parse(DATE, "2020-01-31"));
		assertEquals(LocalTime.of(10, 15, 30), parse(TIME, "10:15:30"));
		// A timestamp with an offset is normalized to UTC: 10:00 at +01:00 becomes 09:00Z.
		assertEquals(Instant.parse("2020-01-01T09:00:00Z"), parse(TIMESTAMP, "2020-01-01T10:00:00+01:00"));
		// DATETIME also accepts a space separator, here a doubled one, and reads a value without a
		// zone as UTC.
		assertEquals(Instant.parse("2020-01-01T10:00:00Z"), parse(DATETIME, "2020-01-01  10:00:00"));
		// UUID text is trimmed and lower-cased.
		assertEquals("ab-c", parse(UUID, " AB-C "));
		// Hex digits are accepted in either case: 0a is 10 and FF is the signed byte -1, while
		// encodeHex writes upper case.
		assertArrayEquals(new byte[] { 10, -1 }, (byte[]) parse(BINARY, "0aFF"));
		assertEquals("0AFF", CdsTypeUtils.encodeHex(new byte[] { 10, -1 }));
		// A null type returns the text unchanged, spaces included, and a null text gives null.
		assertEquals(" s", parse(null, " s"));
		assertNull(parse(STRING, null));

		// DATETIME keeps second precision, so .999 is cut off, not rounded up to the next second.
		assertEquals(Instant.parse("2020-01-01T10:00:00Z"), CdsTypeUtils.dateTime("2020-01-01T10:00:00.999Z"));
		// Timestamps are truncated to microseconds: the seventh fractional digit 9 is dropped, not
		// rounded.
		assertEquals(Instant.parse("2020-01-01T10:00:00.123456Z"),
				CdsTypeUtils.timestamp(java.sql.Timestamp.from(Instant.parse("2020-01-01T10:00:00.1234569Z"))));
		// The test expects 23:00Z to stay on January 1 when a java.util.Date becomes a LocalDate.
		assertEquals(LocalDate.of(2020, 1, 1), CdsTypeUtils.localDate(Date.from(Instant.parse("2020-01-01T23:00:00Z"))));
		assertEquals(LocalTime.of(23, 0), CdsTypeUtils.localTime(java.sql.Time.valueOf("23:00:00")));
		// The double 0.1 gives the decimal 0.1, its shortest string form, not the long binary
		// expansion that new BigDecimal(0.1) would produce.
		assertEquals(new BigDecimal("0.1"), CdsTypeUtils.bigDecimal(0.1d));
		assertEquals(TIMESTAMP, CdsTypeUtils.cdsType(Instant.class));
		// Primitive classes have no CDS type and raise CdsException.
		assertThrows(CdsException.class, () -> CdsTypeUtils.cdsType(int.class));
		assertEquals("integer64", CdsTypeUtils.cdsTypeShortName(INTEGER64.cdsName()));
	}

	@Test
	void rejectsTextAndValuesItCannotConvert() {
		// Trailing characters after a number are rejected, not ignored.
		assertThrows(CdsDataException.class, () -> parse(INTEGER, "4x"));
		assertThrows(CdsDataException.class, () -> parse(DOUBLE, "x"));
		assertThrows(CdsDataException.class, () -> parse(BINARY, "0g"));
		assertThrows(CdsDataException.class, () -> parse(DATE, "2020-13-01"));
		assertThrows(CdsDataException.class, () -> parse(TIME, "25:00"));
		// A TIMESTAMP needs a time part; a date alone fails.
		assertThrows(CdsDataException.class, () -> parse(TIMESTAMP, "2020-01-01"));
		// Each converter rejects values of Java types it doesn't handle, here an Integer.
		assertThrows(CdsDataException.class, () -> CdsTypeUtils.timestamp(42));
		assertThrows(CdsDataException.class, () -> CdsTypeUtils.dateTime(42));
		assertThrows(CdsDataException.class, () -> CdsTypeUtils.localDate(42));
		assertThrows(CdsDataException.class, () -> CdsTypeUtils.localTime(42));
		// Null is rejected rather than mapped to null or to zero.
		assertThrows(CdsDataException.class, () -> CdsTypeUtils.parseLong(null));
	}
}
