package com.sap.cds.reflect;

/**
 * Thrown if {@link CdsStructuredType#getElement(String)} cannot be found in this {@link CdsStructuredType}.
 * 
 */
public class CdsElementNotFoundException extends CdsReflectiveOperationException {

	private static final long serialVersionUID = 1L;

	/**
	 * The definition is transient, so it is dropped when the exception is serialized and comes
	 * back as null; the element name is kept.
	 */
	private final transient CdsDefinition definition;
	private final String elementName;

	public CdsElementNotFoundException(String elementName, CdsDefinition definition) {
		// The message reads the definition's qualified name here, so a null definition fails with
		// a NullPointerException while the exception is being built.
		super(String.format("No element with name '%s' in '%s'", elementName, definition.getQualifiedName()));
		this.elementName = elementName;
		this.definition = definition;
	}

	/**
	 * @return the name of the element that could not be found.
	 */
	public String getElementName() {
		return elementName;
	}

	/**
	 * @return the definition in which the element was looked up.
	 */
	public CdsDefinition getDefinition() {
		return definition;
	}
}
