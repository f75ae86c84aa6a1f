/*
 * Turns a CQN JSON string into an Insert or Upsert statement. Each public method parses the
 * document, keeps the node under its INSERT or UPSERT key, then builds the statement from that
 * node's "into" target reference and its "entries" rows, rejecting statements with no rows.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.impl.XsertBuilder;

import java.util.List;
import java.util.Map;

/**
 * Parser for INSERT and UPSERT CQN statements
 *
 */
public class XsertParser {

	private JsonNode xsert;

	private XsertParser(JsonNode node, String kind) {
		xsert = node.get(kind);
	}

	private XsertParser(String cqn, String kind) {
		xsert = CqnParser.getDocumentContext(cqn).get(kind);
	}

	public static Insert parseInsert(String cqn) {
		XsertParser parser = new XsertParser(cqn, "INSERT");
		return XsertBuilder.insert(parser.ref()).entries(parser.entries());
	}

	public static Upsert parseUpsert(String cqn) {
		XsertParser parser = new XsertParser(cqn, "UPSERT");
		return XsertBuilder.upsert(parser.ref()).entries(parser.entries());
	}

	private CqnStructuredTypeRef ref() {
		return TokenParser.ref(xsert.get("into"));
	}

	private List<Map<String, Object>> entries() {
		// Jackson's withArray adds an empty array when "entries" is absent, so a missing and an
		// empty list both reach the check below and fail the same way.
		List<Map<String, Object>> entries = CqnParser.list((ArrayNode) xsert.withArray("entries"));
		if (entries.isEmpty()) {
			throw new CqnSyntaxException("INSERT/UPSERT without or with empty entries is not supported");
		}
		return entries;
	}
}
