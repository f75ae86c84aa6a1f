package com.sap.cds.reflect.impl;

import static com.sap.cds.reflect.impl.reader.model.CdsConstants.ASPECT;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.ASSOCIATION;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.CARDINALITY;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.COMPOSITION;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.DEFAULT;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.DEFINITIONS;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.ELEMENTS;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.ENTITY;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.ITEMS;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.KEYS;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.KIND;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.LENGTH;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.MAX;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.META;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.MIN;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.ON;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.PRECISION;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.SCALE;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.SRC;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.TARGET;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.TARGET_ASPECT;
import static com.sap.cds.reflect.impl.reader.model.CdsConstants.TYPE;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cds.impl.parser.ExpressionParser;
import com.sap.cds.impl.parser.TokenParser;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsReflectiveOperationException;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollector;
import com.sap.cds.reflect.impl.reader.issuecollector.IssueCollectorFactory;
import com.sap.cds.util.StructuredTypeResolver;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Reads a model from its compact JSON representation (CSN): the entities, types and aspects of its
 * definitions with their elements and annotations, and its meta data.
 */
public class CdsModelReader {

	private static final ObjectMapper mapper = new ObjectMapper();
	private static final IssueCollector issueCollector = IssueCollectorFactory.getIssueCollector(CdsModelReader.class);
	/**
	 * Prefix of built-in type names such as "cds.String". Any other type name is looked up among
	 * the model's definitions.
	 */
	private static final String BUILT_IN = "cds.";

	private CdsModelReader() {
	}

	/**
	 * Reads a model from its CSN JSON text, leaving out doc comments.
	 *
	 * @param csnJson
	 *            the model as CSN JSON
	 * @return the model
	 * @throws CdsReflectiveOperationException
	 *             if the text is no valid JSON or a type or association target is unknown
	 */
	public static CdsModel read(String csnJson) {
		return read(csnJson, false);
	}

	/**
	 * Reads a model from its CSN JSON text.
	 *
	 * @param csnJson
	 *            the model as CSN JSON
	 * @param readDocComments
	 *            whether to read the doc comments of definitions and elements
	 * @return the model
	 */
	public static CdsModel read(String csnJson, boolean readDocComments) {
		JsonNode csn;
		try {
			csn = mapper.readTree(csnJson);
		} catch (JsonProcessingException e) {
			// getOriginalMessage leaves out Jackson's location suffix, while the full exception
			// stays as cause.
			throw new CdsReflectiveOperationException("Invalid CSN: " + e.getOriginalMessage(), e);
		}
		// e.g. a JSON array or number is rejected, since "definitions" and "meta" are read from an
		// object only.
		if (!csn.isObject()) {
			throw new CdsReflectiveOperationException("Invalid CSN: not a JSON object");
		}
		CdsModelBuilder model = CdsModelBuilder.create();
		// path() gives a missing node instead of null, so a CSN without "definitions" yields an
		// empty model.
		StructuredTypeResolver resolver = new StructuredTypeResolver(csn.path(DEFINITIONS), model, readDocComments);
		csn.path(DEFINITIONS).fields().forEachRemaining(definition -> {
			String kind = definition.getValue().path(KIND).asText();
			// Definitions of any other kind are skipped.
			if (ENTITY.equals(kind) || TYPE.equals(kind) || ASPECT.equals(kind)) {
				resolver.resolve(definition.getKey());
			}
		});
		// Meta values become plain Java values, as annotation values do.
		csn.path(META).fields()
				.forEachRemaining(m -> model.meta(m.getKey(), mapper.convertValue(m.getValue(), Object.class)));
		// Building starts only after every definition is read, so builders referring to later
		// definitions are already linked.
		return model.build();
	}

	/**
	 * Reads a definition and adds its builder to the model. A structured definition is added before
	 * its elements are read, so they can refer back to it.
	 */
	public static CdsTypeBuilder<?> readDefinition(String qualifiedName, JsonNode csn, String doc,
			CdsModelBuilder model, StructuredTypeResolver resolver) {
		List<CdsAnnotation<?>> annotations = CdsAnnotationReader.read(csn);
		String kind = csn.path(KIND).asText();
		String name = simpleName(qualifiedName);
		// An entity is structured even without elements; any other kind is structured only if it
		// has "elements".
		if (ENTITY.equals(kind) || csn.has(ELEMENTS)) {
			// Kinds other than entity and aspect become TYPE.
			CdsStructuredTypeBuilder<?> struct = ENTITY.equals(kind)
					? new CdsEntityBuilder(annotations, qualifiedName, name, doc)
					: new CdsStructuredTypeBuilder<>(annotations, qualifiedName, name,
							ASPECT.equals(kind) ? CdsKind.ASPECT : CdsKind.TYPE, doc);
			model.addType(qualifiedName, struct);
			resolver.resolveElements(qualifiedName, csn, struct);
			return struct;
		}
		// For a named non-structured type the qualified name also serves as the path in messages.
		CdsTypeBuilder<?> type = readType(qualifiedName, annotations, doc, qualifiedName, csn, model, resolver);
		// A type defined as another named type gets that type's builder back, so both names share
		// one builder.
		model.addType(qualifiedName, type);
		return type;
	}

	/**
	 * Returns the builder of the definition named by the CSN's type, if the model has it already.
	 */
	static Optional<CdsTypeBuilder<?>> findType(JsonNode csn, CdsModelBuilder model) {
		// textValue is null for a missing or non-text "type", and either case gives empty.
		String type = csn.path(TYPE).textValue();
		return type == null ? Optional.empty() : model.findType(type);
	}

	/**
	 * Reads the anonymous type of an element, or of the items of an arrayed type.
	 */
	static CdsTypeBuilder<?> readType(String path, JsonNode csn, CdsModelBuilder model,
			StructuredTypeResolver resolver) {
		return readType(null, Collections.emptyList(), null, path, csn, model, resolver);
	}

	private static CdsTypeBuilder<?> readType(String qualifiedName, List<CdsAnnotation<?>> annotations, String doc,
			String path, JsonNode csn, CdsModelBuilder model, StructuredTypeResolver resolver) {
		String type = csn.path(TYPE).textValue();
		// Associations and compositions are handled first, so their "type" is never looked up as a
		// definition.
		if (ASSOCIATION.equals(type) || COMPOSITION.equals(type)) {
			return association(annotations, path, csn, COMPOSITION.equals(type), model, resolver);
		}
		if (type != null && !type.startsWith(BUILT_IN)) {
			// a type defined in the model
			Optional<CdsTypeBuilder<?>> defined = resolver.resolve(type);
			if (defined.isPresent()) {
				return defined.get();
			}
			// If reporting returns, reading falls through, and the type ends up undefined unless
			// it has items or elements.
			issueCollector.unrecognized(path, "The type '%s' of '%s' is not defined.", type, path);
		}
		String name = simpleName(qualifiedName);
		if (csn.has(ITEMS)) {
			// A named items type reuses the model's builder. Only if the model has none yet is the
			// items node read through readType.
			CdsTypeBuilder<?> items = findType(csn.get(ITEMS), model)
					.orElseGet(() -> readType(path, csn.get(ITEMS), model, resolver));
			// The arrayed type takes the annotations, name and doc of the definition, not of its
			// items.
			return new CdsArrayedTypeBuilder(annotations, qualifiedName, name, items, doc);
		}
		if (csn.has(ELEMENTS)) {
			// Reached only for anonymous structures, since named ones are handled in
			// readDefinition. This builder is not added to the model.
			CdsStructuredTypeBuilder<?> struct = new CdsStructuredTypeBuilder<>(annotations, qualifiedName, name,
					CdsKind.TYPE, doc);
			resolver.resolveElements(path, csn, struct);
			return struct;
		}
		// a built-in type; without a known one the type is undefined
		CdsSimpleType base = type != null && type.startsWith(BUILT_IN)
				? CdsSimpleTypeBuilder.simpleType(CdsBaseType.cdsType(type))
				: CdsSimpleTypeBuilder.undefinedType();
		// A missing "default" is passed as null.
		Object defaultValue = TokenParser.defaultValue(csn.get(DEFAULT), base);
		// An anonymous simple type takes its names from the base type, while a named one keeps its
		// own.
		return new CdsSimpleTypeBuilder(annotations, qualifiedName != null ? qualifiedName : base.getQualifiedName(),
				qualifiedName != null ? name : base.getName(), base.getType(), integer(csn, LENGTH),
				integer(csn, PRECISION), integer(csn, SCALE), defaultValue, doc);
	}

	/**
	 * An association with an "on" condition is unmanaged, otherwise it is managed by its "keys".
	 * The cardinality defaults to to-one; a source without "src" counts as one, so a to-many
	 * association, e.g. a backlink, is one-to-many.
	 */
	private static CdsAssociationTypeBuilder association(List<CdsAnnotation<?>> annotations, String path,
			JsonNode csn, boolean isComposition, CdsModelBuilder model, StructuredTypeResolver resolver) {
		// A missing "target" gives an empty name.
		String targetName = csn.path(TARGET).asText();
		// The cast requires the resolved target to be an entity; any other builder fails with
		// ClassCastException.
		CdsEntityBuilder target = (CdsEntityBuilder) resolver.resolve(targetName)
				.orElseThrow(() -> new CdsReflectiveOperationException(
						String.format("The target '%s' of '%s' is not defined", targetName, path)));
		JsonNode cardinality = csn.path(CARDINALITY);
		CdsAssociationType.Cardinality card = CdsAssociationTypeBuilder.CardinalityImpl.create(
				cardinality.path(SRC).asText("1"), cardinality.path(MIN).asText("0"), cardinality.path(MAX).asText("1"));
		JsonNode aspect = csn.get(TARGET_ASPECT);
		CdsTypeBuilder<?> targetAspect = null;
		if (aspect != null) {
			// A target aspect given by name is resolved, and an unknown name becomes null. An
			// inline one is read as an anonymous type.
			targetAspect = aspect.isTextual() ? resolver.resolve(aspect.asText()).orElse(null)
					: readType(path, aspect, model, resolver);
		}
		// An "on" condition wins even if "keys" are also given.
		if (csn.has(ON)) {
			return CdsAssociationTypeBuilder.unmanaged(annotations, target, card, isComposition,
					ExpressionParser.parsePredicate(csn.get(ON)), targetAspect);
		}
		// Keeps the keys in CSN order and drops repeated ones by their equals.
		Set<CqnElementRef> keys = new LinkedHashSet<>();
		// Without "keys" the set stays empty, since path() yields a missing node with no children.
		csn.path(KEYS).forEach(key -> keys.add(TokenParser.elementRef(key)));
		return CdsAssociationTypeBuilder.managed(annotations, target, keys, card, isComposition, targetAspect);
	}

	private static Integer integer(JsonNode csn, String property) {
		JsonNode value = csn.get(property);
		// asInt parses numeric text and gives 0 for other non-numbers, so only an absent property
		// yields null.
		return value == null ? null : value.asInt();
	}

	/**
	 * The name after the last dot, e.g. "Books" for "my.bookshop.Books"; empty for no name.
	 */
	private static String simpleName(String qualifiedName) {
		// lastIndexOf gives -1 without a dot, so +1 keeps the whole name, e.g. "Books" stays
		// "Books".
		return qualifiedName == null ? "" : qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
	}
}
