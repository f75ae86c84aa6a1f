package com.sap.cds.util;

import com.google.common.collect.Lists;
import com.sap.cds.CdsDataProcessor;
import com.sap.cds.SessionContext;
import com.sap.cds.impl.DataProcessor;
import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.DraftAdapter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Utility and helper functionality around structured data like entity maps.
 * <p>
 * Provides sanitations and conversions of such data to normalized structures.
 * 
 */
public class DataUtils {
	
	private static final String ON_INSERT = "cds.on.insert";
	
	/**
	 * Lower-cases and trims UUID values of key elements only; values are not generated.
	 */
	private static final CdsDataProcessor uuidKeyNormalizer = DataProcessor.create()
			.addConverter((p, e, t) -> e.isKey() && t.isSimpleType(CdsBaseType.UUID),
                    (p, e, uuid) -> CdsTypeUtils.parseUuid(uuid));
	
	private final Supplier<SessionContext> session;
	
	/**
	 * resolvePaths runs as a bulk action, turning dotted keys into nested maps before the
	 * converters act on the elements.
	 */
	private final CdsDataProcessor updateDataSanitizer = DataProcessor.forUpdate()
			.bulkAction((t, entries) -> resolvePaths(entries))
			.addConverter((p, e, t) -> t.isSimpleType(CdsBaseType.DATETIME), (p, e, dt) -> CdsTypeUtils.dateTime(dt))
			.addConverter((p, e, t) -> t.isSimpleType(CdsBaseType.TIMESTAMP), (p, e, ts) -> CdsTypeUtils.timestamp(ts))
			.addConverter((p, e, t) -> t.isSimpleType(CdsBaseType.UUID), (p, e, uuid) -> CdsTypeUtils.parseUuid(uuid));
	
	private final CdsDataProcessor insertDataSanitizer = DataProcessor.forInsert()
			.bulkAction((t, entries) -> resolvePaths(entries))
			.addGenerator((p, e, t) -> hasDefaultValue(e, t), (p, e, isNull) -> isNull ? null : defaultValue(e))
			.addConverter((p, e, t) -> t.isSimpleType(CdsBaseType.DATETIME), (p, e, dt) -> CdsTypeUtils.dateTime(dt))
			.addConverter((p, e, t) -> t.isSimpleType(CdsBaseType.TIMESTAMP), (p, e, ts) -> CdsTypeUtils.timestamp(ts))
			.addConverter((p, e, t) -> t.isSimpleType(CdsBaseType.UUID), (p, e, uuid) -> CdsTypeUtils.parseUuid(uuid))
			.addGenerator((p, e, t) -> e.isKey() && t.isSimpleType(CdsBaseType.UUID),
                    (p, e, isNull) -> UUID.randomUUID().toString())
            .addGenerator((p, e, t) -> e.findAnnotation(ON_INSERT).isPresent(), (p, e, isNull) -> managedValue(e, isNull, ON_INSERT));
	
	
	private final CdsDataProcessor virtualDataSanitizer = DataProcessor.create()
			.addConverter((p, e, t) -> e.isVirtual(), (p, e, t) -> CdsDataProcessor.Converter.REMOVE);
	
	private DataUtils(Supplier<SessionContext> session) {
		this.session = session;
	}
	
	public static DataUtils create(Supplier<SessionContext> session) {
		return new DataUtils(session);
	}
	
	public static boolean isDeep(CdsEntity entity, Map<String, Object> data) {
		// Deep when any association name is present as a key, even if its value is null.
		return entity.associations().map(CdsElement::getName).anyMatch(data::containsKey);
	}
	
	/**
	 * Prepares the data for insertion on the supplied entity and associated entities. 
	 * This sanitation applies to all deep elements and sub-trees as well.
	 * 
	 * @param entity
	 *            the entity definition the data has to be sanitized for
	 * @param data
	 *            the data to be sanitized
	 */
	public void prepareForInsert(CdsEntity entity, List<? extends Map<String, Object>> data) {
		insertDataSanitizer.process(data, entity);
	}
	
	/**
	 * Prepares the data for update on the supplied entity and associated entities. 
	 * This sanitation applies to all deep elements and sub-trees as well.
	 * Resolves paths in the entries, normalizes date time, timestamp and UUID values and adds 
	 * managed values to the entries.
	 * 
	 * @param entity
	 *            the entity definition the data has to be sanitized for
	 * @param entries
	 *            the data to be sanitized
	 */
	public void prepareForUpdate(CdsEntity entity, List<? extends Map<String, Object>> entries) {
		updateDataSanitizer.process(entries, entity);
		// Runs after sanitizing, and putIfAbsent means values the caller supplied for
		// cds.on.update elements are not overwritten.
		managedOnUpdate(entity, entries);
	}
	
	/**
	 * Resolves paths within entries for a given entity.
	 * This applies to all deep elements and sub-trees as well.
	 * 
	 * @param entity
	 *            the entity the entries belong to
	 * @param entries
	 *            the entries to be sanitized
	 */
	public static void resolvePaths(CdsEntity entity, List<? extends Map<String, Object>> entries) {
		DataProcessor.create().bulkAction((t, data) -> resolvePaths(data)).process(entries, entity);
	}
	
	/**
	 * Checks whether the element is of a simple type with a default value and is not a draft element.
	 *
	 * @param element  the element to check
	 * @param type     the elements type
	 * @return true if a default value applies to the element
	 */
	public static boolean hasDefaultValue(CdsElement element, CdsType type) {
		// Draft elements are excluded from defaulting even when their type has a default.
		return type.isSimple() && type.as(CdsSimpleType.class).defaultValue().isPresent()
				&& !DraftAdapter.isDraftElement(element.getName());
	}
	
	public Object defaultValue(CdsElement e) {
		CdsSimpleType type = e.getType();
		Object val = type.defaultValue().orElse(null);
		if (val != null && "$now".equalsIgnoreCase(val.toString()))
			val = session.get().getNow();
		return val;
	}
	
	/**
	 * Resolves paths within map keys, converting them to 1+ level maps
	 * 
	 * @param entries to resolve paths in the keys of
	 */
	private static void resolvePaths(Iterable<Map<String, Object>> entries) {
		// Iterates over a copy of the key set because resolvePathAndAdd removes and adds keys of
		// the same map.
		entries.forEach(entry -> new HashSet<>(entry.keySet()).forEach(key -> resolvePathAndAdd(entry, key, entry.get(key))));
	}
	
	/**
	 * Resolves paths of a key, and adds value to its respective hierarchy.
	 * 
	 * @param map
	 *             map to add the entry
	 * @param key
	 *             with multiple levels
	 * @param value
	 *             value to set in key
	 */
	public static void resolvePathAndAdd(Map<String, Object> map, String key, Object value) {
		int i = key.indexOf('.');
		
		if (i == -1)
			map.put(key, value);
		else {
			map.remove(key);
			String seg = key.substring(0, i);
			// Assumes an existing value under seg is a Map; any other value causes a
			// ClassCastException. For example, "a.b.c"=1 becomes {a={b={c=1}}}.
			map = (Map<String, Object>) map.computeIfAbsent(seg, s -> new HashMap<>());
			resolvePathAndAdd(map, key.substring(i + 1), value);
		}
	}
	
	void managedOnUpdate(CdsStructuredType struct, Iterable<? extends Map<String, Object>> entries) {
		String annotation = "cds.on.update";
		
		Map<String, Object> managed = new HashMap<>();
		struct.concreteElements().filter(CdsAnnotatable.byAnnotation(annotation))
                .forEach(e -> managed.put(e.getName(), managedValue(e, annotation)));
		
		// The managed values are computed once and shared by all entries. The stream is parallel,
		// so each entry map is touched by one thread only, but the entries must tolerate
		// concurrent processing.
		parallelStream(entries).forEach(e -> managed.forEach((k, v) -> e.putIfAbsent(k, v)));
	}
	
	private Object managedValue(CdsElement e, boolean isNull, String annotation) {
		if (isNull)
			return null;
		return managedValue(e, annotation);
	}
	
	private Object managedValue(CdsElement e, String annotation) {
		Object value = e.getAnnotationValue(annotation, null);
		
		if (value instanceof Map) {
			// A map-valued annotation is an expression whose "=" member names "$now" or "$user";
			// any other value is returned as it is. A missing "=" entry causes a
			// NullPointerException on toString.
			value = ((Map<?, ?>) value).get("=");
			if ("$now".equalsIgnoreCase(value.toString()))
				return session.get().getNow();
			else if ("$user".equalsIgnoreCase(value.toString()))
				return session.get().getUserContext().getId();
		}

		return value;
	}

	/**
	 * Truncates each of the given instants to seconds, as required for the CDS type DateTime.
	 * 
	 * @param values to sanitize
	 * @return sanitized list of instants
	 */
	public static List<Instant> dateTimeValues(List<Instant> values) {
		return values.stream().map(CdsTypeUtils::dateTime).collect(Collectors.toList());
	}

	/**
	 * Truncates each of the given instants to microseconds, as required for the CDS type Timestamp.
	 * 
	 * @see #dateTimeValues(List)
	 */
	public static List<Instant> timestampValues(List<Instant> values) {
		return values.stream().map(CdsTypeUtils::timestamp).collect(Collectors.toList());
	}

	public static void generateUuidKeys(CdsStructuredType struct, Map<String, Object> data) {
		// Wraps the single map in a list so the caller's map itself is updated in place.
		generateUuidKeys(struct, Lists.newArrayList(data));
	}
	
	private static void generateUuidKeys(CdsStructuredType struct, Iterable<? extends Map<String, Object>> entries) {
		struct.keyElements().filter(key -> key.getType().isSimpleType(CdsBaseType.UUID))
			.forEach(key -> parallelStream(entries).forEach(entry -> entry.compute(key.getName(), DataUtils::normalizedUuid)));
	}
	
	private static String normalizedUuid(String k, Object uuid) {
		// Present values are normalized; null or missing keys get a fresh random UUID.
		return uuid != null ?
			CdsTypeUtils.parseUuid(uuid) :
			UUID.randomUUID().toString();
	}
	
	public static void normalizedUuidKeys(CdsStructuredType type, Iterable<? extends Map<String, Object>> entries) {
		uuidKeyNormalizer.process(entries, type);
	}

	public static Map<String, Object> copyMap(Map<String, ?> original) {
		return original.entrySet().stream().collect(
				HashMap::new,
				(m, e) -> m.put(e.getKey(), copyIfListOrMap(e.getValue())),
				HashMap::putAll);
	}

	private static <T> Stream<T> parallelStream(Iterable<T> entries) {
		return StreamSupport.stream(entries.spliterator(), true);
	}

	/**
	 * Helper method to copy simple and complex generic Lists.
	 *
	 * @param original
	 *            the List to copy
	 * @return a copy of the List
	 */
	public static List copyGenericList(List original) {
		// Only the first element decides the kind of copy: when it is a Map, every element is
		// deep-copied as a Map, otherwise the copy is shallow. A null first element throws a
		// NullPointerException.
		if (original.isEmpty() || !Map.class.isAssignableFrom(original.get(0).getClass())) {
			return new ArrayList<>(original);
		}
		return (List)original.stream().map(m -> copyMap((Map) m)).collect(Collectors.toList());
	}

	private static Object copyIfListOrMap(Object original) {
		if (original instanceof List) {
			return copyGenericList((List)original);
		}
		if (original instanceof Map) {
			return copyMap((Map)original);
		}
		return original;
	}
	
	public void removeVirtualElements(CdsStructuredType struct, List<? extends Map<String, Object>> data) {
		virtualDataSanitizer.process(data, struct);
	}
	
	 /**
     * Merges two list of copied rows into one, linked with the given association and foreign keys.
     *
     * @param source
     *              one list of entries
     * @param target
     *              other list of entries to be moved into the source entries
     * @param association
     *              to source, the entries are put into.
     * @param mapping
     *              source to target foreign keys.
     * @param origin
     *              prefix to remove from the target entries for the given mapping fields (foreign keys)
     */
	public static void merge(List<? extends Map<String, Object>> source,
							 List<? extends Map<String, Object>> target,
							 String association,
							 Map<String, String> mapping,
							 String origin) {
		// Target rows are grouped by the values of the mapping keys, and source rows by the values
		// of the mapping values, joined with "#"; for example, ids 1 and 2 give "1#2", and a
		// missing key contributes "null".
		Map<String, List<Map<String, Object>>> groupedTarget = target.stream()
				.collect(Collectors.groupingBy(row -> groupId(mapping.keySet(), row)));

		source.forEach(row -> {
			String groupId = groupId(mapping.values(), row);
			// Source rows without matches get an empty list; each source row gets a list of its own.
			List<Map<String, Object>> list = new ArrayList<>(groupedTarget.getOrDefault(groupId, new ArrayList<>(0)));
			// remove the prefixed keys from the target entries
			list.forEach(r -> r.keySet().removeIf(k -> k.startsWith(origin)));
			row.put(association, list);
		});
	}

	private static String groupId(Collection<String> keys, Map<String, Object> row) {
		return keys.stream().map(k -> Objects.toString(row.get(k))).collect(Collectors.joining("#"));
	}
}
