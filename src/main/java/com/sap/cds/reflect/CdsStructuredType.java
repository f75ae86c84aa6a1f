package com.sap.cds.reflect;

import java.util.Optional;
import java.util.stream.Stream;

public interface CdsStructuredType extends CdsType {

	/**
	 * Find the element with a given name.
	 *
	 * @param elementName
	 *            the name of the element to look up (w/o association name)
	 * @return the element with the given name (w/o association name)
	 * @throws CdsElementNotFoundException
	 *             if the <code>elementName</code> could not be found.
	 * @see #findElement(String)
	 */
	CdsElement getElement(String elementName);

	/**
	 * Returns an Optional of the {@link CdsElement element} with a given name.
	 *
	 * @param elementName
	 *            the name of the element to look up
	 * @return the element with the given name (w/o association name)
	 * @see #getElement(String)
	 */
	Optional<CdsElement> findElement(String elementName);

	/**
	 * Find the association with a given name.
	 * 
	 * @param elementName
	 *            the name of the element to look up (including association
	 *            identifier)
	 * @return the element with the given name (including association identifier)
	 * @throws CdsElementNotFoundException
	 *             if the <code>elementName</code> could not be found.
	 * @see #findAssociation(String)
	 */
	CdsElement getAssociation(String elementName);

	/**
	 * Returns an Optional of the association {@link CdsElement element} with a given
	 * name.
	 * 
	 * @param elementName
	 *            the name of the element to look up (including association
	 *            identifier)
	 * @return the element with the given name (including association identifier)
	 * @see #getAssociation(String)
	 */
	Optional<CdsElement> findAssociation(String elementName);
	
	

	/**
	 * Throws CdsElementNotFoundException when there is no such association. The cast through as()
	 * assumes the element's type really is an association type.
	 */
	default CdsEntity getTargetOf(String associationName) {
		return getAssociation(associationName).getType().as(CdsAssociationType.class).getTarget();
	}

	/**
	 * Provides the elements defined inline in this structured type.
	 * 
	 * @return this structured types directly defined elements
	 */
	Stream<CdsElement> elements();

	default Stream<CdsElement> keyElements() {
		return elements().filter(CdsElement::isKey);
	}

	default Stream<CdsElement> virtualElements() {
		return elements().filter(CdsElement::isVirtual);
	}

	default Stream<CdsElement> concreteElements() {
		return elements().filter(e -> !e.isVirtual());
	}

	default Stream<CdsElement> nonAssociationElements() {
		return elements().filter(e -> !e.getType().isAssociation());
	}

	default Stream<CdsElement> concreteNonAssociationElements() {
		return elements().filter(e -> !e.getType().isAssociation() && !e.isVirtual());
	}
	
	default Stream<CdsElement> associations() {
		return elementsOfType(CdsAssociationType.class);
	}

	default Stream<CdsElement> compositions() {
		return associations().filter(a -> a.getType().as(CdsAssociationType.class).isComposition());
	}

	/**
	 * Provides the elements defined in this structured type, that have a certain type.
	 * 
	 * @return this structured types directly defined elements that have a certain type
	 */
	default <T extends CdsType> Stream<CdsElement> elementsOfType(Class<T> type) {
		// Matching uses the runtime class of each element type, so subtypes of the requested type
		// are included too.
		return elements()
				.filter(e -> type.isAssignableFrom(e.getType().getClass()));
	}

	/**
	 * Whether this structured type is defined inline in the context of an object-typed element, instead of having a
	 * name and being defined in the context of a service or on the top-level of the model. Inline definitions only have
	 * access to their elements but not to any runtime information.
	 *
	 * @see #isAnonymous
	 */
	@Deprecated
	default boolean isInlineDefined() {
		return isAnonymous();
	}

	/**
	 * Whether this structured type is defined anonymously in the context of an object-typed element, instead of having
	 * a name and being defined in the context of a service or on the top-level of the model. Anonymous definitions only
	 * have access to their elements but not to any runtime information.
	 * <p>
	 * For named types, use {@link CdsDefinition#getQualifier()}, for named elements, {@link CdsElement#getQualifiedName()}.
	 */
	default boolean isAnonymous() {
		// A null or empty qualified name both count as anonymous.
		return getQualifiedName() == null || getQualifiedName().isEmpty();
	}

	@Override
	default boolean isStructured() {
		return true;
	}

	/**
	 * Elements are visited before the type itself, so a visitor sees the children first.
	 */
	@Override
	default void accept(CdsVisitor visitor) {
		elements().forEach(e -> e.accept(visitor));
		visitor.visit(this);
	}

}
