/*
 * Checks the CqnStatementUtils rewrites of CQN statements against the bookshop model, comparing
 * each result through its JSON form. The model and the Books and Authors entities are read once by
 * read and shared by all tests. BOOKS and AUTHORS hold the expected JSON up to the from clause,
 * and q turns single quotes into double quotes so the expected JSON can be written without
 * escapes. selectHidden and moveKeyValuesToWhere act on the statement they are given, and
 * extractTargetFilter also removes key values from the update data.
 */
package com.sap.cds.util;

import static com.sap.cds.util.CqnStatementUtils.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnValidationException;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;

class CqnStatementUtilsTest {

	static final String BOOKS = "{\"SELECT\":{\"from\":{\"ref\":[\"my.bookshop.Books\"]},";
	static final String AUTHORS = "{\"SELECT\":{\"from\":{\"ref\":[\"my.bookshop.Authors\"]},";
	static CdsModel model;
	static CdsEntity books;
	static CdsEntity authors;

	@BeforeAll
	static void read() throws IOException {
		model = CdsModelUtilsTest.model();
		books = model.getEntity("my.bookshop.Books");
		authors = model.getEntity("my.bookshop.Authors");
	}

	static String q(String json) {
		// Every apostrophe becomes a double quote, so expected strings can't hold an apostrophe
		// inside a value.
		return json.replace('\'', '"');
	}

	@Test
	void resolveStarFlattensStructsAndSkipsExcludedVirtualAndAssociations() {
		// The star expands to each element except the excluded name: the structure address is
		// flattened into one ref per field with a dotted alias, the virtual elements are skipped,
		// and the association books appears only through its explicit expand.
		CqnSelect select = Select.from("my.bookshop.Authors").columns(CQL.star(), CQL.to("books").expand()).excluding("name");
		assertEquals(AUTHORS + q("'columns':[{'ref':['ID'],'as':'ID'},{'ref':['address','street'],'as':'address.street'},"
				+ "{'ref':['address','city'],'as':'address.city'},{'ref':['books'],'expand':['*']}],'excluding':['name']}}"),
				resolveStar(select, authors).toJson());
		CqnSelect noStar = Select.from("my.bookshop.Authors").columns("ID");
		// Without a star column the very same instance comes back, so callers can't count on
		// getting a copy.
		assertSame(noStar, resolveStar(noStar, authors));
	}

	@Test
	void resolveExpandsReplacesStarAndInlinesToOneExpands() {
		// An expand on * becomes one expand per association of Books, here author and chapters.
		assertEquals(BOOKS + q("'columns':[{'ref':['ID']},{'ref':['author'],'expand':['*']},{'ref':['chapters'],'expand':['*']}]}}"),
				resolveExpands(Select.cqn(BOOKS + q("'columns':[{'ref':['ID']},{'ref':['*'],'expand':['*']}]}}")), books).toJson());
		// A to-one expand turns into an inline whose items get the path as an alias prefix: name
		// becomes author.name, the virtual rank becomes its default value 1, and ID inside the
		// expression is qualified as author.ID.
		CqnSelect toOne = Select.from("my.bookshop.Books").columns(
				CQL.to("author").expand(List.of(CQL.get("name"), CQL.get("rank"), CQL.get("ID").plus(1).as("n"))));
		assertEquals(BOOKS + q("'columns':[{'ref':['author'],'inline':[{'ref':['name'],'as':'author.name'},{'val':1,'as':'author.rank'},"
				+ "{'xpr':[{'ref':['author','ID']},'+',{'val':1}],'as':'author.n'}]}]}}"), resolveExpands(toOne, books).toJson());
		// a virtual element without default can't be inlined: the expand stays
		CqnSelect noDefault = Select.from("my.bookshop.Books").columns(CQL.to("author").expand(List.of(CQL.get("note"))));
		// The JSON is identical, so the whole statement is left unchanged, not only that column.
		assertEquals(noDefault.toJson(), resolveExpands(noDefault, books).toJson());
	}

	@Test
	void unfoldInlineSelectsAllElementsOfEmptyInline() {
		// An empty inline stands for all elements of the target, giving author.ID, author.name and
		// author.address, without virtual elements or the books association; a non-empty inline
		// keeps its own items and aliases.
		CqnSelect select = Select.from("my.bookshop.Books").columns(CQL.get("ID"), CQL.to("author").inline(List.of()),
				CQL.to("author").inline(List.of(CQL.get("name").as("n"))));
		assertEquals(BOOKS + q("'columns':[{'ref':['ID']},{'ref':['author','ID']},{'ref':['author','name']},{'ref':['author','address']},"
				+ "{'ref':['author','name'],'as':'n'}]}}"), unfoldInline(select, books).toJson());
	}

	@Test
	void virtualElementsAreReplacedByDefaultsOrRemoved() {
		// rank has a default and note has none: resolveVirtualElements turns rank into its default
		// aliased as rank, drops note from the columns, and leaves groupBy and orderBy alone,
		// while removeVirtualElements drops both from every clause.
		CqnSelect select = Select.from("my.bookshop.Authors").columns("ID", "rank", "note")
				.groupBy(CQL.get("note"), CQL.get("ID")).orderBy(CQL.get("rank").asc(), CQL.get("name").desc());
		assertEquals(AUTHORS + q("'columns':[{'ref':['ID']},{'val':1,'as':'rank'}],'groupBy':[{'ref':['note']},{'ref':['ID']}],"
				+ "'orderBy':[{'ref':['rank'],'sort':'asc'},{'ref':['name'],'sort':'desc'}]}}"), resolveVirtualElements(select, authors).toJson());
		assertEquals(AUTHORS + q("'columns':[{'ref':['ID']}],'groupBy':[{'ref':['ID']}],'orderBy':[{'ref':['name'],'sort':'desc'}]}}"),
				removeVirtualElements(select, authors).toJson());
	}

	@Test
	void keyPlaceholderNeedsSingleKey() {
		// $key stands for the entity's single key element, here ID.
		CqnSelect byKey = Select.cqn(AUTHORS + q("'where':[{'ref':['$key']},'=',{'val':5}]}}"));
		assertEquals(AUTHORS + q("'where':[{'ref':['ID']},'=',{'val':5}]}}"), resolveKeyPlaceholder(authors, byKey).toJson());
		// Chapters has the two keys book_ID and number, so $key is ambiguous and validation fails.
		assertThrows(CqnValidationException.class,
				() -> resolveKeyPlaceholder(model.getEntity("my.bookshop.Chapters"), byKey));
	}

	@Test
	void simplifyDropsNullChecksOfNotNullAndKeyElements() {
		// name is null and ID is null can't hold, since name is not null and ID is a key, so the
		// or group shrinks to the address.city check; the negation is kept, with parentheses.
		CqnSelect select = Select.from("my.bookshop.Authors").where(CQL.get("name").isNull().or(CQL.get("ID").isNull())
				.or(CQL.get("address.city").isNull()).and(CQL.not(CQL.get("ID").eq(1))));
		assertEquals(AUTHORS + q("'where':[{'ref':['address','city']},'is',{'val':null},'and','not','(',{'ref':['ID']},'=',{'val':1},')']}}"),
				simplify(authors, select).toJson());
		// Nested ands are flattened and an empty and is dropped, leaving a = 1 and b = 2 as one
		// flat expression.
		assertEquals(q("{'xpr':[{'ref':['a']},'=',{'val':1},'and',{'ref':['b']},'=',{'val':2}]}"),
				simplifyPredicate(CQL.and(CQL.get("a").eq(1), CQL.and(CQL.get("b").eq(2), CQL.and(List.of())))).toJson());
	}

	@Test
	void anonymizeReplacesLiteralsAlsoInSubqueries() {
		// Every literal becomes the value '?', also inside the EXISTS subquery.
		CqnSelect select = Select.from("my.bookshop.Books").where(CQL.get("title").eq("x")
				.and(CQL.exists(Select.from("my.bookshop.Authors").where(CQL.get("name").eq("y")))));
		assertEquals(BOOKS + q("'where':[{'ref':['title']},'=',{'val':'?'},'and','EXISTS',{'SELECT':{'from':{'ref':['my.bookshop.Authors']},"
				+ "'columns':['1'],'where':[{'ref':['name']},'=',{'val':'?'}]}}]}}"), anonymizeStatement(select).toJson());
	}

	@Test
	void selectHiddenAddsExcludedAliases() {
		CqnSelect select = Select.from("my.bookshop.Authors").columns("name");
		// Changes select in place: the hidden column is added under an @-prefixed alias, and that
		// same alias is put into excluding.
		selectHidden(List.of("ID"), select);
		assertEquals(AUTHORS + q("'columns':[{'ref':['name']},{'ref':['ID'],'as':'@ID'}],'excluding':['@ID']}}"), select.toJson());
	}

	@Test
	void rowTypeFollowsSelectList() {
		// Aliases shape the row type: t keeps the declared type my.bookshop.Title, the dotted
		// alias a.n becomes a structure a holding n, and expands become structured elements,
		// arrayed for the to-many chapters but not for the to-one author.
		CdsStructuredType row = rowType(model, Select.from("my.bookshop.Books").columns(CQL.get("title").as("t"),
				CQL.get("author.name").as("a.n"), CQL.to("chapters").expand(List.of(CQL.get("number"))),
				CQL.to("author").expand(List.of(CQL.get("name")))));
		assertEquals("t:my.bookshop.Title a:false chapters:true author:false",
				row.elements().map(e -> e.getName() + ":" + (e.getType().isSimple() ? e.getType().getQualifiedName()
						: e.getType().isArrayed())).collect(Collectors.joining(" ")));
		// The nested element keeps the full dotted alias as its cds.persistence.name annotation,
		// so the flat column name a.n stays available.
		CdsElement n = row.getElement("a").getType().as(CdsStructuredType.class).getElement("n");
		assertEquals("cds.String a.n", n.getType().getQualifiedName() + " " + n.findAnnotation("cds.persistence.name").get().getValue());
		// A select without columns gives the entity itself, the same instance.
		assertSame(books, rowType(model, Select.from("my.bookshop.Books")));
		// Excluding with or without a star drops name either way, and the virtual elements and the
		// books association are not in the row.
		for (CqnSelect s : List.of(Select.from("my.bookshop.Authors").excluding("name"),
				Select.from("my.bookshop.Authors").columns(CQL.star()).excluding("name"))) {
			assertEquals("ID address", rowType(model, s).elements().map(CdsElement::getName).collect(Collectors.joining(" ")));
		}
		// A dotted exclude removes only that field, leaving address with street alone.
		CdsStructuredType address = rowType(model, Select.from("my.bookshop.Authors").excluding("address.city"))
				.getElement("address").getType().as(CdsStructuredType.class);
		assertEquals("street", address.elements().map(CdsElement::getName).collect(Collectors.joining(" ")));
		// targetType follows the from path Authors, books, chapters, not the columns.
		assertEquals("my.bookshop.Chapters", targetType(model, Select.cqn(
				q("{'SELECT':{'from':{'ref':['my.bookshop.Authors','books','chapters']},'columns':[{'ref':['title']}]}}"))).getQualifiedName());
	}

	@Test
	void pathsExpandsAndMediaTypes() {
		// author.books is not to-one because books is to-many.
		assertTrue(isToOnePath(books, CQL.to("author").asRef().segments()));
		assertFalse(isToOnePath(books, CQL.to("author").to("books").asRef().segments()));
		// A path is one-to-many once it reaches a to-many association, even after a to-one step,
		// as in author.books.
		assertTrue(isOneToManyPath(authors, CQL.to("books").asRef().segments()));
		assertTrue(isOneToManyPath(books, CQL.to("author").to("books").asRef().segments()));
		assertFalse(isOneToManyPath(books, CQL.to("author").asRef().segments()));
		CqnSelect select = Select.from("my.bookshop.Authors").columns(CQL.get("name"), CQL.get("ID").plus(1).as("x"),
				CQL.to("books").expand(), CQL.to("address").inline(List.of()));
		assertTrue(containsExpand(select));
		assertFalse(containsExpand(Select.from("my.bookshop.Authors")));
		// Only plain element refs are yielded; the expression, the expand and the inline are left
		// out.
		assertEquals(List.of("name"), selectedRefs(select).map(r -> r.displayName()).collect(Collectors.toList()));
		// Only the to-many expand books is returned, because the inline on address is not an
		// expand.
		assertEquals(List.of("books"), toManyExpands(authors, select.items()).map(e -> e.ref().lastSegment()).collect(Collectors.toList()));
		// cover counts as media content and title does not.
		assertTrue(isMediaType(books, CQL.get("cover")));
		assertFalse(isMediaType(books, CQL.get("title")));
	}

	@Test
	void updateAndCountQueries() {
		CqnUpdate update = Update.entity("my.bookshop.Authors").data(new HashMap<>(Map.of("ID", 7, "name", "N")))
				.where(CQL.get("name").ne("x"));
		// The key value in the data becomes an ID = 7 condition and-ed to the existing where, and
		// is taken out of the data, as the next assertion shows.
		assertEquals(q("{'xpr':[{'ref':['name']},'<>',{'val':'x'},'and',{'ref':['ID']},'=',{'val':7}]}"),
				extractTargetFilter(authors, update, false).toJson());
		assertEquals(Map.of("name", "N"), update.data());
		update = Update.entity("my.bookshop.Authors").data(new HashMap<>(Map.of("ID", 7, "name", "N")));
		// With the flag set, the key condition compares ID to a parameter ref instead of the
		// literal 7, and countAllQuery carries that condition over.
		moveKeyValuesToWhere(authors, update, true);
		// Expected count column shared by the assertions below: COUNT(*) cast to Integer64 under
		// the alias count.
		String count = "'columns':[{'func':'COUNT','args':['*'],'cast':{'type':'cds.Integer64'},'as':'count'}]";
		assertEquals(AUTHORS + q(count + ",'where':[{'ref':['ID']},'=',{'ref':['ID'],'param':true}]}}"), countAllQuery(update).toJson());
		CqnSelect select = Select.from("my.bookshop.Books").columns("title").where(CQL.get("stock").gt(1))
				.orderBy(CQL.get("title").asc()).limit(3);
		// The select is wrapped as a subquery: its columns become the constant 1 as one, where is
		// kept, and orderBy and limit are left out, so the count covers all matching rows.
		assertEquals(q("{'SELECT':{'from':" + BOOKS + "'columns':[{'xpr':['1'],'as':'one'}],'where':[{'ref':['stock']},'>',{'val':1}]}},"
				+ count + "}}"), inlineCountQuery(select).toJson());
		// With distinct, the columns are kept, because the distinct rows depend on them.
		assertEquals(q("{'SELECT':{'from':" + BOOKS + "'distinct':true,'columns':[{'ref':['title']}]}}," + count + "}}"),
				inlineCountQuery(Select.from("my.bookshop.Books").columns("title").distinct()).toJson());
	}
}
