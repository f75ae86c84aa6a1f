package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.util.CdsTypeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class StructDataParser {

    private final CdsStructuredType rootType;

    private StructDataParser(CdsStructuredType type) {
        this.rootType = type;
    }

    /**
     * Factory method to create a parser with given structured type.
     *
     * @param type the structured type
     * @return the parser
     */
    public static StructDataParser create(CdsStructuredType type) {
        return new StructDataParser(type);
    }

    /**
     * Parses the given JSON array string based on the specified item type.
     *
     * @param itemType the array item type for simple and structured type only
     * @param jsonArray the JSON array
     * @return the arrayed items
     */
    public static List<?> parseArrayOf(CdsType itemType, String jsonArray) {
        // Dispatches to the typed overloads; arrayed, association and other item types are
        // rejected.
        if (itemType.isSimple()) {
            return parseArrayOf(itemType.as(CdsSimpleType.class), jsonArray);
        }
        if (itemType.isStructured()) {
            return parseArrayOf(itemType.as(CdsStructuredType.class), jsonArray);
        }
        throw new IllegalArgumentException("Cannot parser array of type " + itemType);
    }

    /**
     * Parses the given JSON string and converts scalar JSON values into native Java objects
     * according to the given {@link CdsSimpleType}.
     *
     * @param itemType the item type
     * @param jsonArray the JSON array
     * @return the parsed list of data objects
     */
    public static <T> List<T> parseArrayOf(CdsSimpleType itemType, String jsonArray) {
        if (jsonArray != null) {
            // The cast assumes the text is a JSON array; an object or scalar top-level value
            // throws ClassCastException.
            ArrayNode data = (ArrayNode) CqnParser.parseJson(jsonArray);
            return (List<T>) arrayToList(data, itemType);
        }

        // A null input string returns null, unlike a null node further down, which yields an empty
        // list.
        return null;
    }

    /**
     * Parses the given JSON string and converts scalar JSON values into native Java objects
     * according to the given {@link CdsStructuredType}.
     *
     * @param itemType the item type
     * @param jsonArray the JSON array
     * @return the parsed list of data objects
     */
    public static List<Map<String, Object>> parseArrayOf(CdsStructuredType itemType, String jsonArray) {
        if (jsonArray != null) {
            ArrayNode data = (ArrayNode) CqnParser.parseJson(jsonArray);
            return arrayToList(data, itemType);
        }

        return null;
    }

    /**
     * Parses the given JSON string according to the root structure type and converts scalar JSON
     * values into native Java objects.
     *
     * @param jsonArray the JSON array
     * @return the parsed list of data objects
     */
    public List<Map<String, Object>> parseArray(String jsonArray) {
        return parseArrayOf(rootType, jsonArray);
    }

    /**
     * Parses the given JSON string according to the root structure type and converts scalar JSON
     * values into native Java objects.
     *
     * @param jsonObject the JSON object
     * @return the parsed data object
     */
    public Map<String, Object> parseObject(String jsonObject) {
        // A JSON null document makes objectToMap return null rather than an empty map.
        return objectToMap(CqnParser.parseJson(jsonObject), rootType);
    }

    /** Converts the given json array into a List of Maps. */
    private static List<Map<String, Object>> arrayToList(JsonNode array, CdsStructuredType type) {
        if (array != null) {
            return StreamSupport.stream(array.spliterator(), false)
                    .map(o -> objectToMap(o, type))
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    /** Converts the given json array into a List of values */
    private static List<Object> arrayToList(JsonNode array, CdsSimpleType type) {
        List<Object> data = new ArrayList<>();
        if (array != null) {
            array.forEach(entry -> data.add(convertValue(entry, type)));
        }

        return data;
    }

    /** Converts the given json object into a HashMap */
    private static Map<String, Object> objectToMap(JsonNode object, CdsStructuredType type) {
        if (object == null) {
            return null;
        }

        // Every field of the object must be an element of the type; getElement decides how unknown
        // names behave.
        Map<String, Object> data = new HashMap<>(object.size());
        object.fields()
                .forEachRemaining(
                        entry -> {
                            String element = entry.getKey();
                            try {
                                Object value =
                                        convertValue(
                                                entry.getValue(), type.getElement(element).getType());
                                data.put(element, value);
                            } catch (CdsDataException e) {
                                throw new CdsDataException(
                                        "Cannot parse value for "
                                                + type.getQualifiedName()
                                                + ":"
                                                + element,
                                        e);
                            }
                        });
        return data;
    }

    private static Object convertValue(JsonNode val, CdsType type) {
        // A JSON null becomes a Java null for every type, before any type check.
        if (val.isNull()) {
            return null;
        }

        if (type.isSimple() && val.isValueNode()) {
            // Scalars are parsed from their text form, so 42 and "42" give the same result for a
            // numeric element.
            return CdsTypeUtils.parse(type.as(CdsSimpleType.class).getType(), val.asText());
        }

        if (type.isAssociation()) {
            CdsAssociationType assoc = type.as(CdsAssociationType.class);
            CdsEntity target = assoc.getTarget();
            // Target max "1" means to-one and yields a single map; any other value, such as "*",
            // yields a list of maps.
            if (assoc.getCardinality().getTargetMax().equals("1")) {
                return objectToMap(val, target);
            } else {
                return arrayToList(val, target);
            }
        }

        if (type.isStructured() && val.isObject()) {
            return objectToMap(val, type.as(CdsStructuredType.class));
        }

        if (type.isArrayed() && val.isArray()) {
            CdsType itemType = type.as(CdsArrayedType.class).getItemsType();
            if (itemType.isStructured()) {
                return arrayToList(val, itemType.as(CdsStructuredType.class));
            } else if (itemType.isSimple()) {
                return arrayToList(val, itemType.as(CdsSimpleType.class));
            }
        }

        // Reached when JSON shape and type disagree, e.g. an object for a simple element or a
        // scalar for an arrayed one.
        throw new UnsupportedOperationException("Cannot parse " + type + " value: " + val);
    }
}
