/*
 * Static entry points that turn CQN JSON into tokens, expressions or predicates. Arrays are
 * converted element by element with TokenParser; predicates are then parsed by ExprParser, while a
 * single non-array node is turned into one token and built by ExpressionBuilder. Null input gives
 * null, or an empty list from parseTokens.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.collect.Lists;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnToken;

import java.util.List;

public class ExpressionParser {

  private ExpressionParser() {}

  public static CqnExpression parseExpression(ArrayNode xpr) {
    if (xpr != null) {
      return ExpressionBuilder.create(parseTokens(xpr)).xpr();
    }

    return null;
  }

  /**
   * Every failure, including the cast when the text is not a JSON array, is wrapped into a
   * CqnSyntaxException naming the input.
   */
  public static CqnPredicate parsePredicate(String cqnExpr) {
    try {
      ArrayNode expr = (ArrayNode) CqnParser.getDocumentContext(cqnExpr);
      return parsePredicate(expr);
    } catch (Exception ex) {
      throw new CqnSyntaxException("Error parsing " + cqnExpr, ex);
    }
  }

  /**
   * Expects the text of a JSON array; only JSON syntax errors are wrapped, by getDocumentContext.
   */
  public static List<CqnToken> parseTokens(String cqnExpr) {
    ArrayNode expr = (ArrayNode) CqnParser.getDocumentContext(cqnExpr);
    return parseTokens(expr);
  }

  public static CqnPredicate parsePredicate(JsonNode expr) {
    if (expr == null) {
      return null;
    }

    if (expr.isArray()) {
      // A fresh ExprParser is created per call because its token cursor is instance state.
      return new ExprParser().parsePredicate(parseTokens((ArrayNode) expr));
    } else {
      return ExpressionBuilder.create(TokenParser.parse(expr)).predicate();
    }
  }

  public static List<CqnToken> parseTokens(ArrayNode arrayNode) {
    List<CqnToken> tokens = Lists.newArrayList();
    if (arrayNode != null) {
      arrayNode.forEach(n -> tokens.add(TokenParser.parse(n)));
    }

    return tokens;
  }
}
