/*
 * Recursive-descent parser that builds values and predicates from tokens that have already been
 * parsed. Arithmetic follows the usual precedence: + and - in valueExpression, * and / in
 * valueTerm, unary signs in valueFactor, and parentheses, nested xpr tokens and single values in
 * valuePrimary. predicate() recognises ready-made predicates, exists, stand-alone boolean
 * functions and comparison operators, and hands other operators to ExpressionBuilder. All methods
 * share the inherited cursor (tokens, aheadToken, pos), so each consumes tokens strictly in order.
 */
package com.sap.cds.impl.parser;

import com.sap.cds.impl.builder.model.ArithmeticExpr;
import com.sap.cds.impl.builder.model.ArithmeticNegation;
import com.sap.cds.impl.builder.model.BetweenPredicate;
import com.sap.cds.impl.builder.model.ComparisonPredicate;
import com.sap.cds.impl.builder.model.CqnNull;
import com.sap.cds.impl.builder.model.ExistsSubQuery;
import com.sap.cds.impl.builder.model.InPredicate;
import com.sap.cds.impl.builder.model.MatchPredicate;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSubQuery;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ExprParser extends AbstractCqnExpressionParser {

  public CqnValue parseValue(Stream<CqnToken> tokens) {
    return parseValue(tokens.collect(Collectors.toList()));
  }

  /**
   * An empty list yields null; otherwise the cursor is reset to the first token, and any token
   * left over after one complete value is a syntax error.
   */
  public CqnValue parseValue(List<CqnToken> list) {
    if (list.isEmpty()) {
      return null;
    }
    this.tokens = new LinkedList<>(list);
    aheadToken = tokens.getFirst();
    pos = 0;
    CqnValue value = value();
    if (aheadToken != null) throw unexpected();
    return value;
  }

  private CqnValue value() {
    return valueExpression();
  }

  /**
   * Left-associative: each loop pass wraps the accumulated value, so "a - b - c" becomes (a - b) -
   * c.
   */
  private CqnValue valueExpression() {
    CqnValue expr = valueTerm();
    while (peek("+", "-")) {
      if (is("+")) {
        expr = ArithmeticExpr.plus(expr, valueTerm());
      } else if (is("-")) {
        expr = ArithmeticExpr.minus(expr, valueTerm());
      }
    }
    return expr;
  }

  /**
   * Binds tighter than + and -: in "a + b * c", valueTerm consumes "b * c" before the outer loop
   * sees "+", giving a + (b * c).
   */
  private CqnValue valueTerm() {
    CqnValue term = valueFactor();
    while (peek("*", "/")) {
      if (is("*")) {
        term = ArithmeticExpr.times(term, valueFactor());
      } else if (is("/")) {
        term = ArithmeticExpr.dividedBy(term, valueFactor());
      }
    }
    return term;
  }

  private CqnValue valueFactor() {
    // A leading "+" is consumed and has no effect; a "-" negates the following factor recursively,
    // so "- - x" nests two negations.
    if (is("+")) {}
    if (is("-")) {
      return ArithmeticNegation.negate(valueFactor());
    }
    return valuePrimary();
  }

  private CqnValue valuePrimary() {
    if (isXpr()) {
      // A nested xpr token is parsed by a fresh parser so the current token position is untouched;
      // the xpr's cast is carried over.
      CqnExpression xpr = getXpr();
      CqnValue expr = new ExprParser().parseValue(xpr.xpr());
      return xpr.type().isPresent() ? ((Value<?>) expr).type(xpr.type().get()) : expr;
    } else if (is("(")) {
      CqnValue expr = valueExpression();
      expect(")");
      return expr;
    }
    return getValue();
  }

  @Override
  protected CqnPredicate predicate() {
    if (isPredicate()) {
      return getPredicate();
    } else if (is("exists")) {
      return exists();
    }

    CqnValue value = value();
    // A function value followed by nothing, "and", "or" or ")" is treated as a boolean function
    // call instead of the left side of a comparison.
    if (value instanceof CqnFunc && (!hasNext() || peek("and", "or", ")"))) {
      // a function standing alone is a boolean function call
      return CQL.booleanFunc(((CqnFunc) value).func(), ((CqnFunc) value).args());
    }
    CqnPlain plain = getPlain();

    // Operators are matched in lower case using Locale.US, so "IS" or "Between" are recognised
    // regardless of the default locale.
    switch (plain.plain().toLowerCase(Locale.US)) {
      case "=":
        return comparison(value, CqnComparisonPredicate.Operator.EQ);
      case ">":
        return comparison(value, CqnComparisonPredicate.Operator.GT);
      case "<":
        return comparison(value, CqnComparisonPredicate.Operator.LT);
      case ">=":
        return comparison(value, CqnComparisonPredicate.Operator.GE);
      case "<=":
        return comparison(value, CqnComparisonPredicate.Operator.LE);
      case "<>":
        return comparison(value, CqnComparisonPredicate.Operator.NE);
      case "is":
        return isNullOrValue(value, CqnComparisonPredicate.Operator.IS);
      case "in":
        return in(value);
      case "between":
        return between(value);
      default:
        // fallback: create expression parser and build predicate
        List<CqnToken> tokens = new ArrayList<>();
        tokens.add(value);
        tokens.add(plain);
        while (hasNext() && !peek("and") && !peek("or") && !peek(")")) {
          tokens.add(aheadToken);
          nextToken();
        }
        return ExpressionBuilder.create(tokens).predicate();
    }
  }

  /**
   * For a ref, all segments but the last are kept and the last is rebuilt from lastSegment()
   * without its filter; the target segment's filter becomes the match predicate, so "exists
   * author[name = 'x']" becomes an any-match on author with name = 'x'.
   */
  private CqnPredicate exists() {
    if (isRef()) {
      CqnReference ref = get(CqnReference.class);
      int n = ref.segments().size();
      List<CqnReference.Segment> segments = new ArrayList<>(ref.segments().subList(0, n - 1));
      segments.add(RefSegmentImpl.refSegment(ref.lastSegment()));
      CqnStructuredTypeRef typeRef = StructuredTypeRefImpl.typeRef(segments);

      CqnPredicate predicate = ref.targetSegment().filter().orElse(null);
      return MatchPredicate.any(typeRef, predicate);
    } else {
      return new ExistsSubQuery(getSelect());
    }
  }

  /**
   * Accepts either a subquery token, whose query is unwrapped before advancing, or a select token
   * taken directly.
   */
  private CqnSelect getSelect() {
    if (aheadToken instanceof CqnSubQuery) {
      CqnSelect select = ((CqnSubQuery) aheadToken).query();
      nextToken();
      return select;
    }

    return get(CqnSelect.class);
  }

  /**
   * Covers "is [not] null" and "is [not] value"; "not" is expressed by negating an IS predicate,
   * and a plain token after "is" must be "null".
   */
  private CqnPredicate isNullOrValue(CqnValue value, CqnComparisonPredicate.Operator is) {
    boolean negate = false;
    if (is("not")) {
      negate = true;
    }

    CqnValue rhs;
    if (isPlain()) {
      expect("null");
      rhs = CqnNull.getInstance();
    } else {
      rhs = getValue();
    }
    Predicate pred = ComparisonPredicate.pred(value, CqnComparisonPredicate.Operator.IS, rhs);
    if (negate) {
      pred = pred.not();
    }
    return pred;
  }

  /**
   * The "and" here is consumed as part of between, so "x between 1 and 5" is not split into a
   * logical conjunction.
   */
  private CqnPredicate between(CqnValue value) {
    CqnValue low = getValue();
    expect("and");
    CqnValue high = getValue();

    return BetweenPredicate.between(value, low, high);
  }

  /**
   * Accepts a list token directly, or a parenthesised comma-separated sequence such as "( 1 , 2 ,
   * 3 )" whose closing ")" is required.
   */
  private CqnPredicate in(CqnValue value) {
    if (isList()) {
      return InPredicate.in(value, getList().values());
    }
    expect("(");

    List<CqnValue> vs = new ArrayList<>();
    vs.add(getValue());
    while (is(",")) {
      vs.add(getValue());
    }

    if (!is(")")) {
      throw new CqnSyntaxException("Missing closing parenthesis");
    }

    return InPredicate.in(value, vs.stream());
  }

  private CqnPredicate comparison(
      CqnValue lhs, com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator op) {
    // The right side is a full arithmetic value, so "a = b + 1" compares a with b + 1.
    return ComparisonPredicate.pred(lhs, op, value());
  }
}
