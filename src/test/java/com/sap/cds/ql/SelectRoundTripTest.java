package com.sap.cds.ql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.cqn.CqnSelect;

class SelectRoundTripTest {

	@Test
	void builtSelectWritesJsonThatParsesBackToTheSameSelect() {
		CqnSelect select = Select.from("bookshop.Books").columns("ID", "title")
				.where(b -> b.get("stock").gt(10)).orderBy("title").limit(5);
		String json = select.toJson();

		CqnSelect parsed = Select.cqn(json);

		assertEquals(json, parsed.toJson());
	}
}
