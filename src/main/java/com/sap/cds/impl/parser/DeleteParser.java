/*
 * Parses a CQN DELETE document into a Delete statement. Only the "DELETE" member is kept; its
 * "from" becomes the target ref and its "where" becomes the predicate.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.DeleteBuilder;

public class DeleteParser {

  private final JsonNode delete;

  private DeleteParser(JsonNode node) {
    delete = node.get("DELETE");
  }

  public static DeleteParser of(String cqn) {
    return new DeleteParser(CqnParser.getDocumentContext(cqn));
  }

  public static Delete<StructuredType<?>> parse(String cqn) {
    return of(cqn).parse();
  }

  public Delete<StructuredType<?>> parse() {
    // The target ref is parsed before the predicate because the builder has to be created from it.
    CqnStructuredTypeRef ref = TokenParser.ref(delete.get("from"));
    return DeleteBuilder.from(ref).where(where());
  }

  private CqnPredicate where() {
    return ExpressionParser.parsePredicate(delete.get("where"));
  }
}
