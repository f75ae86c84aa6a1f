package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.UpdateBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Parser for UPDATE CQN statement.
 */
public class UpdateParser {

	private final JsonNode update;

	private UpdateParser(JsonNode node) {
		// Keeps only the "UPDATE" subtree; if the document has no such key this is null and
		// parse() fails on first access.
		update = node.get("UPDATE");
	}

	/**
	 * Creates an instance of {@link UpdateParser} from the given CQN document.
	 *
	 * @param cqn document to parse
	 * @return the parser
	 */
	public static UpdateParser of(String cqn) {
		return new UpdateParser(CqnParser.getDocumentContext(cqn));
	}

	/**
	 * Convenience method to parse the given CQN and return a built {@link Update}
	 * instance.
	 */
	public static Update<StructuredType<?>> parse(String cqn) {
		return of(cqn).parse();
	}

	/**
	 * Parses and builds a {@link Update}.
	 *
	 * @return an update instance.
	 */
	public Update<StructuredType<?>> parse() {
		// Parsing order matters only for the builder: data and entries are applied before where,
		// and each is set only when its key is present.
		CqnStructuredTypeRef ref = TokenParser.ref(update.get("entity"));
		UpdateBuilder<StructuredType<?>> builder = UpdateBuilder.entity(ref);

		readData().ifPresent(builder::data);
		readEntries().ifPresent(builder::entries);

		return builder.where(where());
	}

	private CqnPredicate where() {
		return ExpressionParser.parsePredicate(update.get("where"));
	}

	private Optional<Map<String, Object>> readData() {
		if (update.has("data")) {
			return Optional.of(CqnParser.map(update.get("data")));
		}
		return Optional.empty();
	}

	private Optional<List<Map<String, Object>>> readEntries() {
		if (update.has("entries")) {
			// Jackson's withArray creates an empty array under "entries" if none exists; the has
			// check above keeps that path from being taken for absent keys.
			return Optional.of(CqnParser.list((ArrayNode) update.withArray("entries")));
		}
		return Optional.empty();
	}
}
