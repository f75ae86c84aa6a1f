package com.sap.cds.util;

import com.google.common.io.BaseEncoding;
import com.sap.cds.CdsException;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.reflect.CdsBaseType;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for the handling of CDS types in Java types.
 * 
 */
public class CdsTypeUtils {

	private static final Logger logger = LoggerFactory.getLogger(CdsTypeUtils.class);
	private static final ZoneId ZULU = ZoneId.of("Z");
	/**
	 * Maps each CDS base type to the parser used by parse(CdsBaseType, String); a type with no
	 * entry makes parsers.get return null there, so the apply call throws a NullPointerException
	 * rather than a CdsDataException.
	 */
	private static final Map<CdsBaseType, Function<String, ?>> parsers = new EnumMap<>(CdsBaseType.class);
	
	static {
		parsers.put(CdsBaseType.UUID, CdsTypeUtils::parseUuid);
		parsers.put(CdsBaseType.BOOLEAN, CdsTypeUtils::parseBoolean);
		parsers.put(CdsBaseType.INTEGER, CdsTypeUtils::parseInteger);
		parsers.put(CdsBaseType.INTEGER64, CdsTypeUtils::parseLong);
		parsers.put(CdsBaseType.DECIMAL, CdsTypeUtils::parseBigDecimal);
		parsers.put(CdsBaseType.DECIMAL_FLOAT, CdsTypeUtils::parseBigDecimal);
		// Double::parseDouble throws NumberFormatException, an IllegalArgumentException, so
		// parse() wraps it into a CdsDataException like the other parsers.
		parsers.put(CdsBaseType.DOUBLE, Double::parseDouble);
		parsers.put(CdsBaseType.DATE, CdsTypeUtils::parseDate);
		parsers.put(CdsBaseType.TIME, CdsTypeUtils::parseTime);
		parsers.put(CdsBaseType.DATETIME, CdsTypeUtils::parseInstant);
		parsers.put(CdsBaseType.TIMESTAMP, CdsTypeUtils::parseInstant);
		parsers.put(CdsBaseType.STRING, s -> s);
		parsers.put(CdsBaseType.LARGE_STRING, s -> s);
		// Binary text is read as base16, and case does not matter because parseHex upper-cases it
		// first, so "0a" and "0A" give the same byte.
		parsers.put(CdsBaseType.BINARY, CdsTypeUtils::parseHex);
		parsers.put(CdsBaseType.LARGE_BINARY, CdsTypeUtils::parseHex);
	}
	
	/**
	 * Parse a text into a {@code java.lang.Boolean}.
	 * 
	 * It delegates to {@link Boolean#parseBoolean(String)} for the test "true", but is more generous and accepts two
	 * additional formats:
	 * <ul>
	 * <li>the character 1 as true and everything else as false</li>
	 * <li>the character X or x as true and everything else as false</li>
	 * </ul>
	 * For a null input the returned result is false.
	 * 
	 * @param txt
	 *            a text to parse
	 * @return a boolean value
	 */
	public static Boolean parseBoolean(String txt) {
		if (txt == null)
			return false;
		// Trimming happens before all three checks, so " true ", " 1" and "x " all count as true.
		txt = txt.trim();
		return Boolean.parseBoolean(txt) || "1".equals(txt) || "X".equalsIgnoreCase(txt);
	}

	private CdsTypeUtils() {
		// prevent instantiation
	}

	public static CdsBaseType cdsType(Class<?> javaType) {
		// Matching is by canonical name, so subclasses are not matched and primitive classes such
		// as int.class fall through to the exception; only byte[] is accepted among array types.
		switch (javaType.getCanonicalName()) {
			case "java.lang.Boolean":
				return CdsBaseType.BOOLEAN;
			case "java.util.UUID":
				return CdsBaseType.UUID;
			case "java.lang.Integer":
				return CdsBaseType.INTEGER;
			case "java.lang.Long":
				return CdsBaseType.INTEGER64;
			case "java.math.BigDecimal":
				return CdsBaseType.DECIMAL;
			case "java.lang.Float":
			case "java.lang.Double":
				return CdsBaseType.DOUBLE;
			case "java.time.LocalDate":
				return CdsBaseType.DATE;
			case "java.time.LocalTime":
				return CdsBaseType.TIME;
			case "java.time.Instant":
				return CdsBaseType.TIMESTAMP;
			case "java.lang.String":
				return CdsBaseType.STRING;
			case "byte[]":
				return CdsBaseType.BINARY;
			default:
				throw new CdsException("Cannot find CDS base type for Java type '" + javaType + "'");

		}
	}

	/**
	 * Returns the short name of a base type, for example {@code "integer64"} for the CDS base type {@code "cds.Integer64"}.
	 * 
	 * @param cdsType a fully qualified CDS type, for example {@code "cds.Integer64"}
	 * @return the short name in lower case
	 */
	public static String cdsTypeShortName(String cdsType) {
		// Strips the first four characters, which assumes a "cds." prefix; "cds.Integer64" becomes
		// "integer64", and input shorter than four characters throws
		// StringIndexOutOfBoundsException.
		return cdsType.substring(4, cdsType.length()).toLowerCase(Locale.US);
	}

	/**
	 * Normalizes the accepted timestamp representations to an Instant; null passes through as
	 * null, and the cdsType argument is only used in the error message.
	 */
	private static Instant instant(String cdsType, Object object) {
		if (object == null)
			return null;
		if (object instanceof Instant)
			return (Instant) object;
		else if (object instanceof ZonedDateTime)
			return ((ZonedDateTime) object).toInstant();
		else if (object instanceof String)
			return parseInstant((String) object);
		else if (object instanceof Date) {
			return ((Date) object).toInstant();
		} else if (object instanceof java.sql.Timestamp) {
			return ((java.sql.Timestamp) object).toInstant();
		} else {
			String msg = MessageFormat.format("Unexpected Java class for element with type {0}: {1}", cdsType,
					object.getClass().getName());
			throw new CdsDataException(msg);
		}
	}

	public static LocalDate localDate(Object object) {
		if (object == null)
			return null;
		else if (object instanceof LocalDate)
			return (LocalDate) object;
		else if (object instanceof String)
			return parseDate((String) object);
		else if (object instanceof java.sql.Date) {
			return ((java.sql.Date) object).toLocalDate();
		} else if (object instanceof Date) {
			// A plain Date is read in UTC, so the calendar day can differ from the one seen in the
			// JVM's default zone.
			return ((Date) object).toInstant().atZone(ZULU).toLocalDate();
		} else {
			throw new CdsDataException("Unexpected Java class for element with type cds.Date: "
					+ object.getClass().getName());
		}
	}

	public static LocalTime localTime(Object object) {
		if (object == null)
			return null;
		else if (object instanceof LocalTime)
			return (LocalTime) object;
		else if (object instanceof String)
			return parseTime((String) object);
		else if (object instanceof java.sql.Time) {
			return ((java.sql.Time) object).toLocalTime();
		} else if (object instanceof Date) {
			// As with dates, a plain Date is read in UTC, so 01:30 in a UTC+2 zone becomes 23:30.
			return ((Date) object).toInstant().atZone(ZULU).toLocalTime();
		} else {
			throw new CdsDataException("Unexpected Java class for element with type cds.Time: "
					+ object.getClass().getName());
		}
	}
	
	
	public static Instant timestamp(Object object) {
		return timestamp(instant("cds.Timestamp", object));
	}

	
	public static Instant timestamp(Instant i) {
		if (i == null)
			return null;
        // Timestamp keeps microseconds, so 12:00:00.1234567Z becomes 12:00:00.123456Z.
        return i.truncatedTo(ChronoUnit.MICROS);
	}
	
	public static Instant dateTime(Object object) {
		return dateTime(instant("cds.DateTime", object));
	}

	public static java.math.BigDecimal bigDecimal(Object object) {
		// Goes through toString, so a Double 0.1 becomes 0.1 rather than its exact binary value; a
		// null input throws NullPointerException.
		return new BigDecimal(object.toString());
	}


	public static Instant dateTime(Instant i) {
		if (i == null)
			return null;
        // DateTime keeps whole seconds only, so 12:00:00.999Z becomes 12:00:00Z.
        return i.truncatedTo(ChronoUnit.SECONDS);
	}
	
	/**
	 * Parses a String and returns a {@code Long}. After removing whitespaces from both sides of the input it
	 * delegates to {@link Long#valueOf(String)}.
	 * 
	 * @throws CdsDataException
	 *             if the input is null.
	 * @param txt
	 *            input representing a long
	 * @return a long object
	 */
	public static Long parseLong(String txt) {
		if (txt == null) {
			throw new CdsDataException("Cannot parse Long as the input is null.");
		}
		return Long.valueOf(txt.trim());
	}

	/**
	 * Parses a String and returns an {@code Integer}. After removing whitespaces from both sides of the input it
	 * delegates to {@link Integer#valueOf(String)}.
	 * 
	 * @throws CdsDataException
	 *             if the input is null.
	 * @param txt
	 *            input representing an int
	 * @return an int value
	 */
	public static Integer parseInteger(String txt) {
		if (txt == null) {
			throw new CdsDataException("Cannot parse Integer as the input is null.");
		}
		return Integer.valueOf(txt.trim());
	}

	public static java.math.BigDecimal parseBigDecimal(String txt) {
		if (txt == null) {
			throw new CdsDataException("Cannot parse BigDecimal as the input is null.");
		}
		return new java.math.BigDecimal(txt.trim());
	}

	public static Instant parseInstant(String txt) {
		// There is no null check, so null throws NullPointerException; the direct parse() path
		// screens out null before this point.
		txt = txt.trim();
		try {
			// First tries ISO 8601 with an offset or zone, for example
			// "2020-01-01T10:00:00+01:00".
			return ZonedDateTime.parse(txt).toInstant();
		} catch (DateTimeParseException ex) {
			logger.debug("found non-iso-8601 timestamp: {}", txt);
			try {
				// The fallback expects "date time" separated by whitespace, for example
				// "2020-01-01 10:00:00", and reads it as UTC.
				String[] splits = txt.split("\\s+");
				LocalDate date = LocalDate.parse(splits[0]);
				LocalTime time = LocalTime.parse(splits[1]);
				return LocalDateTime.of(date, time).atZone(ZULU).toInstant();
			} catch (DateTimeParseException | ArrayIndexOutOfBoundsException e) {
				throw new CdsDataException("Cannot parse instant. Text '" + txt
						+ "' is neither ISO 8601 nor ISO/IEC 9075",
					e);
			}
		}
	}

	public static LocalDate parseDate(String txt) {
		try {
			return LocalDate.parse(txt.trim());
		} catch (DateTimeParseException ex) {
			String msg = MessageFormat.format("Value {0} cannot be converted to CDS type cds.Date", txt);
			throw new CdsDataException(msg, ex);
		}
	}

	public static LocalTime parseTime(String txt) {
		try {
			return LocalTime.parse(txt.trim());
		} catch (DateTimeParseException ex) {
			String msg = MessageFormat.format("Value {0} cannot be converted to CDS type cds.Time", txt);
			throw new CdsDataException(msg, ex);
		}
	}

	public static String parseUuid(Object obj) {
		if (obj == null)
			return null;
		// Delegates to the private String overload, which trims and lower-cases so that equal
		// UUIDs compare equal as strings; the content is not validated.
		return parseUuid(obj.toString());
	}

	private static String parseUuid(String txt) {
		return txt.trim().toLowerCase(Locale.US);
	}
	
	public static Object parse(CdsBaseType type, String txt) {
		// A null type leaves the text unparsed, and a null text gives null for every type.
		if (type == null)
			return txt;
		if (txt == null)
			return null;
		try {
			return parsers.get(type).apply(txt);
		} catch (IllegalArgumentException ex) {
			String msg = MessageFormat.format("Value {0} cannot be converted to CDS type {1}", txt, type.cdsName());
			throw new CdsDataException(msg, ex);
		}
	}
	
	private static byte[] parseHex(String s) {
		return BaseEncoding.base16().decode(s.toUpperCase(Locale.US));
	}
	
	public static String encodeHex(byte[] b) {
		// Output is upper-case hex, which parseHex accepts back.
		return BaseEncoding.base16().encode(b);
	}
}
