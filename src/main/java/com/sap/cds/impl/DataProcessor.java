/*
 * Walks nested data maps along a structured type and runs the registered actions at each level.
 * process runs every action on the top-level entries and then descends into each map value, which
 * is a single nested structure, and each list value, which holds structured items or simple array
 * items. At each level the actions run before the walk goes deeper, so a parent entry is handled
 * before its children. Actions run in registration order, and converters, generators and
 * validators are themselves actions. A cascade type set by forInsert or forUpdate limits descent
 * through associations; with no cascade type, every association is followed.
 */
package com.sap.cds.impl;

import com.google.common.collect.Lists;
import com.sap.cds.CdsDataProcessor;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.ql.impl.PathImpl;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.CdsModelUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Internal utility class for processing data.
 */
public class DataProcessor implements CdsDataProcessor {

	/**
	 * Actions are applied in the order they were added, at every level of the traversal.
	 */
	private final List<Action> actions = new ArrayList<>();
	/**
	 * A null value means descent into associations is not restricted.
	 */
	private final CdsModelUtils.CascadeType cascadeType;

	public DataProcessor() {
		this.cascadeType = null;
	}

	private DataProcessor(CdsModelUtils.CascadeType cascadeType) {
		this.cascadeType = cascadeType;
	}

	public static DataProcessor create() {
		return new DataProcessor();
	}

	public static DataProcessor forInsert() {
		return new DataProcessor(CdsModelUtils.CascadeType.INSERT);
	}

	public static DataProcessor forUpdate() {
		return new DataProcessor(CdsModelUtils.CascadeType.UPDATE);
	}

	public DataProcessor action(Action action) {
		actions.add(action);
		return this;
	}

	/**
	 * Per-entry adapter. The inherited entries() loops over a level's entries and calls this
	 * entry() once for each.
	 */
	public DataProcessor action(BiConsumer<CdsStructuredType, Map<String, Object>> action) {
		actions.add(new Action() {

			@Override
			public void entry(Path path, CdsElement element, CdsStructuredType type, Map<String, Object> entry) {
				action.accept(type, entry);
			}

		});
		return this;
	}

	/**
	 * Bulk adapter. It gets the whole iterable of a level at once; for a single nested map, the
	 * inherited entry() wraps that map in a one-element list.
	 */
	public DataProcessor bulkAction(BiConsumer<CdsStructuredType, Iterable<Map<String, Object>>> action) {
		actions.add(new Action() {
			@Override
			public void entries(Path path, CdsElement element, CdsStructuredType type,
					Iterable<Map<String, Object>> entries) {
				action.accept(type, entries);
			}
		});
		return this;
	}

	@Override
	public DataProcessor addConverter(Filter filter, Converter valConverter) {
		actions.add(new Action() {

			@Override
			public void entries(Path parentPath, CdsElement parentElement, CdsStructuredType type,
					Iterable<Map<String, Object>> entries) {
				// The handler runs only for elements that pass the filter and whose key is present
				// in the entry, so absent keys are never converted. A key that is present with a
				// null value is converted.
				forAllEntries(path(parentPath, parentElement, type), entries, type, filter, (element, entry) -> {
					Path path = path(parentPath, parentElement, type, entry);
					String name = element.getName();
					Object value = entry.get(name);
					convert(path, element, entry, name, value, valConverter);
				});
			}

			private void convert(Path path, CdsElement element, Map<String, Object> entry, String name, Object value,
					Converter converter) {
				// List values are changed in place through the iterator. For example, a converter
				// that returns REMOVE for `a` turns [a, b] into [b].
				if (value instanceof List) {
					List<Object> list = (List<Object>) value;
					ListIterator<Object> iterator = list.listIterator();
					while (iterator.hasNext()) {
						Object val = converter.convert(path, element, iterator.next());
						if (val == CdsDataProcessor.Converter.REMOVE) {
							iterator.remove();
						} else {
							iterator.set(val);
						}
					}
				} else {
					Object val = converter.convert(path, element, entry.get(name));
					if (val == CdsDataProcessor.Converter.REMOVE) {
						// REMOVE deletes the key itself rather than storing null.
						entry.remove(name);
					} else {
						entry.put(name, val);
					}
				}
			}

			@Override
			public void array(Path path, CdsElement element, CdsSimpleType type, List<Object> items) {
				// Called with a null entry and name. The items are a List, so only the list branch
				// runs and the entry is never touched.
				if (filter.test(path, element, type)) {
					// A list value is converted item by item, and REMOVE deletes the item.
					convert(path, element, null, null, items, valConverter);
				}
			}

		});
		return this;
	}

	@Override
	public DataProcessor addGenerator(Filter filter, Generator valGenerator) {
		actions.add(new Action() {

			@Override
			public void entries(Path path, CdsElement element, CdsStructuredType type,
					Iterable<Map<String, Object>> entries) {
				// Only concrete non-association elements are considered. A value is generated when
				// the key is absent or null. The third argument tells the generator which case
				// applies: {} for ID passes false, and {ID: null} passes true.
				type
						.concreteNonAssociationElements()
						.filter(e -> filter.test(path(path, element, type), e, e.getType()))
						.forEach(e -> entries.forEach(entry -> {
							String name = e.getName();
							if (entry.get(name) == null) {
								entry.put(name, valGenerator.generate(path(path, element, type, entry), e, entry.containsKey(name)));
							}
						}));
			}

		});
		return this;
	}

	@Override
	public DataProcessor addValidator(Filter filter, Validator validator) {
		actions.add(new Action() {

			@Override
			public void entries(Path parentPath, CdsElement parentElement, CdsStructuredType type,
					Iterable<Map<String, Object>> entries) {
				// Uses the same element and entry selection as the converter, but values are only
				// read, never written.
				forAllEntries(path(parentPath, parentElement, type), entries, type, filter, (element, entry) -> {
					Path path = path(parentPath, parentElement, type, entry);
					Object value = entry.get(element.getName());
					validate(path, element, value, validator);
				});
			}

			private void validate(Path path, CdsElement element, Object value, Validator validator) {
				// A list value is validated item by item, so the validator never receives the list
				// itself.
				if (value instanceof List) {
					((List<Object>) value).forEach(v -> validator.validate(path, element, v));
				} else {
					validator.validate(path, element, value);
				}
			}

			@Override
			public void array(Path path, CdsElement element, CdsSimpleType type, List<Object> items) {
				if (filter.test(path, element, type)) {
					items.forEach(value -> validator.validate(path, element, value));
				}
			}

		});
		return this;
	}

	/**
	 * This form has no single entry, so an empty map takes its place. It is used to test filters
	 * for a whole level. Both overloads require the path to be a PathImpl.
	 */
	private static Path path(Path path, CdsElement e, CdsStructuredType type) {
		return ((PathImpl) path).append(e, type, new HashMap<>());
	}

	private static Path path(Path path, CdsElement e, CdsStructuredType type, Map<String, Object> entry) {
		return ((PathImpl) path).append(e, type, entry);
	}

	/**
	 * The outer loop runs over elements and the inner loop over entries. All entries are therefore
	 * handled for one element before the next element starts.
	 */
	private static void forAllEntries(Path path, Iterable<Map<String, Object>> entries,
			CdsStructuredType type, Filter filter, BiConsumer<CdsElement, Map<String, Object>> handler) {
		type
			.elements()
			.filter(e -> filter.test(path, e, e.getType()))
			.forEach(element -> {
				entries.forEach(entry -> {
					if (entry.containsKey(element.getName())) {
						handler.accept(element, entry);
					}
				});
			});
	}

	@Override
	public void process(Map<String, Object> entry, CdsStructuredType entryType) {
		process(Arrays.asList(entry), entryType);
	}

	@Override
	public void process(Iterable<? extends Map<String, Object>> entries, CdsStructuredType entryType) {
		if (entryType == null) {
			throw new IllegalArgumentException("Entry type must not be null");
		}
		// The root path starts empty, and the root level has no parent element, which is why null
		// is passed.
		Path path = new PathImpl(new LinkedList<>());
		performActions(path, null, entryType, (Iterable<Map<String, Object>>) entries);
		traverseEntries(path, null, entryType, entries);
	}

	private void performActions(Path path, CdsElement element, CdsStructuredType type, Iterable<Map<String, Object>> entries) {
		actions.stream().forEach(action -> action.entries(path, element, type, entries));
	}

	private void performActions(Path path, CdsElement element, CdsStructuredType type, Map<String, Object> entry) {
		actions.stream().forEach(action -> action.entry(path, element, type, entry));
	}

	private void performActions(Path path, CdsElement element, CdsSimpleType type, List<Object> items) {
		for (Action action : actions) {
			action.array(path, element, type, items);
		}
	}

	/**
	 * Only List and Map values lead deeper; scalar values are ignored. The child path is extended
	 * with the current element, type and parent entry.
	 */
	private void traverseEntries(Path path, CdsElement element, CdsStructuredType struct, Iterable<? extends Map<String, Object>> entries) {
		entries.forEach(entry -> {
			entry.forEach((key, value) -> {
				if (value instanceof List) {
					CdsElement e = struct.getElement(key);
					if (cascade(e)) {
						traverseMany(path(path, element, struct, entry), e, (List<?>) value);
					}
				} else if (value instanceof Map) {
					CdsElement e = struct.getElement(key);
					if (cascade(e)) {
						traverseOne(path(path, element, struct, entry), e, (Map<String, Object>) value);
					}
				}
			});
		});
	}

	/**
	 * Structured, arrayed and other non-association elements are always followed. An association
	 * is followed only when no cascade type is set or CdsModelUtils reports that it cascades for
	 * that type.
	 */
	private boolean cascade(CdsElement e) {
		return cascadeType == null || !e.getType().isAssociation() || CdsModelUtils.isCascading(cascadeType, e);
	}

	/**
	 * A single nested map is handed to the entry() form of each action, then traversed further.
	 */
	private void traverseOne(Path path, CdsElement element, Map<String, Object> entry) {
		CdsStructuredType struct = struct(element);
		performActions(path, element, struct, entry);
		traverseEntries(path, element, struct, Arrays.asList(entry));
	}

	private void traverseMany(Path path, CdsElement element, List<?> entries) {
		CdsType type = type(element);
		// Arrays of simple items only get the array() callbacks and are not traversed further.
		// Lists of structures get the entries() callbacks and are then traversed.
		if (type.isSimple()) {
			performActions(path, element, type.as(CdsSimpleType.class), (List<Object>) entries);
		} else {
			CdsStructuredType struct = type.as(CdsStructuredType.class);
			List<Map<String, Object>> structEntries = (List<Map<String, Object>>) entries;
			performActions(path, element, struct, structEntries);
			traverseEntries(path, element, struct, structEntries);
		}
	}

	/**
	 * For an association, the structured type is the target entity; otherwise the element's own
	 * type is used as a structure.
	 */
	private static CdsStructuredType struct(CdsElement element) {
		CdsType type = element.getType();
		if (type.isAssociation()) {
			return type.as(CdsAssociationType.class).getTarget();
		} else {
			return type.as(CdsStructuredType.class);
		}
	}

	/**
	 * For an arrayed element, the item type is used; otherwise this falls back to struct.
	 */
	private static CdsType type(CdsElement element) {
		CdsType type = element.getType();
		if (type.isArrayed()) {
			return type.as(CdsArrayedType.class).getItemsType();
		} else {
			return struct(element);
		}
	}

	/**
	 * The defaults of entry and entries call each other, so an implementation must override at
	 * least one of them.
	 */
	public interface Action {

		default void entry(Path path, CdsElement element, CdsStructuredType type, Map<String, Object> entry) {
			entries(path, element, type, Lists.<Map<String, Object>>newArrayList(entry));
		}

		default void entries(Path path, CdsElement element, CdsStructuredType type, Iterable<Map<String, Object>> entries) {
			entries.forEach(entry -> entry(path, element, type, entry));
		}

		default void array(Path path, CdsElement element, CdsSimpleType type, List<Object> items) {
			// Do nothing by default
		}

	}

}
