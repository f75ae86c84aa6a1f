/*
 * Collects definition builders by qualified name while a model is read, together with meta values,
 * and turns them into a model in one build call. During reading, findType looks up builders added
 * earlier. build then builds each builder and keeps only the entities, whose lookup throws for
 * unknown names.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsReflectiveOperationException;
import com.sap.cds.reflect.CdsType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class CdsModelBuilder {

	/**
	 * Insertion order is kept, so build visits definitions in the order they were added. Adding
	 * the same name again replaces the earlier builder.
	 */
	private final Map<String, CdsTypeBuilder<?>> types = new LinkedHashMap<>();
	private final Map<String, Object> meta = new HashMap<>();

	private CdsModelBuilder() {
	}

	public static CdsModelBuilder create() {
		return new CdsModelBuilder();
	}

	/**
	 * Adds the builder of the definition with the given name; a type defined as another named type
	 * shares that type's builder.
	 */
	public void addType(String qualifiedName, CdsTypeBuilder<?> type) {
		types.put(qualifiedName, type);
	}

	public Optional<CdsTypeBuilder<?>> findType(String qualifiedName) {
		return Optional.ofNullable(types.get(qualifiedName));
	}

	public void meta(String key, Object value) {
		meta.put(key, value);
	}

	/**
	 * Builds every definition; the model gives access to the entities among them.
	 */
	public CdsModel build() {
		// Only entities reach the model. Other types stay reachable only through the elements that
		// use them.
		Map<String, CdsEntity> entities = new HashMap<>();
		types.forEach((name, builder) -> {
			CdsType type = builder.build();
			if (type instanceof CdsEntity) {
				// The key is the name under which the builder was added. An entity builder added
				// as both "A" and "B" appears under both names.
				entities.put(name, (CdsEntity) type);
			}
		});
		// The meta map is copied, so later meta calls on this builder do not change the built
		// model.
		return new CdsModelImpl(entities, new HashMap<>(meta));
	}

	private static class CdsModelImpl implements CdsModel {

		private final Map<String, CdsEntity> entities;
		private final Map<String, Object> meta;

		private CdsModelImpl(Map<String, CdsEntity> entities, Map<String, Object> meta) {
			this.entities = entities;
			this.meta = meta;
		}

		@Override
		public CdsEntity getEntity(String qualifiedName) {
			CdsEntity entity = entities.get(qualifiedName);
			if (entity == null) {
				throw new CdsReflectiveOperationException("No entity with name '" + qualifiedName + "'");
			}
			return entity;
		}

		@Override
		public Object getMeta(String key) {
			// Returns null for a key the meta section did not contain.
			return meta.get(key);
		}
	}
}
