/*
 * Converts CQN JSON nodes into query tokens: plain strings, null, parameters, element and entity
 * references, literals, lists, function calls, expressions, joins and nested queries. parse
 * dispatches on the JSON node type, parseValue on which key an object carries, and source on the
 * keys allowed in a from clause. Predicates and expressions go to ExpressionParser. Nested SELECT
 * objects are re-serialized and parsed by SelectParser, which calls back here, so parsing is
 * mutually recursive. All methods are static and keep no state besides the logger.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.google.common.collect.Lists;
import com.sap.cds.CdsException;
import com.sap.cds.impl.builder.model.ContainmentTest;
import com.sap.cds.impl.builder.model.CqnNull;
import com.sap.cds.impl.builder.model.CqnParam;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.Join;
import com.sap.cds.impl.builder.model.ListValue;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.builder.model.ScalarFunctionCall;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnJoin;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.reader.model.CdsConstants;
import com.sap.cds.util.CdsTypeUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenParser {

    private static final Logger logger = LoggerFactory.getLogger(TokenParser.class);

    /**
     * Prefix of the syntax errors raised for nodes that no branch accepts; the offending node's
     * JSON is appended.
     */
    public static final String INVALID_CQN = "invalid CQN: ";

    private TokenParser() {}

    /**
     * A JSON string is a plain token unless it reads "null" in any letter case, which gives the
     * shared null token. An object is a subquery, a join or a value, checked in that order.
     * Arrays, numbers and other node types are rejected.
     */
    public static CqnToken parse(JsonNode node) {
        switch (node.getNodeType()) {
            case STRING:
                {
                    String plain = node.asText();
                    if ("null".equalsIgnoreCase(plain)) {
                        return CqnNull.getInstance();
                    }
                    return CqnPlainImpl.plain(plain);
                }
            case OBJECT:
                {
                    if (node.has("SELECT")) {
                        // The node is re-serialized so SelectParser can parse it from its own
                        // string entry point.
                        return SelectParser.parse(node.toString());
                    }
                    if (node.has("join")) {
                        return join(node);
                    }
                    return parseValue(node);
                }
            default:
                throw new CqnSyntaxException(INVALID_CQN + node);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends CqnValue> T parseValue(JsonNode node) {
        // The first matching key wins. A parameter is tested before "ref" because it also carries
        // one, so {"ref":["id"],"param":true} becomes parameter id. Value and function nodes apply
        // their cast inside value and func.
        if (isParam(node)) {
            return (T) cast(node, param(node));
        }
        if (node.has("ref")) {
            return (T) cast(node, elementRef(node));
        }
        if (node.has("val")) {
            return (T) value(node);
        }
        if (node.has("xpr")) {
            return (T) cast(node, xpr(node));
        }
        if (node.has("func")) {
            return (T) func(node);
        }
        if (node.has("list")) {
            return (T) list(node);
        }
        if (node.getNodeType() == JsonNodeType.STRING) {
            return (T) CqnPlainImpl.plain(node.asText());
        }

        throw new CqnSyntaxException(INVALID_CQN + node);
    }

    /**
     * Applies a "cast" to the value and returns the typed value, which for a shared constant is a
     * new instance. The cast assumes the value is a Value; the cast type name is set as written
     * without checking.
     */
    @SuppressWarnings("unchecked")
    private static <V extends CqnValue> V cast(JsonNode node, V value) {
        if (node.has("cast")) {
            return (V) ((Value<?>) value).type(node.get("cast").get("type").asText());
        }
        return value;
    }

    private static boolean isParam(JsonNode node) {
        // booleanValue is true only for a JSON boolean true, so a missing key or a text "true"
        // both mean not a parameter.
        return node.has("param") && node.get("param").booleanValue();
    }

    private static CqnParameter param(JsonNode objNode) {
        // The parameter name is the text of the first ref entry; any further entries are ignored.
        return CqnParam.param(objNode.get("ref").get(0).asText());
    }

    /** Creates a {@code CqnValue} token from a JSON value node. */
    private static CqnValue value(JsonNode node) {
        CqnValue literal;
        // A "literal" key asks for conversion to a named type; without it, the JSON node type
        // alone decides the Java type.
        if (node.has("literal")) {
            literal = literalTypeVal(node);
        } else {
            literal = jsonTypeVal(node);
        }

        return cast(node, literal);
    }

    /** Creates a list token {@code CqnValue} from a JSON list node. */
    public static CqnValue list(JsonNode objNode) {
        ArrayNode jsonArray = (ArrayNode) objNode.get("list");
        List<CqnValue> values = new ArrayList<>(jsonArray.size());

        // Each element must be a parameter or a val node, each with its own optional cast, and
        // document order is kept.
        for (JsonNode node : jsonArray) {
            if (isParam(node)) {
                values.add(cast(node, param(node)));
            } else {
                values.add(value(node));
            }
        }

        return ListValue.of(values);
    }

    /** Creates a value token from a JSON ValueNode. */
    private static Value<?> jsonTypeVal(JsonNode node) {
        JsonNode value = node.get("val");

        // Text maps to String, a number to the Number subtype Jackson holds, and a boolean to
        // Boolean. JSON null maps to the shared null token, and arrays and objects are rejected.
        switch (value.getNodeType()) {
            case STRING:
                {
                    // double quoted string are typically parsed to String objects
                    return LiteralImpl.val(value.asText());
                }
            case NUMBER:
                {
                    return LiteralImpl.val(value.numberValue());
                }
            case BOOLEAN:
                {
                    return LiteralImpl.val(value.asBoolean());
                }
            case NULL:
                {
                    return CqnNull.getInstance();
                }
            default:
                throw new CqnSyntaxException(INVALID_CQN + value);
        }
    }

    /** Creates a literal value token from a JSON ValueNode */
    private static Value<?> literalTypeVal(JsonNode node) {
        String literalType = node.get("literal").asText();
        JsonNode value = node.get("val");

        // Date, time, timestamp and number literals are converted from their JSON text, so
        // {"val":"12.50","literal":"number"} is parsed as DECIMAL; "x" and "hex" both map to
        // BINARY.
        switch (literalType) {
            case "timestamp":
                return LiteralImpl.val(value(value, CdsBaseType.TIMESTAMP));
            case "time":
                return LiteralImpl.val(value(value, CdsBaseType.TIME));
            case "date":
                return LiteralImpl.val(value(value, CdsBaseType.DATE));
            case "number":
                return LiteralImpl.val(value(value, CdsBaseType.DECIMAL));

            case "x":
            case "hex":
                return LiteralImpl.val(value(value, CdsBaseType.BINARY));

            case "boolean":
            case "string":
                // Boolean and string literals keep the JSON-derived value and only check it
                // against the declared name, so {"val":true,"literal":"string"} throws unless the
                // literal's type short name is "string".
                var jsonTypeVal = jsonTypeVal(node);
                checkTypeCompatability(jsonTypeVal.asLiteral(), literalType, value.asText());
                return jsonTypeVal;
            case "null":
                // A null literal goes through the JSON path with no type check.
                return jsonTypeVal(node);
            default:
                throw new CqnSyntaxException("Invalid CQN literal type: " + literalType);
        }
    }

    private static void checkTypeCompatability(
            CqnLiteral<?> cqnLiteral, String literalType, String value) {
        // A literal without a CDS type cannot be compared and is rejected outright.
        String cqnLiteralType =
                cqnLiteral
                        .type()
                        .orElseThrow(
                                () -> new CqnSyntaxException("CDS type not set for: " + cqnLiteral));
        if (!literalType.equals(CdsTypeUtils.cdsTypeShortName(cqnLiteralType))) {
            throw new CqnSyntaxException(
                    MessageFormat.format(
                            "Value {0} cannot be converted to type {1}", value, literalType));
        }
    }

    /** Creates a function {@code CqnValue} token from a JSON FuncNode. */
    public static CqnFunc func(JsonNode node) {
        // The original spelling is kept for generic calls; only the switch compares a lowercased
        // copy, made with Locale.US so the match does not depend on the default locale.
        String name = node.get("func").asText();

        CqnFunc func = null; // => avoid that type is Value<?> => unchecked warnings
        if (node.has("args")) {
            ArrayNode jsonArray = (ArrayNode) node.get("args");
            CqnValue[] args = new CqnValue[jsonArray.size()];

            int i = 0;
            // Arguments are parsed in order with the full parseValue dispatch, so nested
            // functions, refs and parameters are allowed.
            for (JsonNode arg : jsonArray) {
                args[i] = parseValue(arg);
                i++;
            }

            switch (name.toLowerCase(Locale.US)) {
                case "startswith":
                    // These three read the first two arguments. An optional third must be a
                    // boolean literal whose value is passed as the flag, and it counts as false
                    // when absent. Example:
                    // {"func":"CONTAINS","args":[{"ref":["title"]},{"val":"x"},{"val":true}]}
                    // passes true.
                    func = ContainmentTest.startsWith(args[0], args[1], args.length > 2 && args[2].asLiteral().asBoolean().value());
                    break;
                case "contains":
                    {
                        if (args.length < 3) {
                            func = ContainmentTest.contains(args[0], args[1]);
                        } else {
                            boolean caseInsensitive = args[2].asLiteral().asBoolean().value();
                            func =
                                    ContainmentTest.contains(
                                            args[0], args[1], caseInsensitive);
                        }
                        break;
                    }
                case "endswith":
                    func = ContainmentTest.endsWith(args[0], args[1], args.length > 2 && args[2].asLiteral().asBoolean().value());
                    break;
                default:
                    // Any other name becomes a scalar function call with its original spelling and
                    // all parsed arguments.
                    func = ScalarFunctionCall.create(name, args);
            }
        } else {
            // Without an "args" key, the call has no arguments.
            func = ScalarFunctionCall.create(name);
        }

        // A cast on the function node is applied after the call is built.
        return cast(node, func);
    }

    /** Creates an expression token from a JSON xpr node. */
    public static CqnExpression xpr(JsonNode node) {
        JsonNode xprNode = node.get("xpr");
        // ExpressionParser turns the array's tokens into an expression; any other JSON kind is
        // rejected.
        if (xprNode.isArray()) {
            return ExpressionParser.parseExpression((ArrayNode) xprNode);
        }

        throw new CqnSyntaxException("xpr must be an array");
    }

    /**
     * Converts the given JSON value node data into a Java object of given CDS type. A JSON null
     * is converted to null.
     */
    public static Object value(JsonNode value, CdsBaseType type) {
        // Scalar nodes are converted through their text, so JSON 12.5 and "12.5" give the same
        // result for a given type. Conversion errors are rethrown as syntax errors with the same
        // message.
        switch (value.getNodeType()) {
            case STRING:
            case NUMBER:
            case BOOLEAN:
                {
                    String txt = value.asText();
                    try {
                        return CdsTypeUtils.parse(type, txt);
                    } catch (CdsDataException ex) {
                        throw new CqnSyntaxException(ex.getMessage(), ex);
                    }
                }
            case NULL:
                {
                    return null;
                }
            default:
                throw new CqnSyntaxException(INVALID_CQN + value);
        }
    }

    /**
     * Converts the default value into a Java object of given CDS type.
     * <p>
     * <b>Note:</b> Currently only parameters of simple types with simple(literal) assignments are
     * supported.
     *
     * @return the default value
     */
    public static Object defaultValue(JsonNode defValNode, CdsType type) {
        // A missing default node or type means there is no default value.
        if (defValNode == null || type == null) {
            return null;
        }

        // A simple type without "val" returns "$now" or null instead of failing; non-simple types
        // always throw.
        JsonNode valNode = defValNode.get("val");
        if (type.isSimple()) {
            if (valNode != null) {
                return value(valNode, type.as(CdsSimpleType.class).getType());
            }

            // without 'val' => {"ref": ["$now"]} is kept as "$now"; a function call is not supported
            return CdsConstants.$NOW.equals(defValNode.path("ref").path(0).asText()) ? CdsConstants.$NOW : null;
        }

        throw new CdsException(
                "Default values in parameters are not supported for type: "
                        + type.getQualifiedName());
    }

    public static StructuredTypeRef ref(JsonNode node) {
        // Segments are built first, then the optional "as" alias is set on the entity reference.
        StructuredTypeRef typeRef = StructuredTypeRefImpl.typeRef(segments(node));

        if (node.has("as")) {
            typeRef.as(node.get("as").asText());
        }

        return typeRef;
    }

    /** Creates a {@code CqnElementRef} token from a JSON RefNode. */
    public static CqnElementRef elementRef(JsonNode objNode) {
        // Unlike ref, no alias is read here; column aliases are set in
        // SelectParser.selectListValue.
        return ElementRefImpl.element(segments(objNode));
    }

    private static List<CqnReference.Segment> segments(JsonNode objNode) {
        if (objNode.has("ref")) {
            List<CqnReference.Segment> refObjects = Lists.newArrayList();

            ArrayNode jsonArray = (ArrayNode) objNode.get("ref");
            // Text entries become plain segments and objects become segments with an optional
            // filter, e.g. {"ref":["Books",{"id":"author","where":[...]}]} gives two segments.
            for (JsonNode node : jsonArray) {
                if (node.isTextual()) {
                    refObjects.add(RefSegmentImpl.refSegment(node.asText()));
                } else {
                    refObjects.add(parseExpRefObject(node));
                }
            }

            return refObjects;
        } else {
            // A node without "ref" is logged and turned into a single segment built from its text.
            logger.warn("The ObjectNode is not a reference: {}", objNode);

            List<CqnReference.Segment> refObjects = Lists.newArrayList();
            refObjects.add(RefSegmentImpl.refSegment(objNode.asText()));

            return refObjects;
        }
    }

    private static CqnReference.Segment parseExpRefObject(JsonNode node) {
        RefSegment segment = RefSegmentImpl.refSegment(node.get("id").asText());
        if (node.has("where")) {
            segment.filter(ExpressionParser.parsePredicate(node.get("where")));
        }
        return segment;
    }

    /**
     * Creates a {@code CqnSource} token from a JSON join node.
     *
     * @return cqn source
     */
    public static CqnJoin join(JsonNode from) {
        // The left and right sources are read from args positions 0 and 1 through source, so
        // nested joins and subqueries recurse; without "on", the predicate stays null.
        CqnJoin.Type type = CqnJoin.Type.joinType(from.get("join").asText());

        ArrayNode args = (ArrayNode) from.get("args");
        CqnSource left = source(args.get(0));
        CqnSource right = source(args.get(1));

        CqnPredicate joinPredicate = null;
        if (from.has("on")) {
            joinPredicate = ExpressionParser.parsePredicate(from.get("on"));
        }

        return new Join(type, left, right, joinPredicate);
    }

    static CqnSource source(JsonNode src) {
        // Keys are checked in the order ref, join, SELECT, so a node carrying both ref and join is
        // read as a reference.
        if (src.has("ref")) {
            return TokenParser.ref(src);
        }

        if (src.has("join")) {
            return TokenParser.join(src);
        }

        if (src.has("SELECT")) {
            return SelectParser.parse(src.toString());
        }

        throw new CqnSyntaxException(INVALID_CQN + src);
    }
}
