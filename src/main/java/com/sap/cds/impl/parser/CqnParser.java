/*
 * Base for the CQN JSON parsers: it keeps one parsed JsonNode for subclasses and offers static
 * helpers built on a single Jackson ObjectMapper. That mapper is lenient, accepting unquoted field
 * names and single-quoted strings. Malformed JSON is turned into a CqnSyntaxException that carries
 * the offending text.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.ql.cqn.CqnSyntaxException;

import java.util.List;
import java.util.Map;

public abstract class CqnParser {

  /**
   * One shared mapper is used by all helpers; a configured Jackson ObjectMapper may be reused
   * across threads for reading and converting.
   */
  private static final ObjectMapper mapper =
      new ObjectMapper()
          .enable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES)
          .enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);

  /**
   * Type tokens keep the generic element types so convertValue produces maps and lists of maps
   * instead of plain nodes.
   */
  private static final TypeReference<List<Map<String, Object>>> LIST_OF_MAPS =
      new TypeReference<>() {};

  private static final TypeReference<Map<String, Object>> MAP = new TypeReference<>() {};

  protected final JsonNode cqn;

  protected CqnParser(JsonNode cqn) {
    this.cqn = cqn;
  }

  /**
   * Thanks to the lenient features, input such as {from: 'Books'} is accepted as well as strict
   * JSON.
   */
  protected static JsonNode getDocumentContext(String cqn) {
    try {
      return mapper.readTree(cqn);
    } catch (JsonProcessingException ex) {
      throw new CqnSyntaxException("Invalid CQN: " + cqn, ex);
    }
  }

  protected static Map<String, Object> map(JsonNode node) {
    return mapper.convertValue(node, MAP);
  }

  protected static List<Map<String, Object>> list(ArrayNode array) {
    return mapper.convertValue(array, LIST_OF_MAPS);
  }

  /**
   * The cast to the caller's node type is unchecked; asking for an ArrayNode when the text is an
   * object fails only at the caller's use site.
   */
  @SuppressWarnings("unchecked")
  protected static <T extends JsonNode> T parseJson(String json) {
    try {
      return (T) mapper.readTree(json);
    } catch (JsonProcessingException e) {
      throw new CqnSyntaxException("Invalid CQN: " + json, e);
    }
  }
}
