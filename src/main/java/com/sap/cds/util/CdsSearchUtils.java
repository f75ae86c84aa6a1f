/*
 * Works out which element paths of a structured type a search should cover. It reads
 * 'cds.search.<path>' annotations on the type, plus default-search and cascade annotations on its
 * elements. One private instance is made per type being searched; it holds that type and the set
 * of qualified names already on the cascade path. Paths are kept as lists of names while
 * associations are cascaded recursively into their targets with the association as prefix.
 * Exclusions are applied last, and the final set is turned into element references.
 */
package com.sap.cds.util;

import com.google.common.collect.Streams;
import com.sap.cds.CdsException;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CdsSearchUtils {

    /**
     * These annotation names are looked up without the '@'. 'cds.search' is a prefix completed by
     * a dotted path.
     */
    private static final String DEFAULT_SEARCH_ELEMENT = "Search.defaultSearchElement";
    private static final String CDS_SEARCH = "cds.search";
    @Deprecated
    private static final String SEARCH_CASCADE = "Search.cascade";
    /**
     * Annotation values are compared to these with equals, so only Boolean values take part; a
     * string such as 'true' matches neither.
     */
    private static final boolean INCLUDE = true; 
    private static final boolean EXCLUDE = false;
    
	private final CdsStructuredType targetType;
	/**
	 * These are the qualified names of the types on the current cascade path, starting with the
	 * root type.
	 */
	private final Set<String> visited;

	private CdsSearchUtils(CdsStructuredType targetType, Set<String> visited) {
		this.targetType = targetType;
		this.visited = visited;
	}

	/**
	 * Returns all elements of a given {@link CdsStructuredType} which should be searched.
	 * 
	 * The criteria are:
	 * <OL>
	 * <LI>Non-association paths declared by annotations starting with "cds.search." set to 'true'
	 * and elements annotated with <code>@Search.defaultSearchElement: true</code>
	 * <LI>If there are none, all elements of type string
	 * <LI>Associations declared by "cds.search." set to 'true' or annotated with
	 * <code>@Search.cascade: true</code> are cascaded: the searchable elements of their
	 * target are added with the association as prefix
	 * <LI>Paths and elements annotated with 'false' are removed
	 * </OL>
	 * 
	 * @param targetType the type to be searched
	 * @return the references to the searchable elements
	 */
	public static Collection<ElementRef<?>> searchableElementRefs(CdsStructuredType targetType) {
	    Set<List<String>> segments = searchableSegments(targetType, Collections.singleton(targetType.getQualifiedName()));
		return segments.stream().map(CdsSearchUtils::ref).collect(Collectors.toList());
	}
	
	private static Set<List<String>> searchableSegments(CdsStructuredType targetType, Set<String> visited) {
		return new CdsSearchUtils(targetType, visited).searchableRefs();
	}
	
	/**
	 * The order matters. Explicit includes come first, string elements are used as a fallback only
	 * when there are none, and associations are cascaded next. Exclusions run last, so a 'false'
	 * path such as 'author.name' also removes a path added by cascading.
	 */
	private Set<List<String>> searchableRefs() {
		Set<List<String>> refs = new HashSet<>();
		handleNonAssocElements(INCLUDE, refs::add);
		if (refs.isEmpty()) {
			defaultSearchElements().map(CdsSearchUtils::segments).forEach(refs::add);
		}
		handleAssociations(refs);
		handleNonAssocElements(EXCLUDE, refs::remove);
		return refs;
	}
	
	/**
	 * Both sources of paths are filtered so that association paths are left to handleAssociations.
	 * isAssoc resolves each path, so an invalid path throws a CdsException.
	 */
	private void handleNonAssocElements(boolean include, Consumer<List<String>> action) {
		Stream<List<String>> cdsSearch = pathsDeclaredByCdsSearch(include);
		Stream<List<String>> defaultSearch = elements()
				.filter(annotatedWith(DEFAULT_SEARCH_ELEMENT, include))
				.map(CdsSearchUtils::segments);
		Streams.concat(cdsSearch, defaultSearch)
			.filter(s -> !isAssoc(s))
			.forEach(action);
	}
	
	/**
	 * A 'cds.search' path counts here only when it resolves to an association. The deprecated
	 * Search.cascade annotation is honored on direct elements only.
	 */
	private void handleAssociations(Set<List<String>> refs) {
		Stream<List<String>> cdsSearch = pathsDeclaredByCdsSearch(INCLUDE);
		Stream<List<String>> searchCascade = elements().filter(searchCascade(INCLUDE)).map(CdsSearchUtils::segments);
		Streams.concat(cdsSearch, searchCascade)
			.filter(this::isAssoc)
			.forEach(addSearchableRefsTo(refs));
	}
	
	private Consumer<List<String>> addSearchableRefsTo(Set<List<String>> refs) {
		return prefix -> {
			// Targets are searched with their own rules; a target already on the path is not
			// cascaded again, so associations forming a cycle end there.
			CdsEntity target = type(prefix).as(CdsAssociationType.class).getTarget();
			// The copy is per branch, so only a target already on this path is skipped, and
			// sibling associations to the same target are each cascaded. For example,
			// Books→author→Authors→books stops because Books is already visited.
			Set<String> targets = new HashSet<>(visited);
			if (!targets.add(target.getQualifiedName())) {
				return;
			}
			searchableSegments(target, targets).forEach(path -> {
				List<String> ref = new ArrayList<>(prefix);
				ref.addAll(path);
				refs.add(ref);
			});
		};
	}
	
	private Stream<List<String>> pathsDeclaredByCdsSearch(boolean include) {
		return targetType.annotations()
			.filter(cdsSearch(include))
			.map(CdsSearchUtils::segments);
	}
	
	/**
	 * The annotation 'cds.search.author.name: true' is selected when include is true, and later
	 * becomes the path [author, name].
	 */
	private static Predicate<? super CdsAnnotation<?>> cdsSearch(boolean include) {
		return a -> a.getName().startsWith(CDS_SEARCH) && a.getValue().equals(include);
	}
	
	/**
	 * The prefix length plus one also removes the dot after 'cds.search'.
	 */
	private static String path(CdsAnnotation<?> a) {
		String name = a.getName();
		return name.substring(CDS_SEARCH.length() + 1, name.length());
	}
	
	private static List<String> segments(CdsAnnotation<?> a) {
		return segments(path(a));
	}
	
	private Stream<CdsElement> elements() {
		return targetType.concreteElements();
	}
	
	private Stream<CdsElement> defaultSearchElements() {
		return elements().filter(e -> e.getType().isSimpleType(CdsBaseType.STRING));
	}

	/**
	 * Each segment is looked up in the current type, and an association moves the walk to its
	 * target. A non-association anywhere but the last segment throws 'Invalid path'. Structured
	 * elements are not entered, so a path through a structure is rejected.
	 */
	private CdsElement element(List<String> segments) {
		Iterator<String> iter = segments.iterator();
		CdsStructuredType current = targetType;
		CdsElement element;
		do {
			String seg = iter.next();
			element = current.getElement(seg);
			boolean isAssoc = element.getType().isAssociation();
			if (isAssoc) {
				current = current.getTargetOf(seg);
			} else if (iter.hasNext()) { 
				throw new CdsException("Invalid path: " + segments);
			}
		} while (iter.hasNext());
		return element;
	}
	
	private CdsType type(List<String> segments) {
		return element(segments).getType();
	}
	
	private boolean isAssoc(List<String> s) {
		return isAssoc(element(s));
	}
	
	private static boolean isAssoc(CdsElement e) {
		return e.getType().isAssociation();
	}

	@Deprecated
	private static Predicate<? super CdsElement> searchCascade(boolean include) {
		return annotatedWith(SEARCH_CASCADE, include);
	}

	private static Predicate<? super CdsAnnotatable> annotatedWith(String annotationName, boolean include) {
		return t -> t.findAnnotation(annotationName).filter(a -> a.getValue().equals(include)).isPresent();
	}
	
	/**
	 * The plain name segments are rebuilt into an element reference, one reference segment per
	 * name, in order.
	 */
	private static ElementRef<?> ref(List<String> segments) {
		List<RefSegment> ids = new ArrayList<>();
		for (String id : segments) {
			ids.add(RefSegmentImpl.refSegment(id));
		}
		return ElementRefImpl.element(ids);
	}
	
	private static List<String> segments(CdsElement e) {
		return Collections.singletonList(e.getName());
	}

	/**
	 * The regex-escaped dot splits on literal dots: 'author.name' gives [author, name].
	 */
	private static List<String> segments(String path) {
		return Arrays.asList(path.split("\\."));
	}
}
