/*
 * Builds CQN JSON text around a Jackson object node. Static factories start from a JSONizable's
 * JSON, from a single field, or from nothing; put, object and array add fields; toJson serializes
 * the tree with one shared mapper. That mapper's module writes nested JSONizable values as their
 * own raw JSON, temporal values as ISO strings, and rows without null or unloaded lazy values.
 */
package com.sap.cds.impl.parser.token;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.util.RawValue;
import com.sap.cds.JSONizable;
import com.sap.cds.Row;
import com.sap.cds.impl.Lazy;
import com.sap.cds.ql.cqn.CqnSyntaxException;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public class Jsonizer implements JSONizable {

	/**
	 * Null fields are dropped while null map values are kept, private fields are serialized directly,
	 * and the custom serializers below override Jackson's defaults for these types.
	 */
	private static ObjectMapper mapper = new ObjectMapper()
			.setDefaultPropertyInclusion(
					JsonInclude.Value.construct(JsonInclude.Include.NON_NULL, JsonInclude.Include.ALWAYS))
			.registerModule(
					new SimpleModule()
							.addSerializer(new JSONizableSerializer())
							.addSerializer(new InstantSerializer())
							.addSerializer(new LocalDateSerializer())
							.addSerializer(new ZonedDateTimeSerializer())
							.addSerializer(new LocalTimeSerializer())
							.addSerializer(new RowSerializer())
			)
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

	private final ObjectNode object;

	private Jsonizer(ObjectNode o) {
		object = o;
	}

	/**
	 * The JSON is parsed back into a tree so fields can be added; it must be an object, since an
	 * array or scalar fails the cast in readObject.
	 */
	public static Jsonizer object(JSONizable j) {
		return new Jsonizer(readObject(j.toJson()));
	}

	/**
	 * The value is kept as a POJO and serialized only in toJson, through the mapper's custom
	 * serializers.
	 */
	public static Jsonizer object(String key, Object value) {
		return new Jsonizer(mapper.createObjectNode().putPOJO(key, value));
	}

	public static Jsonizer object(String key, JSONizable value) {
		// The value's JSON is computed now and inserted verbatim as raw text, without being parsed
		// or checked.
		return new Jsonizer(mapper.createObjectNode().putRawValue(key, new RawValue(value.toJson())));
	}

	public static Jsonizer empty() {
		return new Jsonizer(mapper.createObjectNode());
	}

	public static String json(Object o) {
		try {
			return mapper.writeValueAsString(o);
		} catch (JsonProcessingException e) {
			// Turns Jackson's checked exception into an unchecked one that names the offending
			// object.
			throw new IllegalStateException("Failed to serialize " + o + " to json: ", e);
		}
	}

	private static ObjectNode readObject(String json) {
		try {
			return (ObjectNode) mapper.readTree(json);
		} catch (IOException e) {
			// A JSON parse failure is reported as a CQN syntax error carrying the text that could
			// not be read.
			throw new CqnSyntaxException("Failed to parse '" + json + "': ", e);
		}
	}

	public Jsonizer put(String fieldName, Object value) {
		// Serialization is deferred to toJson; an existing field with the same name is replaced.
		object.putPOJO(fieldName, value);
		return this;
	}

	public ObjectNode object(String fieldName) {
		// Returns the new child node for the caller to fill in; it replaces any existing field of
		// that name.
		return object.putObject(fieldName);
	}

	public ArrayNode array(String fieldName) {
		return object.putArray(fieldName);
	}

	@Override
	public String toJson() {
		return json(object);
	}

	private static class JSONizableSerializer extends StdSerializer<JSONizable> {

		private static final long serialVersionUID = 1L;

		public JSONizableSerializer() {
			this(null);
		}

		public JSONizableSerializer(Class<JSONizable> t) {
			super(t);
		}

		/**
		 * SimpleModule.addSerializer registers a serializer under its handledType, so this
		 * override is needed because the constructor passes no class.
		 */
		@Override
		public Class<JSONizable> handledType() {
			return JSONizable.class;
		}

		@Override
		public void serialize(JSONizable jsonizable, JsonGenerator gen, SerializerProvider provider)
				throws IOException {

			String json = jsonizable.toJson();
			// A JSONizable whose toJson returns null is written as JSON null rather than failing.
			if (json != null) {
				gen.writeRawValue(json);
			} else {
				gen.writeNull();
			}
		}
	}

	private static class InstantSerializer extends StdSerializer<Instant> {

		private static final long serialVersionUID = 1L;

		public InstantSerializer() {
			this(null);
		}

		public InstantSerializer(Class<Instant> t) {
			super(t);
		}

		@Override
		public Class<Instant> handledType() {
			return Instant.class;
		}

		@Override
		public void serialize(Instant instant, JsonGenerator gen, SerializerProvider provider) throws IOException {
			// ISO_INSTANT writes the moment in UTC with a trailing Z.
			gen.writeString(DateTimeFormatter.ISO_INSTANT.format(instant));
		}
	}

	private static class LocalDateSerializer extends StdSerializer<LocalDate> {

		private static final long serialVersionUID = 1L;

		public LocalDateSerializer() {
			this(null);
		}

		public LocalDateSerializer(Class<LocalDate> t) {
			super(t);
		}

		@Override
		public Class<LocalDate> handledType() {
			return LocalDate.class;
		}

		@Override
		public void serialize(LocalDate localDate, JsonGenerator gen, SerializerProvider provider) throws IOException {
			// ISO_DATE adds an offset only when the value has one, which a LocalDate never does,
			// so only the date is written.
			gen.writeString(DateTimeFormatter.ISO_DATE.format(localDate));
		}
	}

	private static class LocalTimeSerializer extends StdSerializer<LocalTime> {

		private static final long serialVersionUID = 1L;

		public LocalTimeSerializer() {
			this(null);
		}

		public LocalTimeSerializer(Class<LocalTime> t) {
			super(t);
		}

		@Override
		public Class<LocalTime> handledType() {
			return LocalTime.class;
		}

		@Override
		public void serialize(LocalTime localTime, JsonGenerator gen, SerializerProvider provider) throws IOException {
			// ISO_TIME writes the local time; no offset is added because a LocalTime carries none.
			gen.writeString(DateTimeFormatter.ISO_TIME.format(localTime));
		}
	}

	private static class ZonedDateTimeSerializer extends StdSerializer<ZonedDateTime> {

		private static final long serialVersionUID = 1L;

		public ZonedDateTimeSerializer() {
			this(null);
		}

		public ZonedDateTimeSerializer(Class<ZonedDateTime> t) {
			super(t);
		}

		@Override
		public Class<ZonedDateTime> handledType() {
			return ZonedDateTime.class;
		}

		@Override
		public void serialize(ZonedDateTime zonedDateTime, JsonGenerator gen, SerializerProvider provider)
				throws IOException {
			// ISO_INSTANT converts the value to its UTC instant, so the zone is dropped while the
			// moment is kept.
			gen.writeString(DateTimeFormatter.ISO_INSTANT.format(zonedDateTime));
		}
	}

	private static class RowSerializer extends StdSerializer<Row> {

		private static final long serialVersionUID = 1L;

		public RowSerializer() {
			this(null);
		}

		public RowSerializer(Class<Row> t) {
			super(t);
		}

		@Override
		public Class<Row> handledType() {
			return Row.class;
		}

		@Override
		public void serialize(Row row, JsonGenerator gen, SerializerProvider provider) throws IOException {
			// Rows are written field by field instead of as a plain map, so null values are left
			// out here even though the mapper's map inclusion would keep them.
			gen.writeStartObject();
			for (Map.Entry<String, Object> entry : row.entrySet()) {
				Object value = entry.getValue();

				if (value == null) {
					continue;
				}

				// skip lazy values that have not been loaded yet
				if (value instanceof Lazy) {
					Lazy lazy = (Lazy) value;
					// Writing an unloaded lazy value would need its content loaded first, so such
					// fields are left out.
					if (!lazy.isLoaded()) {
						continue;
					}
				}

				gen.writeFieldName(entry.getKey());
				// writeObject goes back through the mapper, so nested values, including rows and
				// JSONizable values, use the same custom serializers.
				gen.writeObject(value);
			}
			gen.writeEndObject();
		}
	}
}
