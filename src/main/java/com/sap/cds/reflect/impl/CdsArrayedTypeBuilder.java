/*
 * Builds the model type for an array of items from the builder of the item type. The instance is
 * created lazily on the first build and returned again on later builds, so all elements typed by
 * this builder share it.
 */
package com.sap.cds.reflect.impl;

import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CdsArrayedTypeBuilder extends CdsTypeBuilder<CdsArrayedType> {

	/**
	 * Builder of the items. It is built only on the first call to build.
	 */
	private final CdsTypeBuilder<?> itemsType;
	private final String doc;

	/**
	 * Null until the first build, then the one instance this builder returns.
	 */
	private CdsArrayedTypeImpl impl;

	public CdsArrayedTypeBuilder(List<CdsAnnotation<?>> annotations, String qualifiedName, String name,
			CdsTypeBuilder<?> itemsType, String doc) {
		super(annotations, qualifiedName, name);
		this.itemsType = itemsType;
		this.doc = doc;
	}

	/**
	 * An anonymous arrayed type of the items the given builder builds.
	 */
	public static CdsArrayedType arrayedType(CdsTypeBuilder<?> itemsType) {
		// An anonymous type has no annotations, a null qualified name and an empty name, so its
		// getQualifier yields "", because lastIndexOf is skipped and i stays -1.
		return new CdsArrayedTypeBuilder(Collections.emptyList(), null, "", itemsType, null).build();
	}

	@Override
	public boolean isArrayed() {
		return true;
	}

	@Override
	public CdsArrayedType build() {
		// The instance is cached before the items type is built, so items referring back to it get
		// this same instance.
		if (impl == null) {
			impl = new CdsArrayedTypeImpl(annotations, getQualifiedName(), getName(), doc);
			impl.itemsType = itemsType.build();
		}
		return impl;
	}

	private static class CdsArrayedTypeImpl extends CdsAnnotatableImpl implements CdsArrayedType {

		private final String qualifiedName;
		private final String name;
		/**
		 * Not final, because build assigns it after construction so that items referring back to
		 * this type get the cached instance.
		 */
		private CdsType itemsType;

		private CdsArrayedTypeImpl(Collection<CdsAnnotation<?>> annotations, String qualifiedName, String name,
				String doc) {
			super(annotations, doc);
			this.qualifiedName = qualifiedName;
			this.name = name;
		}

		@Override
		public CdsType getItemsType() {
			return itemsType;
		}

		@Override
		public CdsKind getKind() {
			return CdsKind.TYPE;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getQualifiedName() {
			return qualifiedName;
		}

		@Override
		public String toString() {
			// For example, items that print as cds.String give "many cds.String". This relies on
			// the items' own toString.
			return "many " + itemsType;
		}
	}
}
