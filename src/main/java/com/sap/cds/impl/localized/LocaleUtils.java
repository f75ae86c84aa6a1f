/*
 * Builds "localized"-prefixed entity names, renders a locale as a string, and decides whether an
 * entity or a query needs localized handling. collateClauseIsNeeded combines two private checks.
 * The first is a recursive scan for where, group by and having clauses and infix filters, which
 * descends into a select's subquery source. The second is a visitor that looks for a sort item
 * referring to a String-typed element of the select's target type. The methods share no state;
 * each sort check creates its own visitor, which holds its own flag.
 */
package com.sap.cds.impl.localized;

import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;

import java.util.Collection;
import java.util.Locale;
import java.util.Optional;

/** Helper to create locale prefixed entity names and check if an entity should be localized. */
public class LocaleUtils {

  private LocaleUtils() {}

  private static final String LOCALIZED_PREFIX = "localized";

  /**
   * The qualified name follows the prefix and a dot, e.g. qualified name "my.Books" gives
   * "localized.my.Books".
   */
  public static String localizedEntityName(CdsEntity entity) {
    return LOCALIZED_PREFIX + "." + entity.getQualifiedName();
  }

  public static String localizedEntityName(String entity) {
    return LOCALIZED_PREFIX + "." + entity;
  }

  /**
   * Only the language code is inserted between prefix and name, e.g. a German locale and "Books"
   * give "localized.de.Books"; country and extensions are not used.
   */
  public static String localizedEntityName(String entity, Locale locale) {
    return LOCALIZED_PREFIX + '.' + locale.getLanguage() + '.' + entity;
  }

  /**
   * Checks the prefix including the dot, so a name "localizedX.Books" does not count as localized.
   */
  public static boolean isLocalizedEntityName(String entity) {
    return entity.startsWith("localized.");
  }

  /**
   * Joins language, country and private-use extension with underscores, e.g. language "en",
   * country "US" and extension "abc" give "en_US_abc". An empty country is skipped, giving
   * "en_abc", and a null locale yields null.
   */
  public static String getLocaleString(Locale locale) {
    if (locale != null) {
      String localeStr = locale.getLanguage();
      String country = locale.getCountry();
      if (!country.isEmpty()) {
        localeStr += '_' + country;
      }

      // the private use extension 'x' is appended as an additional suffix
      String extension = locale.getExtension('x');

      if (extension != null && !extension.isEmpty()) {
        localeStr += '_' + extension;
      }

      return localeStr;
    }
    return null;
  }

  /**
   * Only an explicit cds.localized annotation with value false short-circuits; any other value or
   * no annotation falls through to the element check, which skips associations and calculated
   * elements.
   */
  public static boolean isLocalized(CdsEntity entity) {
    Optional<CdsAnnotation<Boolean>> localized = entity.findAnnotation("cds.localized");
    if (localized.isPresent() && Boolean.FALSE.equals(localized.get().getValue())) {
      return false;
    }
    return entity.concreteNonAssociationElements().anyMatch(CdsElement::isLocalized);
  }

  /**
   * Each ref is resolved against targetType; the result is true as soon as one resolved element is
   * localized, and false for an empty collection.
   */
  public static boolean hasLocalizedElements(
      CdsStructuredType targetType, Collection<ElementRef<?>> elementRefs) {
    return elementRefs.stream()
        .map(ref -> CdsModelUtils.element(targetType, ref))
        .anyMatch(CdsElement::isLocalized);
  }

  /**
   * True for a where clause (select, update or delete), a non-null non-empty group by or a having
   * clause (select only), or a filter on any ref segment. For a select from a subquery the same
   * check is repeated on that subquery.
   */
  private static boolean hasWhereGroupByOrHavingClause(CqnStatement statement) {
    boolean hasWhereClause;
    if (statement.isSelect()) {
      hasWhereClause = statement.asSelect().where().isPresent();
    } else if (statement.isUpdate()) {
      hasWhereClause = statement.asUpdate().where().isPresent();
    } else if (statement.isDelete()) {
      hasWhereClause = statement.asDelete().where().isPresent();
    } else {
      hasWhereClause = false;
    }

    boolean hasGroupByClause;
    boolean hasHavingClause;
    if (statement.isSelect()) {
      hasGroupByClause =
          statement.asSelect().groupBy() != null && !statement.asSelect().groupBy().isEmpty();
      hasHavingClause = statement.asSelect().having().isPresent();
    } else {
      hasGroupByClause = false;
      hasHavingClause = false;
    }

    boolean hasInfixFilter;
    // Non-selects and selects from a ref are scanned for segment filters; selects from any other
    // source skip this scan, so statement.ref() is only called when the source is a ref.
    if ((statement.isSelect() && statement.asSelect().from().isRef()) || !statement.isSelect()) {
      hasInfixFilter =
          statement.ref().segments().stream().anyMatch(segment -> segment.filter().isPresent());
    } else {
      hasInfixFilter = false;
    }

    if (hasWhereClause || hasGroupByClause || hasHavingClause || hasInfixFilter) {
      return true;
    }

    // Recursion happens only when the select's source is itself a select, so nested subqueries are
    // checked level by level.
    return statement.isSelect()
        && (statement.asSelect().from().isSelect()
            && hasWhereGroupByOrHavingClause(statement.asSelect().from().asSelect()));
  }

  private static boolean hasSortSpecWithStringElement(CdsModel model, CqnStatement statement) {
    if (!statement.isSelect()) {
      return false;
    }
    // The target type is resolved first because the visitor needs it to look up the element behind
    // each sort reference.
    CdsStructuredType targetType = CqnStatementUtils.targetType(model, statement.asSelect());
    StringTypedSortSpecVisitor visitor = new StringTypedSortSpecVisitor(targetType);
    statement.accept(visitor);
    return visitor.hasFoundStringTypedSortSpec();
  }

  /**
   * Without a locale this always returns false; with one, a filtering or grouping clause or
   * ordering by a String element requires a collation.
   */
  public static boolean collateClauseIsNeeded(
      CdsModel model, CqnStatement statement, Locale locale) {
    if (locale != null) {
      return hasWhereGroupByOrHavingClause(statement)
          || hasSortSpecWithStringElement(model, statement);
    }
    return false;
  }

  /**
   * Records whether any visited sort item refers to a String-typed element; the flag is never
   * reset, so one instance serves a single statement walk.
   */
  private static class StringTypedSortSpecVisitor implements CqnVisitor {

    private final CdsStructuredType targetType;

    public boolean hasFoundStringTypedSortSpec() {
      return foundStringTypedSortSpec;
    }

    private boolean foundStringTypedSortSpec = false;

    public StringTypedSortSpecVisitor(CdsStructuredType targetType) {
      this.targetType = targetType;
    }

    @Override
    public void visit(CqnSortSpecification sortSpec) {
      // The sort value is walked with an inner visitor that reacts only to element references, so
      // other value kinds are ignored.
      sortSpec
          .item()
          .value()
          .accept(
              new CqnVisitor() {

                @Override
                public void visit(CqnElementRef elementRef) {
                  // Once a String element has been found, later references are neither resolved
                  // nor allowed to overwrite the flag with false.
                  if (!foundStringTypedSortSpec) {
                    CdsElement element = CdsModelUtils.element(targetType, elementRef);
                    foundStringTypedSortSpec = element.getType().isSimpleType(CdsBaseType.STRING);
                  }
                }
              });
    }
  }
}
