package com.sap.cds.reflect;

public interface CdsDefinition extends CdsAnnotatable {

	CdsKind getKind();

	/**
	 * The name without qualifier, e.g. "Books" for "my.bookshop.Books".
	 */
	String getName();

	/**
	 * The fully qualified name, e.g. "my.bookshop.Books".
	 */
	String getQualifiedName();

	/**
	 * The qualified name up to its last dot, e.g. "my.bookshop" for "my.bookshop.Books"; empty if
	 * there is no dot.
	 */
	default String getQualifier() {
		String qualifiedName = getQualifiedName();
		// A null qualified name gives an empty qualifier instead of a NullPointerException.
		int i = qualifiedName == null ? -1 : qualifiedName.lastIndexOf('.');
		// e.g. "a.b.C" has its last dot at index 3, giving "a.b".
		return i < 0 ? "" : qualifiedName.substring(0, i);
	}

	void accept(CdsVisitor visitor);

}
