/*
 * Turns the JSON form of a CQN SELECT query into a Select statement through SelectBuilder. The
 * constructor parses the string once and keeps only the object under the "SELECT" key. parse()
 * then calls one reader per clause and feeds each result into the builder chain. Values,
 * references and sources go to TokenParser, and predicates go to ExpressionParser. TokenParser
 * calls back into parse(String) for nested SELECT objects, so subqueries recurse through this
 * class. The column, orderBy and limit parsing is reused for expand lists nested inside columns.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.google.common.collect.Lists;
import com.sap.cds.impl.builder.model.ExpandBuilder;
import com.sap.cds.impl.builder.model.LockImpl;
import com.sap.cds.impl.builder.model.SelectList;
import com.sap.cds.impl.builder.model.StructuredTypeImpl;
import com.sap.cds.impl.parser.builder.LimitBuilder;
import com.sap.cds.impl.parser.builder.SortSpecBuilder;
import com.sap.cds.impl.parser.search.SearchParser;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnNumericLiteral;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.SelectListValueBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class SelectParser {

    /**
     * The SELECT object; each clause reader looks up its own key on it, and the list clauses,
     * limit, distinct, count and forUpdate treat a missing key as empty or absent.
     */
    private final JsonNode select;

    private SelectParser(String cqn) {
        select = CqnParser.getDocumentContext(cqn).get("SELECT");
    }

    public static SelectParser of(String cqn) {
        return new SelectParser(cqn);
    }

    /**
     * Parses a CQN query string and creates the respective {@link Select} statement.
     *
     * @param cqn the query string
     * @return the select statement
     */
    public static Select<StructuredTypeImpl> parse(String cqn) {
        return of(cqn).parse();
    }

    /**
     * Parses the CQN query string of this parser and creates the respective {@link Select} statement.
     *
     * @return the select statement
     */
    public Select<StructuredTypeImpl> parse() {
        // The top-level "limit" node is passed in explicitly because limit(JsonNode) is shared
        // with expand lists.
        return SelectBuilder.from(from())
                .distinct(distinct())
                .count(count())
                .columns(columns())
                .excluding(excluding())
                .where(where())
                .search(search())
                .orderBy(orderBy())
                .limit(limit(select.get("limit")))
                .having(having())
                .groupBy(groupBy())
                .lockSelectedRows(rowLock());
    }

    protected CqnSource from() {
        return TokenParser.source(select.get("from"));
    }

    private List<CqnSelectListItem> groupBy() {
        // Jackson's withArray adds an empty array when the key is absent, so a query without
        // groupBy yields an empty list; each entry is parsed like a column, alias included.
        ArrayNode arrayNode = (ArrayNode) select.withArray("groupBy");
        List<CqnSelectListItem> tokens = Lists.newArrayList();
        for (JsonNode node : arrayNode) {
            tokens.add(selectListValue(node));
        }

        return tokens;
    }

    /**
     * A null node means no limit. Example: {"rows":{"val":10},"offset":{"val":20}} gives 10 rows
     * skipping 20; without "offset" only rows is set.
     */
    private CqnLimit limit(JsonNode limitNode) {
        if (limitNode == null) {
            return null;
        }

        if (!limitNode.has("rows")) {
            throw new CqnSyntaxException("Unsupported limit syntax, 'rows' is mandatory");
        }

        // The parsed value is cast to a numeric literal, so rows and offset must parse to numbers,
        // and they are narrowed to long.
        CqnNumericLiteral<?> limit = (CqnNumericLiteral<?>) TokenParser.parseValue(limitNode.get("rows"));
        LimitBuilder limitBuilder = LimitBuilder.rows(limit.value().longValue());

        if (limitNode.has("offset")) {
            CqnNumericLiteral<?> offset = (CqnNumericLiteral<?>) TokenParser.parseValue(limitNode.get("offset"));
            limitBuilder.offset(offset.value().longValue());
        }

        return limitBuilder.build();
    }

    private boolean distinct() {
        return readBoolean("distinct");
    }

    private boolean count() {
        return readBoolean("count");
    }

    /**
     * A missing key reads as false; otherwise Jackson's asBoolean decides, so a JSON true gives
     * true.
     */
    private boolean readBoolean(String fieldName) {
        JsonNode node = select.get(fieldName);
        try {
            if (node == null) {
                return false;
            }
            return node.asBoolean();
        } catch (IllegalArgumentException e) {
            throw new CqnSyntaxException("Unsupported syntax for Boolean value'" + node.toString() + "'" , e);
        }
    }

    private List<CqnSortSpecification> orderBy() {
        return orderBy((ArrayNode) select.withArray("orderBy"));
    }

    /**
     * Static so expand lists can reuse it with their own array. Each entry is a value with an
     * optional alias, plus an optional "sort" text passed unchanged to the sort builder.
     */
    private static List<CqnSortSpecification> orderBy(ArrayNode arrayNode) {
        List<CqnSortSpecification> orderBy = new ArrayList<>();
        for (JsonNode node : arrayNode) {
            CqnSelectListValue item = selectListValue(node);

            SortSpecBuilder sortSpec = new SortSpecBuilder(item);
            if (node.has("sort")) {
                sortSpec.order(node.get("sort").asText());
            }

            orderBy.add(sortSpec.build());
        }

        return orderBy;
    }

    private Stream<CqnSelectListItem> columns() {
        ArrayNode cols = (ArrayNode) select.withArray("columns");
        return StreamSupport.stream(cols.spliterator(), false).map(this::createSelectListItem);
    }

    /**
     * Check order matters: a ref with "inline" wins over "expand", a ref with neither falls
     * through to a plain value, and only a bare JSON string "*" becomes the star.
     */
    private CqnSelectListItem createSelectListItem(JsonNode node) {
        if (node.has("ref")) {
            if (node.has("inline")) {
                return createSelectList(SelectList.Type.INLINE, node);
            } else if (node.has("expand")) {
                return createSelectList(SelectList.Type.EXPAND, node);
            }
        }

        if (node.getNodeType() == JsonNodeType.STRING && "*".equals(node.asText())) {
            return CQL.star();
        }

        return selectListValue(node);
    }

    private SelectList createSelectList(SelectList.Type type, JsonNode node) {
        CqnStructuredTypeRef prefix = TokenParser.ref(node);

        SelectList selectList = SelectList.create(prefix, type);
        // The items array is looked up under the type's string form.
        ArrayNode itemsNode = (ArrayNode) node.get(type.toString());

        // A single "*" item selects all; any other content, including "*" mixed with names, is
        // parsed item by item, so nested expands and inlines recurse.
        if (itemsNode.size() == 1 && itemsNode.get(0).asText().equals("*")) {
            selectList.all();
        } else {
            for (JsonNode itemNode : itemsNode) {
                selectList.items(createSelectListItem(itemNode));
            }
        }

        // Only expands carry their own alias, limit and order; these keys are ignored on inline
        // lists.
        if (type == SelectList.Type.EXPAND) {
            if (node.has("as")) {
                ((ExpandBuilder) selectList).as(node.get("as").asText());
            }
            CqnLimit limit = limit(node.get("limit"));
            if (limit != null) {
                ((ExpandBuilder) selectList).limit(limit.top(), limit.skip());
            }
            if (node.has("orderBy")) {
                ((ExpandBuilder) selectList).orderBy(orderBy((ArrayNode) node.get("orderBy")));
            }
        }
        return selectList;
    }

    /**
     * Static because orderBy(ArrayNode) is static; an "as" key on the same object becomes the
     * alias, e.g. {"ref":["title"],"as":"t"}.
     */
    private static CqnSelectListValue selectListValue(JsonNode node) {
        CqnValue val = TokenParser.parseValue(node);
        SelectListValueBuilder builder = SelectListValueBuilder.select(val);

        JsonNode alias = node.get("as");
        if (alias != null) {
            builder.as(alias.asText());
        }

        return builder.build();
    }

    private List<String> excluding() {
        // Each entry's text is taken as an element name; an absent key yields an empty list, as
        // with groupBy.
        ArrayNode cols = (ArrayNode) select.withArray("excluding");
        List<String> columns = Lists.newArrayList();
        for (JsonNode node : cols) {
            columns.add(node.asText());
        }

        return columns;
    }

    private CqnPredicate where() {
        return ExpressionParser.parsePredicate(select.get("where"));
    }

    private CqnPredicate having() {
        return ExpressionParser.parsePredicate(select.get("having"));
    }

    /**
     * The search term is parsed as an ordinary predicate and its tokens are then re-read by
     * SearchParser; a null from parsePredicate is returned unchanged.
     */
    private CqnPredicate search() {
        JsonNode search = select.get("search");
        CqnPredicate predicate = ExpressionParser.parsePredicate(search);
        if (predicate != null) {
            return new SearchParser().parsePredicate(predicate.tokens());
        } else {
            return predicate;
        }
    }

    /**
     * No "forUpdate" key gives null, meaning no lock. Present without "wait", it gives a lock with
     * no timeout; {"wait":5} gives a lock with timeout 5.
     */
    private CqnLock rowLock() {
        JsonNode forUpdate = select.get("forUpdate");

        LockImpl lock = null;
        if (forUpdate != null) {
            lock = new LockImpl();
            if (forUpdate.has("wait")) {
                return lock.timeout(forUpdate.get("wait").asInt());
            }
        }
        return lock;
    }
}
