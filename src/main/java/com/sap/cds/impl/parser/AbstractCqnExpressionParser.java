package com.sap.cds.impl.parser;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnMatchPredicate.Quantifier;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Parses a token list into a predicate: "or" binds weaker than "and", which binds weaker than
 * "not"; parentheses and xpr tokens group. Subclasses parse the single predicates.
 */
public abstract class AbstractCqnExpressionParser {

  /**
   * The list is replaced by an xpr's inner list while that xpr is parsed; primary puts the outer
   * list back.
   */
  protected LinkedList<CqnToken> tokens;
  protected CqnToken aheadToken;
  /**
   * pos indexes tokens, and aheadToken is the token at pos or null past the end. reset keeps the
   * two in step.
   */
  protected int pos;

  public CqnPredicate parsePredicate(Stream<CqnToken> tokens) {
    return parsePredicate(tokens.collect(Collectors.toList()));
  }

  /**
   * An empty token list yields null; any token left after a full predicate is a syntax error.
   */
  public CqnPredicate parsePredicate(List<CqnToken> list) {
    if (list.isEmpty()) {
      return null;
    }
    // The list is copied, so the caller's list is never the one being parsed.
    this.tokens = new LinkedList<>(list);
    aheadToken = tokens.getFirst();
    pos = 0;
    CqnPredicate pred = or();
    // Tokens left after a complete predicate, e.g. "a = 1 b", are a syntax error.
    if (aheadToken != null) throw unexpected();
    return pred;
  }

  protected abstract CqnPredicate predicate();

  private CqnPredicate or() {
    List<CqnPredicate> preds = new ArrayList<>();
    preds.add(and());
    while (is("or")) {
      preds.add(and());
    }
    // A single operand is returned without a wrapper. For example, "a or b and c" gives or(a,
    // and(b, c)).
    return preds.size() == 1 ? preds.get(0) : CQL.or(preds);
  }

  private CqnPredicate and() {
    List<CqnPredicate> preds = new ArrayList<>();
    preds.add(not());
    while (is("and")) {
      preds.add(not());
    }
    return preds.size() == 1 ? preds.get(0) : CQL.and(preds);
  }

  private CqnPredicate not() {
    if (is("not")) {
      // This must be checked before the recursion, which consumes the exists token.
      boolean exists = peek("exists");
      CqnPredicate pred = not();
      // "not exists ref[not p]" is how a match of all writes itself
      if (exists && pred instanceof CqnMatchPredicate
          && ((CqnMatchPredicate) pred).predicate().orElse(null) instanceof CqnNegation) {
        CqnMatchPredicate any = (CqnMatchPredicate) pred;
        // An any-match whose filter is negated, preceded by not, becomes an all-match of the inner
        // filter.
        return CQL.match(any.ref(), ((CqnNegation) any.predicate().get()).predicate(), Quantifier.ALL);
      }
      return CQL.not(pred);
    }
    return primary();
  }

  /**
   * A parenthesis or xpr token groups a predicate only if a connective, a closing parenthesis or
   * the end follows; otherwise it is read again as part of a value, e.g. "(a + b) = c".
   */
  private CqnPredicate primary() {
    LinkedList<CqnToken> outer = tokens;
    // List and position are saved so that a failed group attempt can back off to this token.
    int start = pos;
    try {
      CqnPredicate pred = null;
      if (is("(")) {
        pred = or();
        expect(")");
      } else if (isXpr() && !isPredicate()) {
        // This call switches tokens to the inner list. An empty inner list gives null, so the
        // token is read again as a value. start + 1 steps past the xpr token in the outer list.
        pred = parsePredicate(getXpr().xpr());
        reset(outer, start + 1);
      }
      // For example, "(a + b) = c" parses the group but finds "=" next, so it falls back.
      if (pred != null && (aheadToken == null || peek("and", "or", ")"))) {
        return pred;
      }
    } catch (CqnSyntaxException e) {
      // not a predicate group
    }
    // This is also reached after a syntax error inside a group; the tokens are read again from the
    // start.
    reset(outer, start);
    return predicate();
  }

  private void reset(LinkedList<CqnToken> list, int position) {
    tokens = list;
    pos = position;
    // Past the end aheadToken is null, which hasNext and peek read as the end.
    aheadToken = pos < tokens.size() ? tokens.get(pos) : null;
  }

  protected boolean hasNext() {
    return aheadToken != null;
  }

  protected void nextToken() {
    reset(tokens, pos + 1);
  }

  /**
   * Whether the next token is one of the given plains, ignoring case; the token is not consumed.
   */
  protected boolean peek(String... plains) {
    if (aheadToken instanceof CqnPlain) {
      String plain = ((CqnPlain) aheadToken).plain();
      return Arrays.stream(plains).anyMatch(plain::equalsIgnoreCase);
    }
    return false;
  }

  /**
   * Consumes the next token if it is one of the given plains, ignoring case.
   */
  protected boolean is(String... plains) {
    if (peek(plains)) {
      nextToken();
      return true;
    }
    return false;
  }

  protected void expect(String plain) {
    if (!is(plain)) {
      // The position counts within the current list, which is the inner list while an xpr is
      // parsed.
      throw new CqnSyntaxException(
          "Expected '" + plain + "' at position " + pos + " but found " + aheadToken);
    }
  }

  protected CqnSyntaxException unexpected() {
    if (aheadToken == null) {
      return new CqnSyntaxException("Unexpected end of expression");
    }
    return new CqnSyntaxException("Unexpected token " + aheadToken + " at position " + pos);
  }

  /**
   * Consumes the next token if it is of the given type, else throws a syntax error.
   */
  protected <T> T get(Class<T> type) {
    if (!type.isInstance(aheadToken)) {
      throw unexpected();
    }
    T token = type.cast(aheadToken);
    nextToken();
    return token;
  }

  protected boolean isPlain() {
    return aheadToken instanceof CqnPlain;
  }

  protected CqnPlain getPlain() {
    return get(CqnPlain.class);
  }

  protected boolean isRef() {
    return aheadToken instanceof CqnReference;
  }

  protected boolean isList() {
    return aheadToken instanceof CqnListValue;
  }

  protected CqnListValue getList() {
    return get(CqnListValue.class);
  }

  protected boolean isXpr() {
    return aheadToken instanceof CqnExpression;
  }

  protected CqnExpression getXpr() {
    return get(CqnExpression.class);
  }

  protected boolean isPredicate() {
    return aheadToken instanceof CqnPredicate;
  }

  protected CqnPredicate getPredicate() {
    return get(CqnPredicate.class);
  }

  protected CqnValue getValue() {
    return get(CqnValue.class);
  }
}
