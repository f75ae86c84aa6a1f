package com.sap.cds.util;

import com.google.common.annotations.VisibleForTesting;
import com.sap.cds.impl.builder.model.ComparisonPredicate;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.CqnNull;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.ExistsSubQuery;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectList;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnValidationException;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.SelectListValueBuilder;
import com.sap.cds.ql.impl.UpdateBuilder;
import com.sap.cds.ql.impl.XsertBuilder;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsKind;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.CdsAnnotatableImpl;
import com.sap.cds.reflect.impl.CdsArrayedTypeBuilder;
import com.sap.cds.reflect.impl.CdsElementBuilder;
import com.sap.cds.reflect.impl.CdsSimpleTypeBuilder;
import com.sap.cds.reflect.impl.CdsStructuredTypeBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CqnStatementUtils {

  private static final CqnValue ANONYM_MARKER = CQL.constant("?");

  private CqnStatementUtils() {
  }

  /**
   * Checks if the given select contains expands
   */
  public static boolean containsExpand(CqnSelect select) {
    return select.items().stream().anyMatch(i -> i instanceof Expand);
  }

  /**
   * Gets all items' values that are references, without nested expands.
   */
  public static Stream<CqnSelectListValue> selectedRefs(CqnSelect select) {
    return select
        .items().stream()
        .filter(CqnSelectListItem::isValue)
        .map(CqnSelectListItem::asValue)
        .filter(i -> i.value().isRef());
  }

  /**
   * Adds hidden elements to the select.
   * <p>
   * The alias of the element is prefixed with "@" and automatically excluded from the result set.
   * </p>
   */
  public static void selectHidden(Collection<String> elements, CqnSelect select) {
    // The cast requires the select to be a SelectBuilder; any other CqnSelect implementation fails
    // here with a ClassCastException.
    SelectBuilder<?> query = (SelectBuilder<?>) select;
    elements.forEach(k -> {
      // Each hidden element gets the alias "@" plus its name, e.g. "ID" becomes "@ID", and that
      // same alias is excluded, so the column is queried but kept out of the result.
      String alias = "@" + k;
      query.addItem(SelectListValueBuilder.select(k).as(alias).build());
      query.addExclude(alias);
    });
  }

  public static boolean containsRef(List<CqnSelectListItem> items) {
    // An empty list counts as no reference here, although containsSelectStar treats an empty
    // nested list as a star.
    return items.parallelStream().anyMatch(i -> {
      if (i.isValue() && i.asValue().value().isRef()) {
        return true;
      }
      if (i.isSelectList()) {
        List<CqnSelectListItem> slItems = i.asSelectList().items();
        // A nested select list that is empty or holds a star selects elements implicitly, so it
        // counts as containing a reference even when no explicit ref is listed.
        return containsSelectStar(slItems) || containsRef(slItems);
      }

      return false;
    });
  }

  public static CqnPredicate extractTargetFilter(CdsStructuredType rowType, CqnUpdate update,
      boolean useParameters) {
    // The existing where clause, if any, goes first, so the key equations are ANDed after it.
    List<CqnPredicate> predicates = new ArrayList<>();
    update.where().ifPresent(predicates::add);
    // Only keys that occur among the update's elements become predicates; keys missing from the
    // data add no filter.
    Set<String> keys = CdsModelUtils.keyNames(rowType);
    update
        .elements()
        .filter(keys::contains)
        .map(key -> CQL
            .get(key)
            .eq(
                useParameters
                    ? CQL.param(key)
                    : update.data().get(key)))
        .forEach(predicates::add);

    // In any case: remove keys from the data
    update.entries().forEach(data -> keys.forEach(data::remove));

    // The keys are removed from every entry after the predicates are built, so the key values must
    // be read before this point; the entries are changed in place.
    return ExpressionImpl.join(predicates);
  }

  /**
   * "$key" stands for the single key of the entity; a ref with exactly that one segment is renamed
   * in place to the real key name.
   */
  public static <S extends CqnStatement> S resolveKeyPlaceholder(CdsStructuredType rowType,
      S statement) {
    return CQL.copy(statement, new Modifier() {

      @Override
      public Value<?> ref(ElementRef<?> ref) {
        if (isKeyPlaceholder(ref)) {
          // Only an entity with exactly one key can be filtered this way; zero or several keys
          // fail with a CqnValidationException.
          boolean singleKey = rowType.keyElements().count() == 1;
          if (!singleKey) {
            throw new CqnValidationException(
                "The entity " + rowType + " must have a single key to be filtered with 'byId'");
          }
          CdsElement key = rowType.keyElements().findFirst().get();
          String keyName = key.getName();
          // The root segment of the ref is renamed in place instead of building a new ref.
          ref.rootSegment().id(keyName);

        }
        return ref;
      }

      private boolean isKeyPlaceholder(CqnElementRef ref) {
        return ref.segments().size() == 1 && "$key".equals(ref.firstSegment());
      }
    });
  }

  public static void moveKeyValuesToWhere(CdsStructuredType rowType, CqnUpdate update,
      boolean useParameters) {
    // The update is changed in place: its where clause is replaced by the combined filter and the
    // key values are removed from its entries.
    CqnPredicate filter = extractTargetFilter(rowType, update, useParameters);
    ((Update) update).where(filter);
  }

  /**
   * Creates SELECT which is used to determine the number of affected rows for the
   * {@link CqnUpdate update}.
   *
   * @param update an update
   * @return a SELECT counting the affected rows
   */
  public static CqnSelect countAllQuery(CqnUpdate update) {
    // The count query reads from the same ref as the update, so filters on ref segments are kept
    // along with the where clause.
    Select<?> select = countAll(update);
    update.where().ifPresent(select::where);
    return select;
  }

  /**
   * Wraps inline select into count query:
   *
   *   select count(*) from (
   *     select from res.Orders where ID = '1'
   *   )
   *
   * @param select the inner query
   * @return count query
   */
  public static CqnSelect inlineCountQuery(CqnSelect select) {
    CqnStructuredTypeRef ref = select.ref();
    // The inner query reads from the same ref, keeping any path and segment filters of the
    // original select.
    Select<?> inner = Select.from(ref);

    // Only copy the select items if they are needed for DISTINCT
    if (select.isDistinct()) {
      // With DISTINCT the number of rows depends on the selected columns, so they must be copied;
      // without it the constant column "one" is enough to keep one row per matching record.
      inner.columns(select.items());
      inner.distinct();
    }
    else {
      inner.columns(CQL.plain("1").as("one"));
    }

    // Where, search, group by and having all change which and how many rows the inner query
    // returns, so all are copied; order by and limit are not copied.
    select.where().ifPresent(inner::where);
    select.search().ifPresent(inner::search);
    inner.groupBy(select.groupBy());
    select.having().ifPresent(inner::having);
    // The outer query counts the rows of the inner one as a Long under the alias "count".
    return Select.from(inner).columns(Count.ALL);
  }

  private static Select<?> countAll(CqnStatement statement) {
    CqnStructuredTypeRef ref = statement.ref();
    Select<?> select = Select.from(ref);
    select.columns(Count.ALL);
    return select;
  }

  public static interface NegationResolver extends Modifier {
    default public Predicate negation(Predicate p) {
      return p.not();
    }
  }

  /**
   * Combines the default negation handling with flattening of AND and OR lists into connectives.
   */
  private static class Simplifier implements NegationResolver, LogicalOpertionsSimplifier {
  }

  public static interface Count {
    /**
     * A Long typed COUNT(*) with the alias "count", shared by all count queries built here.
     */
    CqnSelectListItem ALL = CQL.func("COUNT", CQL.plain("*")).type(Long.class).as("count");

    long getCount();
  }

  public static Predicate simplifyPredicate(CqnPredicate pred) {
    // The anonymous subclass gives ExpressionVisitor a fresh Simplifier instance per call.
    return ExpressionVisitor.copy(pred, new Simplifier() {
    });
  }

  public static interface LogicalOpertionsSimplifier extends Modifier {
    @Override
    default public Predicate connective(CqnConnectivePredicate.Operator op, List<Predicate> predicates) {
      // Each connective is rebuilt through the Conjunction or Disjunction collectors; every
      // operator other than AND is treated as OR.
      if (op == CqnConnectivePredicate.Operator.AND) {
        return predicates.stream().collect(Conjunction._and());
      }
      return predicates.stream().collect(Disjunction._or());
    }
  }

  /**
   * Replaces the '*' select item in the given <code>items</code> list with the
   * concrete selected elements based on the given <code>rowType</code>.
   *
   * @param items
   * @param rowType
   * @return a new list with '*' resolved or the given <code>items</code> if not present
   */
  public static List<CqnSelectListItem> resolveStar(List<CqnSelectListItem> items,
      Collection<String> excluding, CdsStructuredType rowType) {
    // An empty or null item list is taken as '*', so it is resolved to all concrete
    // non-association elements.
    if (containsSelectStar(items)) {
      Stream<CdsElement> elements = rowType.concreteNonAssociationElements();

      List<CqnSelectListItem> resolved = elements
          .flatMap(e -> paths(e))
          .filter(n -> !excluding.contains(n))
          .map(n -> SelectListValueBuilder.select(n).as(n).build())
          .collect(Collectors.toList());

      if (items != null) {
        // All other items are appended after the resolved elements in their original order; only
        // star items are dropped.
        items.stream().filter(sli -> !sli.isStar()).forEach(resolved::add);
      }

      return resolved;
    }
    // The same list instance is returned when no star is present, and callers compare by identity
    // to detect a change.
    return items;
  }

  private static Stream<String> paths(CdsElement element) {
    String name = element.getName();
    CdsType type = element.getType();
    // Recursion runs through nested structured types and ends at non-structured elements;
    // associations are never followed.
    if (type.isStructured()) {
      CdsStructuredType struct = type.as(CdsStructuredType.class);
      return struct
          .concreteNonAssociationElements()
          .flatMap(e -> paths(e))
          .map(n -> name + "." + n);
    }
    return Stream.of(name);
  }

  /**
   * Replaces the '*' select item in the given select for the corresponding
   * <code>rowType</code>.
   *
   * @param select
   * @param rowType
   * @return a new select with '*' resolved or the given select
   */
  public static CqnSelect resolveStar(CqnSelect select, CdsStructuredType rowType) {
    List<CqnSelectListItem> items = select.items();
    List<CqnSelectListItem> resolved = resolveStar(items, select.excluding(), rowType);
    // Identity comparison: resolveStar returns the given list itself when nothing was resolved.
    if (items != resolved) {
      return SelectBuilder.copy(select).columns(resolved);
    }
    return select;
  }

  /**
   * Check if <code>columns</code> contain 'SELECT *', i.e. empty list or a single
   * {@link CqnSelectListItem#isStar() star item}.
   */
  public static boolean isSelectStar(List<CqnSelectListItem> columns) {
    // A null or empty list counts as '*', like a SELECT with no columns.
    if (columns == null || columns.isEmpty()) {
      return true;
    }

    // Only a single star item qualifies; a star next to other columns is not a plain 'SELECT *'.
    return columns.size() == 1 && columns.get(0).isStar();
  }

  /**
   * Computes the type of the resulting rows for the given {@link CqnSelect select}.
   *
   * @param model the model to access the entities
   * @param select the statement
   * @return the row type
   */
  public static CdsStructuredType targetType(CdsModel model, CqnSelect select) {
    return rowType(model, select.from());
  }

  /**
   * Computes the type of the given {@link CqnSource source}.
   * <p>
   * The function doesn't apply the select list on the target type.
   *
   * @param model the model to access the entity
   * @param source the source
   * @return the entity that is referenced by this statement
   */
  public static CdsStructuredType rowType(CdsModel model, CqnSource source) {
    if (source.isSelect()) {
      return rowType(model, source.asSelect());
    }
    return CdsModelUtils.entity(model, source.asRef());
  }

  /**
   * Computes the row type of the given query.
   *
   * @param model the model to access entity definitions
   * @param query the query
   * @return the row type
   */
  public static CdsStructuredType rowType(CdsModel model, CqnSelect query) {
    CdsStructuredType targetType;
    CqnSource source = query.from();
    if (source.isRef()) {
      // The entity itself is the row type only for a plain '*' with nothing excluded; any other
      // select list needs a new type.
      if (CqnStatementUtils.isSelectStar(query.items()) && query.excluding().isEmpty()) {
        // fast path
        return CdsModelUtils.entity(model, source.asRef());
      }
      targetType = CdsModelUtils.entity(model, source.asRef());
    }
    else if (source.isSelect()) {
      // A subquery source is typed recursively, so nested selects are typed from the innermost
      // entity outward.
      targetType = rowType(model, source.asSelect());
    }
    else {
      // Any source that is neither a ref nor a select is rejected.
      throw new UnsupportedOperationException("Joins are not supported");
    }
    return rowType(targetType, query.items(), query.excluding()).build();
  }

  private static CdsStructuredTypeBuilder<?> rowType(CdsStructuredType targetType,
      List<CqnSelectListItem> items, Collection<String> excluding) {
    // The row type is a new, unnamed ENTITY type built only from the selected items; '*' is
    // resolved as resolveStar does, so excluded paths are dropped.
    CdsStructuredTypeBuilder<?> structBuilder = new CdsStructuredTypeBuilder<>(
        Collections.emptyList(), "", "", CdsKind.ENTITY, null);
    resolveStar(items, excluding, targetType)
        .stream()
        .filter(i -> !i.isValue() || !excluding.contains(i.asValue().displayName()))
        .forEach(i -> addElements(structBuilder, targetType, i));
    return structBuilder;
  }

  /**
   * Enhances the given <code>structBuilder</code> with the select list items. Some of
   * the elements are resolved from the given <code>type</code>.
   *
   * @param structBuilder
   * @param type
   * @param sli
   */
  private static void addElements(CdsStructuredTypeBuilder<?> structBuilder, CdsStructuredType type,
      CqnSelectListItem sli) {
    if (sli.isStar()) {
      type
          .concreteNonAssociationElements()
          .map(CdsElementBuilder::copy)
          .forEach(eb -> structBuilder.addElement(eb));
    }
    else if (sli.isValue()) {
      CqnSelectListValue slv = sli.asValue();
      String displayName = slv.displayName();

      addElement(structBuilder, type, slv, displayName);
    }
    else if (sli.isSelectList()) {
      addSelectListElements(structBuilder, type, sli.asSelectList());
    }
    else {
      throw new UnsupportedOperationException("Unsupported item type " + sli);
    }
  }

  private static void addElement(CdsStructuredTypeBuilder<?> structBuilder,
      CdsStructuredType root, CqnSelectListValue slv, String displayName) {
    CqnValue val = slv.value();
    CdsElementBuilder<?> builder;
    if (val.isRef()) {
      // A ref keeps the full element definition of the model, including its annotations.
      CdsElement element = CdsModelUtils.element(root, val.asRef());
      builder = CdsElementBuilder.copy(element);
    }
    else {
      // A non-ref value, e.g. a function call or literal, gets a simple type from its declared
      // type, or the undefined type if it has none.
      CdsSimpleType type = val
          .type()
          .map(t -> CdsSimpleTypeBuilder.simpleType(CdsBaseType.cdsType(t)))
          .orElse(CdsSimpleTypeBuilder.undefinedType());
      builder = CdsElementBuilder.element(displayName).type(type);
    }

    Optional<String> alias = slv.alias();
    // The alias is recorded in the "@cds.persistence.name" annotation.
    alias.ifPresent(
        a -> builder.annotation(CdsAnnotatableImpl.CdsAnnotationImpl.annotation("@cds.persistence.name", a)));
    // The display name, not the element's own name, decides where the element is placed in the row
    // type.
    addElement(structBuilder, builder, displayName);
  }

  /**
   * Adds the given element to the <code>outer</code> builder under the given
   * <code>displayName</code>. If the display name contains a '.', the part before it is
   * seen as prefix: the element is added to the type builder of the nested structured
   * element with this name, which is created if there is none yet.
   *
   * @param outer the builder for which to add the element
   * @param element the element
   * @param displayName the name (either simple or prefixed with an existing path)
   */
  private static void addElement(CdsStructuredTypeBuilder<?> outer,
      CdsElementBuilder<?> element, String displayName) {
    // Only the first '.' is split here and the rest recurses, so "a.b.c" goes into a, then into b,
    // then is added as c.
    int i = displayName.indexOf('.');
    if (i == -1) {
      element.name(displayName);
      outer.addElement(element);
    }
    else {
      String prefix = displayName.substring(0, i);
      // Elements sharing the prefix share one nested structured element; the first use creates it.
      CdsElementBuilder<?> structuredElement = outer.computeIfAbsent(prefix,
          CqnStatementUtils::structuredElement);
      String suffix = displayName.substring(i + 1);

      // The cast holds because structuredElement always creates an element with a
      // CdsStructuredTypeBuilder.
      CdsStructuredTypeBuilder<?> inner = (CdsStructuredTypeBuilder<?>) structuredElement
          .getTypeBuilder();
      addElement(inner, element, suffix);
    }
  }

  private static CdsElementBuilder<?> structuredElement(String name) {
    // The nested structured element is a TYPE, not an ENTITY, and none of its boolean flags are
    // set.
    return new CdsElementBuilder<>(Collections.emptyList(), name,
      new CdsStructuredTypeBuilder<>(Collections.emptyList(), "", "", CdsKind.TYPE, null),
      false,
      false,
      false, false, null);
  }

  private static void addSelectListElements(CdsStructuredTypeBuilder<?> structBuilder,
      CdsStructuredType root, CqnSelectList selectList) {

    List<? extends CqnReference.Segment> refSegments = selectList.ref().segments();
    // Only the first segment is checked for '*'; such a list adds no elements to the row type.
    if (refSegments.get(0).id().equals("*")) {
      // nothing to be done for '*' paths
      return;
    }

    CdsStructuredType target = CdsModelUtils.target(root, refSegments);

    if (selectList.isInline()) {
      // Inline items are added flat into the outer type, resolved against the association target,
      // so their display names decide the nesting.
      selectList
          .items()
          .stream()
          .forEach(i -> addElements(structBuilder, target, i));
    }
    else if (selectList.isExpand()) {
      // Expand items are typed against the target with no exclusions; a to-one path gives a
      // structure, any other path an array of structures.
      CdsStructuredTypeBuilder<?> typeBuilder = rowType(target, selectList.items(),
          Collections.emptyList());
      CdsType type = isToOnePath(root, refSegments) ? typeBuilder.build()
          : CdsArrayedTypeBuilder.arrayedType(typeBuilder);
      // The expanded element is named after the last segment of the path.
      CdsElementBuilder<?> eb = CdsElementBuilder.element(selectList.ref().lastSegment()).type(type);
      structBuilder.addElement(eb);
    }
    else {
      throw new UnsupportedOperationException(
          "Unsupported select list type: " + selectList);
    }
  }

  private static boolean containsSelectStar(List<CqnSelectListItem> columns) {
    // A null or empty list counts as a star, matching isSelectStar.
    if (columns == null || columns.isEmpty()) {
      return true;
    }
    // Unlike isSelectStar, a star anywhere in the list counts, even next to other columns.
    return columns.parallelStream().anyMatch(CqnSelectListItem::isStar);
  }

  private static List<CqnSelectListItem> resolveVirtualElements(
      List<CqnSelectListItem> items, CdsStructuredType target) {
    boolean changed = false;
    List<CqnSelectListItem> slis = new ArrayList<>(items.size());
    for (CqnSelectListItem sli : items) {
      if (sli.isValue()) {
        CqnSelectListValue slv = sli.asValue();
        CqnValue value = slv.value();
        if (value.isRef()) {
          CdsElement element = CdsModelUtils.element(target, value.asRef());
          // Only simple-typed virtual elements are replaced; virtual elements of other types are
          // left as they are.
          if (element.isVirtual() && element.getType().isSimple()) {
            changed = true;
            CdsSimpleType type = element.getType();
            Optional<Object> defaultValue = type.defaultValue();
            if (!defaultValue.isPresent()) {
              // A virtual field without a default value is dropped from the list completely.
              continue; // drop virtual fields without default value
            }
            // The default value becomes a literal with the same display name, so the result column
            // keeps its name.
            sli = LiteralImpl.val(defaultValue.get()).as(slv.displayName());
          }
        }
      }

      slis.add(sli);
    }

    // The given list is returned unchanged if nothing was replaced, so callers can compare by
    // identity.
    return changed ? slis : items;
  }

  /**
   * Resolves all virtual elements with default value by unfolding them into literals with these values.
   *
   * @param select the select
   * @param root   the destination
   * @return a new select with all virtual elements resolved, otherwise the given select
   */
  public static CqnSelect resolveVirtualElements(CqnSelect select, CdsStructuredType root) {
    List<CqnSelectListItem> items = select.items();
    List<CqnSelectListItem> slis = resolveVirtualElements(items, root);

    // Identity comparison avoids copying the select when no virtual element was found.
    return (items == slis) ? select : Select.copy(select).columns(slis);
  }

  /**
   * Resolves all implicit elements by unfolding inline selects to them.
   *
   * @param select that may contain inline select lists
   * @param root   the destination
   * @return a new select with the inline select lists unfolded
   */
  public static CqnSelect unfoldInline(CqnSelect select, CdsStructuredType root) {
    AllElementsResolver resolver = new AllElementsResolver(root);

    Stream<CqnSelectListItem> unfolded = select.items().stream()
        .flatMap(c -> c.unfold(resolver::mapPrefixToAllElements));

    return SelectBuilder.copy(select).columns(unfolded);
  }

  /**
   * Simplifies the {@link CqnSelect#where()} of the select, e.g. <code>null</code> checks.
   *
   * @param select  the select to simplify
   * @param rowType needed to check if elements can return <code>null</code>
   * @return a new select with simplified where clause or the same instance if the select has no
   *         where clause
   */
  public static CqnSelect simplify(CdsStructuredType rowType, CqnSelect select) {
    // Without a where clause there is nothing to simplify, so the same instance is returned.
    if (!select.where().isPresent()) {
      return select;
    }
    return CQL.copy(select, new Simplifier() {
      @Override
      public Predicate comparison(Value<?> lhs, CqnComparisonPredicate.Operator op, Value<?> rhs) {
        // Only IS comparisons are folded; an IS NULL check on a value that cannot be null is
        // always false.
        if (op == CqnComparisonPredicate.Operator.IS) {
          if ((rhs == CqnNull.NULL && !canBeNull(lhs)) ||
              (lhs == CqnNull.NULL && !canBeNull(rhs))) {
            return CqnBoolLiteral.FALSE;
          }
        }

        return CQL.comparison(lhs, op, rhs);
      }

      private boolean canBeNull(CqnValue val) {
        if (val.isLiteral()) {
          // Any literal is taken as not null here, including the NULL literal itself.
          return false;
        }
        if (!val.isRef()) {
          return true; // e.g. function call
        }
        CqnElementRef ref = val.asRef();
        // Paths are treated as nullable, since an association may have no target.
        if (ref.segments().size() > 1) {
          // TODO be more precise regarding not-null on managed associations
          return true;
        }
        CdsElement element = CdsModelUtils.element(rowType, ref);
        // Key elements count as not null even without an explicit not-null flag.
        return !element.isNotNull() && !element.isKey();
      }
    });
  }

  /**
   * Resolves the expand queries: a '*' expand is replaced by expands of all associations and
   * to-one expands that only select references are turned into inline select lists.
   *
   * @param select   the query
   * @param target   the evaluated type
   * @return a new select with resolved expands
   */
  public static CqnSelect resolveExpands(CqnSelect select, CdsStructuredType target) {
    // The '*' expand has to be replaced first so that the expands it creates are checked for the
    // to-one case too.
    select = CQL.copy(select, new ExpandAllResolver(target));
    return CQL.copy(select, new ExpandToOneResolver(target, null));
  }

  private static class AllElementsResolver {
    private CdsStructuredType rowType;

    AllElementsResolver(CdsStructuredType rowType) {
      this.rowType = rowType;
    }
    private Stream<String> mapPrefixToAllElements(List<? extends CqnReference.Segment> prefix) {
      CdsStructuredType currentEntity = rowType;
      for (CqnReference.Segment seg : prefix) {
        // Each segment follows an association to its target; the last target gives the element
        // names.
        currentEntity = currentEntity.getTargetOf(seg.id());
      }
      return currentEntity.concreteNonAssociationElements().map(CdsElement::getName);
    }
  }

  /**
   * Checks if the given path represents a TO_ONE path that selects a unique record.
   *
   * @param rowType the row type
   * @param segments the path segments to check
   * @return <code>true</code> if the segments select at most one child element
   */
  public static boolean isToOnePath(CdsStructuredType rowType,
      List<? extends CqnReference.Segment> segments) {
    CdsStructuredType rt = rowType;
    for (CqnReference.Segment seg : segments) {
      String assoc = seg.id();
      // A '*' segment or any multi-valued association makes the path not to-one; an empty path
      // counts as to-one.
      if (assoc.equals("*") || !CdsModelUtils.isSingleValued(rt.getElement(assoc).getType())) {
        return false;
      }
      rt = rt.getTargetOf(assoc);
    }
    return true;
  }

  /**
   * Checks if the given path represents a TO_MANY path that selects multiple records.
   *
   * @param rowType the row type
   * @param segments the path segments to check
   * @return <code>true</code> if the segments select multiple child elements
   */
  public static boolean isOneToManyPath(CdsStructuredType rowType,
      List<? extends CqnReference.Segment> segments) {
    CdsStructuredType rt = rowType;
    boolean toMany = false;
    for (CqnReference.Segment seg : segments) {
      String assoc = seg.id();
      // A path that crosses a many-to association is not counted as one-to-many at all.
      if (assoc.equals("*") || CdsModelUtils.isManyTo(rt.getElement(assoc).getType())) {
        return false;
      }

      // Once a multi-valued step is seen it stays to-many, even if to-one steps follow.
      if (!toMany && !CdsModelUtils.isSingleValued(rt.getElement(assoc).getType())) {
        toMany = true;
      }

      rt = rt.getTargetOf(assoc);
    }
    // An empty path returns false.
    return toMany;
  }

  private static final class ExpandAllResolver implements Modifier {
    private final CdsStructuredType rowType;

    private ExpandAllResolver(CdsStructuredType rowType) {
      this.rowType = rowType;
    }

    @Override
    public List<CqnSelectListItem> items(List<CqnSelectListItem> items) {
      // The item list is changed in place: the first '*' expand is removed and one expand per
      // association is appended at the end.
      Iterator<CqnSelectListItem> iter = items.iterator();
      while (iter.hasNext()) {
        CqnSelectListItem sli = iter.next();
        if (sli.isExpand() && sli.asExpand().ref().firstSegment().equals("*")) {
          iter.remove();
          rowType
              .associations()
              .forEach(a -> items.add(CQL.to(a.getName()).expand()));
          // The loop stops after the first '*' expand, since adding to the list while iterating
          // would break the iterator; later '*' expands remain.
          break;
        }
      }
      return items;
    }

  }

  private static final class ExpandToOneResolver implements Modifier {
    private final CdsStructuredType rowType;
    private final String prefix;

    private ExpandToOneResolver(CdsStructuredType rowType, String prefix) {
      this.rowType = rowType;
      this.prefix = prefix;
    }

    @Override
    public CqnSelectListItem expand(
        StructuredTypeRef ref, List<CqnSelectListItem> items, List<CqnSortSpecification> orderBy,
        CqnLimit limit) {
      // Only to-one paths are turned into inline lists; to-many expands must keep their own query.
      if (CqnStatementUtils.isToOnePath(rowType, ref.segments())) {
        CdsElement assoc = CdsModelUtils.element(rowType, ref.segments());
        CdsStructuredType target = assoc.getType().as(CdsAssociationType.class).getTarget();
        if (selectsRefsOnly(target, items)) {
          return resolveToOneExpand(assoc, ref, items);
        }
      }
      return Modifier.super.expand(ref, items, orderBy, limit);
    }

    private boolean selectsRefsOnly(CdsStructuredType target, List<CqnSelectListItem> items) {
      // An empty item list passes this check, since allMatch is true for an empty stream.
      return items.stream().allMatch(i -> isConcreteRef(target, i));
    }

    private boolean isConcreteRef(CdsStructuredType target, CqnSelectListItem i) {
      if (!i.isValue()) {
        return false;
      }
      CqnValue value = i.asValue().value();
      if (value.isRef()) {
        CdsElement element = CdsModelUtils.element(target, value.asRef());
        if (element.isVirtual() && element.getType().isSimple()) {
          CdsSimpleType type = element.getType();
          // A virtual simple element counts as concrete only with a default, which replaces it
          // when inlined; without one the expand is kept.
          return type.defaultValue().isPresent();
        }
        return true;
      }
      // A non-ref value is accepted as long as it uses some element reference, e.g. an expression
      // on a column.
      return usesRef(value);
    }

    private boolean usesRef(CqnValue value) {
      AtomicBoolean usesRef = new AtomicBoolean(false);
      value.accept(new CqnVisitor() {
        @Override
        public void visit(CqnElementRef elementRef) {
          usesRef.set(true);
        }
      });
      return usesRef.get();
    }

    private CqnSelectListItem resolveToOneExpand(CdsElement assoc, StructuredTypeRef ref,
        List<CqnSelectListItem> items) {
      CdsStructuredType target = assoc.getType().as(CdsAssociationType.class).getTarget();

      String refPath = ref
          .segments()
          .stream()
          .map(CqnReference.Segment::id)
          .collect(Collectors.joining("."));

      // Star and virtual elements are resolved against the target before the items are renamed, so
      // every item has a concrete name.
      items = CqnStatementUtils.resolveStar(items, Collections.emptyList(), target);
      items = CqnStatementUtils.resolveVirtualElements(items, target);
      items = ExpressionVisitor.copy(items, new Modifier() {
        @Override
        public CqnSelectListItem selectListItem(Value<?> value, String alias) {
          if (value.isExpression()) {
            // Refs inside an expression are prefixed with the expand path so they resolve from the
            // outer query.
            value = ExpressionVisitor.copy(value, new Modifier() {
              @Override
              public Value<?> ref(ElementRef<?> ref) {
                // resolve to path that references the ref in the outer query
                List<RefSegment> segments = new ArrayList<>(ref.segments());
                segments.addAll(0, CQL.get(prefix(refPath)).segments());
                return CQL.get(segments);
              }
            });
          }

          // Without an alias the item must be a plain ref, whose last segment becomes the name.
          String name = alias != null ? alias : value.asRef().lastSegment();
          // Aliases are prefixed with the association name, e.g. "author.name", so the inline
          // columns nest under the association in the row type.
          return value.as(prefix(assoc.getName()) + '.' + name);
        }

        private String prefix(String name) {
          return ExpandToOneResolver.this.prefix != null ? ExpandToOneResolver.this.prefix + '.' + name : name;
        }

        @Override
        public CqnSelectListItem expand(
            StructuredTypeRef ref, List<CqnSelectListItem> items, List<CqnSortSpecification> orderBy,
            CqnLimit limit) {
          // Nested expands are resolved against the association target, with the association name
          // as prefix.
          return new ExpandToOneResolver(target, assoc.getName()).expand(ref, items, orderBy, limit);
        }

      });

      // The expand is replaced by an inline list over the same path.
      return CQL.to(ref.segments()).inline(items);
    }
  }

  /**
   * Checks if the selected item is a media element, i.e. an element annotated with
   * <code>Core.MediaType</code>.
   *
   * @param type the element container
   * @param sli the item to check
   *
   * @return <code>true</code> if the SLI is a media type
   */
  public static boolean isMediaType(CdsStructuredType type, CqnSelectListItem sli) {
    if (!sli.isValue()) {
      return false;
    }
    CqnValue value = sli.asValue().value();
    if (!value.isRef()) {
      return false;
    }
    CqnElementRef ref = value.asRef();
    CdsElement element = CdsModelUtils.element(type, ref);
    // Only the presence of the annotation counts; its value is not checked.
    return element.findAnnotation("Core.MediaType").isPresent();
  }

  /**
   * Gets the entries only for {@link CqnInsert}, {@link CqnUpsert} and {@link CqnUpdate},
   * otherwise an empty list.
   *
   * @param statement to get the entries from
   * @return entries or empty list
   */
  @VisibleForTesting
  static <T extends CqnStatement> List<Map<String, Object>> getEntries(T statement) {
    if (statement.isInsert()) {
      return statement.asInsert().entries();
    }
    if (statement.isUpdate()) {
      return statement.asUpdate().entries();
    }
    if (statement.isUpsert()) {
      return statement.asUpsert().entries();
    }
    return Collections.emptyList();
  }

  /**
   * Set the entries for {@link CqnInsert}, {@link CqnUpsert} and {@link CqnUpdate} if they
   * are a relevant statement otherwise do nothing.
   *
   * @param statement to set the entries
   * @param entries to be set
   */
  static <T extends CqnStatement> void setEntries(T statement, List<Map<String, Object>> entries) {
    // Statements other than these builders are left unchanged.
    if (statement instanceof XsertBuilder) {
      ((XsertBuilder) statement).setEntries(entries);
    }
    else if (statement instanceof UpdateBuilder) {
      ((UpdateBuilder<?>) statement).entries(entries);
    }
  }

  /**
   * Gets a predicate that links the keys of the <code>target</code> type, except
   * <code>IsActiveEntity</code>, to those of the outer entity of an enclosing query using
   * the alias <code>$outer</code>, e.g. <code>$outer.ID = ID</code>.
   *
   * @param target the target type to build the conjunctive predicate
   * @return the conjunctive join predicate
   */
  public static CqnPredicate linkKeysToOuterQuery(CdsStructuredType target) {
    return target
        .concreteNonAssociationElements()
        .filter(e -> e.isKey() && !e.getName().equals("IsActiveEntity"))
        .sorted(Comparator.comparing(CdsElement::getName))
        .map(e -> outerToInner(e.getName()))
        .collect(Conjunction.and());
  }

  private static CqnPredicate outerToInner(String name) {
    ElementRef<Object> outer = ElementRefImpl.element("$outer", name);
    ElementRef<Object> inner = ElementRefImpl.element(name);
    return ComparisonPredicate.eq(outer, inner);
  }

  /**
   * Removes all virtual elements from the given select list items including
   * <code>GROUP BY</code> and <code>ORDER BY</code>.
   *
   * @param select the delegate select
   * @param rowType the row type
   * @return a new instance that removes all virtual elements from the delegate SELECT
   */
  public static CqnSelect removeVirtualElements(CqnSelect select, CdsStructuredType rowType) {
    Modifier modifier = new Modifier() {
      @Override
      public List<CqnSelectListItem> items(List<CqnSelectListItem> items) {
        return items.stream().filter(i -> !isVirtual(i)).collect(Collectors.toList());
      }

      @Override
      public List<CqnSelectListItem> groupBy(List<CqnSelectListItem> items) {
        return items.stream().filter(i -> !isVirtual(i)).collect(Collectors.toList());
      }

      @Override
      public List<CqnSortSpecification> orderBy(List<CqnSortSpecification> orderBy) {
        return orderBy.stream().filter(o -> !isVirtual(o.item())).collect(Collectors.toList());
      }

      boolean isVirtual(CqnSelectListItem i) {
        return i.isValue()
            && isVirtual(i.asValue());
      }

      boolean isVirtual(CqnSelectListValue slv) {
        CqnValue value = slv.value();
        return value.isRef()
            && CdsModelUtils.element(rowType, value.asRef()).isVirtual();
      }
    };
    // Virtual refs are removed from the select list, group by and order by alike.
    return SelectBuilder.copy(select, modifier, false);
  }

  public static Stream<CqnExpand> toManyExpands(CdsStructuredType type,
      List<? extends CqnSelectListItem> items) {
    return items
        .stream()
        .filter(CqnSelectListItem::isExpand)
        .map(CqnSelectListItem::asExpand)
        .filter(e -> isOneToManyPath(type, e.ref().segments()));
  }

  /**
   * Gets the target of the given {@link CqnSelect select} if its source is a reference.
   * The where clause is mapped to the filter of the target segment of the reference.
   *
   * @param select the select to get the target from
   * @return the target reference or <code>null</code> if the source is no reference
   */
  public static CqnStructuredTypeRef targetRef(CqnSelect select) {
    if (select.from().isRef()) {
      // The ref segments are copied, so setting the filter leaves the select unchanged.
      StructuredType<?> ref = CQL.to(RefSegmentImpl.copy(select.ref().segments()));
      select.where().ifPresent(w -> {
        Optional<CqnPredicate> targetFilter = select.ref().targetSegment().filter();
        // The where clause is ANDed with any existing filter of the target segment; TRUE fills in
        // when there is none.
        ref.filter(CQL.and(targetFilter.orElse(CqnBoolLiteral.TRUE), w));
      });
      return ref.asRef();
    }
    // For subquery sources there is no target ref, so null is returned.
    return null;
  }

  /**
   * Checks if the given predicate contains a path expression, i.e. an element reference
   * with more than one segment.
   *
   * @param pred the predicate to check
   * @return if there is a path expression inside the predicate
   */
  public static boolean containsPathExpression(Optional<CqnPredicate> pred) {
    AtomicBoolean hasPath = new AtomicBoolean();
    pred.ifPresent(p -> p.accept(new CqnVisitor() {
      @Override
      public void visit(CqnElementRef ref) {
        // A ref with more than one segment counts as a path expression.
        if (ref.segments().size() > 1) {
          hasPath.set(true);
        }
      };
    }));
    return hasPath.get();
  }

  /**
   * Reduces the given statement to its basic statement form:
   *
   * <ul>
   * <li>
   * Replaces each literal to a constant marker</li>
   * <li>
   * Replaces exists subqueries filter with anonymized queries</li>
   * </ul>
   * <p>
   * E.g.
   *
   * <pre>{@code
   * SELECT from __
   * WHERE a = ? AND b = ? AND EXISTS(
   *     SELECT from __ where c = ? OR d = ?
   * ) AND e = ?
   * }</pre>
   *
   * @param select the select to anonymize
   */
  public static CqnSelect anonymizeStatement(CqnSelect select) {
    return CQL.copy(select, new Modifier() {

      @Override
      public CqnValue literal(CqnLiteral<?> literal) {
        // Every literal becomes the same marker, so statements that differ only in literal values
        // give equal results.
        return ANONYM_MARKER;
      }

      @Override
      public Predicate exists(Select<?> subQuery) {
        return CQL.exists(anonymizeStatement(subQuery));
      }

      @Override
      public CqnStructuredTypeRef ref(StructuredTypeRef ref) {
        // Exists filters on ref segments are replaced in place with anonymized subqueries.
        ref.segments().forEach(segment -> segment.filter().ifPresent(filter -> {
          if (filter instanceof ExistsSubQuery) {
            CqnSelect query = ((ExistsSubQuery) filter).subquery().query();
            segment.filter(new ExistsSubQuery(anonymizeStatement(query)));
          }
        }));

        return ref;
      }
    });
  }
}
