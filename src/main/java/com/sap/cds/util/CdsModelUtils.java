/*
 * Static helpers that answer questions about a reflected CDS model. They resolve key names,
 * expanding association keys into underscore-joined foreign-key names. They also walk reference
 * segments through associations and structured types to reach an element or a chain of entities.
 * Other helpers classify associations by cardinality, on-condition, or cascade annotations, and
 * read the compiler version and doc text from model metadata. The class holds no mutable state,
 * only fixed constants, so any method can be called on its own in any order.
 */
package com.sap.cds.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.CdsException;
import com.sap.cds.impl.parser.VersionParser;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementNotFoundException;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.CdsVersion;
import com.sap.cds.reflect.impl.reader.model.CdsConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CdsModelUtils {
	private static final String DOT = ".";
	private static final String UNDERSCORE = "_";
	/**
	 * This is the fallback when the model has no creator meta entry or when the entry cannot be
	 * parsed.
	 */
	private static final CdsVersion DEFAULT_COMPILER_VERSION = new CdsVersion(1, 0, 0, 0);

    /**
     * toString yields 'all', 'insert', 'update' or 'delete', which isCascading appends to
     * 'cascade.' to form annotation names. Locale.US keeps the 'I' in INSERT from lowering to a
     * dotless i under a Turkish default locale.
     */
    public enum CascadeType {
        ALL,
        INSERT,
        UPDATE,
        DELETE;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.US);
        }
    }
	
	private CdsModelUtils() {
	}

	/**
	 * This compares the target maximum as a string, so only exactly "1" counts as single-valued.
	 * "*" or any other bound gives false.
	 */
	public static boolean isSingleValued(CdsType associationElement) {
		return associationElement.as(CdsAssociationType.class).getCardinality().getTargetMax().equals("1");
	}

	/**
	 * Any source maximum other than "1" counts as many-to, for example "*".
	 */
	public static boolean isManyTo(CdsType associationElement) {
		return !associationElement.as(CdsAssociationType.class).getCardinality().getSourceMax().equals("1");
	}

	public static Set<String> targetKeys(CdsElement assoc) {
		return keyNames(assocType(assoc).getTarget());
	}
	
	public static Set<String> keyNames(CdsStructuredType type) {		
		return resolveKeys(type).collect(Collectors.toSet());
	}
	
	/**
	 * Virtual keys are dropped, and each remaining key is expanded by the element overload below,
	 * so association keys contribute their foreign-key names.
	 */
	private static Stream<String> resolveKeys(CdsStructuredType entity) {
		return entity.keyElements()
				.filter(k -> !k.isVirtual())
				.flatMap(CdsModelUtils::resolveKeys);
	}
	
	/**
	 * Association keys recurse into the association's own keys and get the association name as a
	 * prefix. For example, key 'author' whose target key is 'ID' yields 'author_ID', and a nested
	 * association key gives names like 'a_b_ID'.
	 */
	private static Stream<String> resolveKeys(CdsElement element) {
		if (element.getType().isAssociation()) {
			return assocType(element).keys()
					.flatMap(k -> resolveKeys(k))
					.map(k -> element.getName() + UNDERSCORE + k); // resolve foreign key name
		} else {
			return Stream.of(element.getName());
		}
	}
	
	private static CdsAssociationType assocType(CdsElement element) {
		return element.getType().as(CdsAssociationType.class);
	}
	
	/**
	 * Only a CdsException from the walk in element() is turned into an empty result.
	 */
	public static Optional<CdsElement> findElement(CdsStructuredType root, CqnElementRef ref) {
		try {
			return Optional.of(element(root, ref));
		} catch (CdsException e) {
			return Optional.empty();
		}
	}

	public static CdsElement element(CdsStructuredType root, CqnElementRef ref) {
		return element(root, ref.segments());
	}

	/**
	 * This walks the segments from root. The first segment is skipped if it equals the root's
	 * qualified name, and every later segment except the last must name an element. An association
	 * moves the walk to its target, a structured element moves into its type, and anything else
	 * leaves the type unchanged. For example, [Books, author, name] on Books skips 'Books', steps
	 * to the target of 'author', then returns 'name'. An empty list, or one holding only the root
	 * name, ends in the CdsException.
	 */
	public static CdsElement element(CdsStructuredType root, List<? extends Segment> segments) {
		CdsStructuredType type = root;
		Iterator<? extends Segment> iter = segments.iterator();
		boolean firstSegment = true;
		while (iter.hasNext()) {
			CqnReference.Segment segment = iter.next();
			// Only a leading segment can be treated as the root name. firstSegment is cleared
			// after each step.
			if (firstSegment && segment.id().equals(root.getQualifiedName())) {
				// leading segment names the root itself
				firstSegment = false;
				continue;
			}

			if (!iter.hasNext()) {
				CdsStructuredType lastType = type;
				// type is reassigned in the loop, so the lambda needs this effectively final copy.
				// If no declared element matches, the name is tried as a generated foreign-key
				// name.
				return type.findElement(segment.id()).orElseGet(() -> getFkElement(lastType, segment.id()));
			}

			CdsElement element = type.getElement(segment.id());
			CdsType elementType = element.getType();
			if (elementType.isAssociation()) {
				type = elementType.as(CdsAssociationType.class).getTarget();
			} else if (elementType.isStructured()) {
				type = elementType.as(CdsStructuredType.class);
			}
			firstSegment = false;
		}
		throw new CdsException("Cannot find element " + segments + " of entity " + root);
	}

	private static CdsElement getFkElement(CdsStructuredType type, String elementName) {
		return findFkElement(type, elementName)
			.orElseThrow(() -> new CdsElementNotFoundException(elementName, type));
	}

	/**
	 * Only managed associations (those without an on-condition) are searched. A name matches when
	 * it equals association name + '_' + a direct target key name, for example 'author_ID'. Nested
	 * association keys are not expanded here.
	 */
	private static Optional<CdsElement> findFkElement(CdsStructuredType type, String elementName) {
		return type.associations()
			.filter(CdsModelUtils::isManaged)
			.flatMap(a -> targetKeyElements(a)
					.filter(ke -> elementName.equals(a.getName() + UNDERSCORE + ke.getName())))
			.findAny();
	}

	private static boolean isManaged(CdsElement assoc) {
		return !assocType(assoc).onCondition().isPresent();
	}
	
	private static Stream<CdsElement> targetKeyElements(CdsElement assoc) {
		return assocType(assoc).getTarget().keyElements();
	}

    /**
     * A reference is a context variable when its first segment is one of these literals, whatever
     * segments follow.
     */
    public static boolean isContextElementRef(CqnElementRef ref) {
        switch (ref.firstSegment()) {
        	case "$now": 
        	case "$at":
        	case "$user":
                return true;
            default:
                return false;
        }
    }

	/**
	 * The first segment names an entity in the model, and each further segment is an association
	 * followed from the previous entity. The result has one entity per segment, and an empty list
	 * when there are no segments.
	 */
	public static List<CdsEntity> entities(CdsModel model, List<? extends Segment> segments) {
		List<CdsEntity> entities = new ArrayList<>(segments.size());
		Iterator<? extends CqnReference.Segment> iter = segments.iterator();
		if (iter.hasNext()) {
			CdsEntity e = model.getEntity(iter.next().id());
			entities.add(e);
			while (iter.hasNext()) {
				e = e.getTargetOf(iter.next().id());
				entities.add(e);
			}
		}
		return entities;
	}

	/**
	 * The list always starts with root, and a leading segment equal to root's qualified name is
	 * skipped. For example, root Books with [Books, author] gives [Books, Authors'-target], while
	 * [author] alone gives the same two entries.
	 */
	public static List<CdsEntity> entities(CdsEntity root, List<? extends Segment> segments) {
		LinkedList<CdsEntity> entities = new LinkedList<>();
		entities.add(root);
		boolean firstSegment = true;
		for (CqnReference.Segment seg : segments) {
			if (firstSegment && root.getQualifiedName().equals(seg.id())) {
				firstSegment = false;
				continue;
			}
			entities.add(entities.getLast().getTargetOf(seg.id()));
			firstSegment = false;
		}
		return entities;
	}

	public static CdsEntity entity(CdsEntity root, List<? extends Segment> segments) {
		// The cast holds because the CdsEntity overload builds a LinkedList. The result is root
		// itself when no segment leads anywhere.
		return ((LinkedList<CdsEntity>) entities(root, segments)).getLast();
	}

	/**
	 * Unlike entity(), no root-name segment is skipped here. Every segment must name an
	 * association of the current type.
	 */
	public static CdsStructuredType target(CdsStructuredType root, List<? extends Segment> segments) {
		CdsStructuredType target = root;
		for (CqnReference.Segment seg : segments) {
			target = target.getTargetOf(seg.id());
		}
		return target;
	}

	public static CdsEntity entity(CdsModel model, List<? extends Segment> segments) {
		// segments.get(0) fails on an empty list. The entity found by the first id is then skipped
		// by the root overload when its qualified name equals that id.
		CdsEntity entity = model.getEntity(segments.get(0).id());
		return entity(entity, segments);
	}

	public static CdsEntity entity(CdsModel model, CqnStructuredTypeRef ref) {
		CdsEntity entity = model.getEntity(ref.firstSegment());
		return entity(entity, ref.segments());
	}

    /**
     * A to-many target ("*") always counts as reverse. Otherwise the association is reverse only
     * if its on-condition covers every source key.
     */
    public static boolean isReverseAssociation(CdsElement assoc) {

        CdsAssociationType association = assoc.getType();

        if (association.getCardinality().getTargetMax().equalsIgnoreCase("*")) {
            return true;
        } else {
            return referencesAllKeysOfSource(assoc);
        }
    }
	
	/**
	 * The creator value has the fixed prefix 'CDS Compiler v' cut off by length before parsing. A
	 * missing value, or a parse that throws IllegalArgumentException, gives version 1.0.0.0.
	 */
	public static CdsVersion compilerVersion(CdsModel model) {	
		String creator = (String) model.getMeta(CdsConstants.CREATOR);
		if (creator == null) {
			return DEFAULT_COMPILER_VERSION;
		}
		try {
			return VersionParser.parse(creator.substring("CDS Compiler v".length()));
		} catch (IllegalArgumentException e) {
			// unknown version format falls back to the default version
			return DEFAULT_COMPILER_VERSION;
		}
	}
	
	/**
	 * Managed associations have no on-condition and give false. Otherwise the source's key names,
	 * minus IsActiveEntity, are removed as the on-condition's single-segment references are
	 * visited, and a reference ending in '$self' clears them all. For example, an on-condition
	 * 'items.parent = $self' empties the set and gives true, while one naming only some source
	 * keys gives false.
	 */
	private static boolean referencesAllKeysOfSource(CdsElement assoc) {

		CdsAssociationType association = assoc.getType();
		Optional<CqnPredicate> onCond = association.onCondition();
		
		if (!onCond.isPresent()) {
			return false;
		}
		
		// The visitor below mutates this set, and the result depends only on whether it ends up
		// empty.
		Set<String> sourceKeys = keyNames(assoc.getDeclaringType());
		sourceKeys.remove("IsActiveEntity");
		CqnVisitor visitor = new CqnVisitor() {
			@Override
			public void visit(CqnElementRef ref) {
				if (ref.lastSegment().equals("$self")) {
					sourceKeys.clear();
				} else if (ref.segments().size() == 1) {
					sourceKeys.remove(ref.lastSegment());
				}
			}
		};
		
		onCond.get().accept(visitor);
		
		return sourceKeys.isEmpty();
	}

    /**
     * Returns the text under 'doc', or null when the node has no such key.
     */
    public static String getDoc(JsonNode csn) {
        if (csn.has(CdsConstants.DOC)) {
            return csn.get(CdsConstants.DOC).asText();
        }
        return null;
    }
    
    /**
     * Non-association elements never cascade. The type-specific annotation, for example
     * 'cascade.delete', wins over 'cascade.all'. If neither is present, compositions cascade and
     * plain associations do not, so a composition annotated 'cascade.delete: false' gives false
     * for DELETE.
     */
    public static boolean isCascading(CascadeType cascadeType, CdsElement association) {
        CdsType type = association.getType();
        if (type.isAssociation()) {
            Optional<CdsAnnotation<Boolean>> cascade = association.findAnnotation("cascade." + cascadeType);
            if (!cascade.isPresent()) {
                cascade = association.findAnnotation("cascade.all");
            }
            return cascade.map(CdsAnnotation::getValue).orElseGet(() -> type.as(CdsAssociationType.class).isComposition());
        }
        return false;
    }
}
