/*
 * Checks LocaleUtils against the bookshop model: names of localized entities, locale strings,
 * which entities count as localized, and when a query needs a collate clause.
 */
package com.sap.cds.impl.localized;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Locale;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;

class LocaleUtilsTest {

	@Test
	void localizedNamesAndCollation() throws IOException {
		CdsModel model = CdsModelReader.read(new String(getClass().getResourceAsStream("/model.json").readAllBytes()));
		CdsEntity books = model.getEntity("my.bookshop.Books");
		assertEquals("localized.my.bookshop.Books", LocaleUtils.localizedEntityName(books));
		// The locale's language, de for Locale.GERMANY, goes between the prefix and the entity
		// name; without a locale, the prefix is followed directly by the name.
		assertEquals("localized.de.my.bookshop.Books", LocaleUtils.localizedEntityName(books.getQualifiedName(), Locale.GERMANY));
		assertTrue(LocaleUtils.isLocalizedEntityName("localized.my.bookshop.Books"));
		assertFalse(LocaleUtils.isLocalizedEntityName("localizedBooks"));
		// The language, region and private-use part are joined with underscores.
		assertEquals("de_CH_a1", LocaleUtils.getLocaleString(Locale.forLanguageTag("de-CH-x-a1")));
		assertTrue(LocaleUtils.isLocalized(books));
		assertFalse(LocaleUtils.isLocalized(model.getEntity("my.bookshop.Authors")));

		Locale de = Locale.GERMAN;
		// Sorting by title needs a collate clause and sorting by stock does not. A where clause on
		// stock gives true, even inside a subquery source, and a null locale gives false.
		assertTrue(LocaleUtils.collateClauseIsNeeded(model, Select.from("my.bookshop.Books").orderBy(CQL.get("title").asc()), de));
		assertFalse(LocaleUtils.collateClauseIsNeeded(model, Select.from("my.bookshop.Books").orderBy(CQL.get("stock").asc()), de));
		assertTrue(LocaleUtils.collateClauseIsNeeded(model, Select.from("my.bookshop.Books").where(CQL.get("stock").gt(1)), de));
		assertTrue(LocaleUtils.collateClauseIsNeeded(model, Select.from(Select.from("my.bookshop.Books").where(CQL.get("stock").gt(1))), de));
		assertFalse(LocaleUtils.collateClauseIsNeeded(model, Select.from("my.bookshop.Books").orderBy(CQL.get("title").asc()), null));
	}
}
