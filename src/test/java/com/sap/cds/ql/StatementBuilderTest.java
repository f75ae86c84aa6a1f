/*
 * Builds SELECT, UPDATE, INSERT, UPSERT and DELETE statements through the fluent builders and
 * compares their toString output with expected JSON written in single quotes. fullSelect is a
 * fixture that uses every select clause; StatementParserTest reuses it for round trips. The tests
 * also read sources from a CSN model, check that copies print the same JSON without sharing hints,
 * and check that a copy of a join source is rejected.
 */
package com.sap.cds.ql;

import static com.sap.cds.impl.DataProcessorTest.m;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.impl.DeleteBuilder;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.XsertBuilder;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.impl.CdsModelReader;

class StatementBuilderTest {

	@CdsName("my.bookshop.Books")
	public interface Books extends StructuredType<Books> {

		ElementRef<String> title();

		/**
		 * The filter lambda becomes a where on the author path segment, as the last assertion of
		 * selectFromEachKindOfSource shows.
		 */
		Authors author(Function<Authors, CqnPredicate> filter);
	}

	public interface Authors extends StructuredType<Authors> {
		ElementRef<String> name();
	}

	/** The expected JSON is written with single quotes. */
	static void assertJson(String expected, Object statement) {
		// toString is compared, not toJson, so this helper also works for objects given as Object.
		assertEquals(expected.replace('\'', '"'), statement.toString());
	}

	/**
	 * The printed key order differs from the call order: search is written after limit, and
	 * lock(3) is written last as forUpdate with wait 3. limit(10, 5) gives rows 10 and offset 5.
	 */
	static Select<StructuredType<?>> fullSelect() {
		return Select.from("B").distinct().inlineCount()
				.columns(b -> b.get("ID"), b -> b.get("title").as("t"), b -> CQL.func("count", b.get("ID")).as("n"), b -> CQL.constant(5).as("v"),
						b -> b.to("author").expand(List.of(CQL.get("name"), CQL.get("ID"))),
						b -> b.to("publisher").inline(List.of(CQL.get("name"))))
				.excluding("descr", "cover").where(b -> b.get("stock").gt(10).and(b.get("title").startsWith("A")))
				.search(s -> s.has("a").and(s.has("b").or(s.has("c").not())))
				.groupBy("title", "author.name").having(b -> CQL.func("count", b.get("ID")).gt(1))
				.orderBy(b -> b.get("title").asc(), b -> b.get("ID").desc()).limit(10, 5).lock(3);
	}

	@Test
	void selectWritesEveryClause() {
		assertJson("{'SELECT':{'from':{'ref':['B']},'distinct':true,'count':true,'columns':[{'ref':['ID']},"
				+ "{'ref':['title'],'as':'t'},{'func':'count','args':[{'ref':['ID']}],'as':'n'},{'val':5,'as':'v'},"
				+ "{'ref':['author'],'expand':[{'ref':['name']},{'ref':['ID']}]},{'ref':['publisher'],'inline':[{'ref':['name']}]}],"
				+ "'excluding':['descr','cover'],'where':[{'ref':['stock']},'>',{'val':10},'and',"
				+ "{'func':'startsWith','args':[{'ref':['title']},{'val':'A'}]}],'groupBy':[{'ref':['title']},{'ref':['author','name']}],"
				+ "'having':[{'func':'count','args':[{'ref':['ID']}]},'>',{'val':1}],"
				+ "'orderBy':[{'ref':['title'],'sort':'asc'},{'ref':['ID'],'sort':'desc'}],"
				+ "'limit':{'rows':{'val':10},'offset':{'val':5}},"
				+ "'search':{'xpr':[{'val':'a'},'and','(',{'val':'b'},'or','not','(',{'val':'c'},')',')']},'forUpdate':{'wait':3}}}",
				fullSelect());
	}

	@Test
	void selectFromEachKindOfSource() throws Exception {
		// Loads the model from the /model.json classpath resource. byId then prints the key as
		// $key, not as the entity's key element name.
		CdsEntity books = CdsModelReader.read(new String(getClass().getResourceAsStream("/model.json").readAllBytes()))
				.getEntity("my.bookshop.Books");
		assertJson("{'SELECT':{'from':{'ref':['my.bookshop.Books']},'where':[{'ref':['$key']},'=',{'val':5}]}}",
				Select.from(books).byId(5));
		// matching turns each map entry into an equality on the path source.
		assertJson("{'SELECT':{'from':{'ref':['my.bookshop.Books','author']},'where':[{'ref':['name']},'=',{'val':'x'}]}}",
				Select.from(books, b -> b.to("author")).matching(Map.of("name", "x")));
		Jsonizer.empty().put("wait", 1);
		// search("x y") stays one string value and is not split into words. lock() with no timeout
		// prints an empty forUpdate.
		assertJson("{'SELECT':{'from':{'ref':['B','author']},'search':{'xpr':[{'val':'x y'}]},'forUpdate':{}}}",
				Select.from("B", b -> b.to("author")).search("x y").lock());
		assertJson("{'SELECT':{'from':{'ref':['A'],'as':'a'}}}", Select.from(CQL.to("A").asRef().as("a")));
		assertJson("{'SELECT':{'from':{'SELECT':{'from':{'ref':['B']},'columns':[{'ref':['ID']}]}},'columns':[{'ref':['ID']}]}}",
				Select.from(Select.from("B").columns("ID")).columns("ID"));
		// expand() with no columns prints ['*'].
		assertJson("{'SELECT':{'from':{'ref':['my.bookshop.Books']},'columns':[{'ref':['title']},"
				+ "{'ref':['author'],'expand':['*']}]}}",
				Select.from(Books.class).columns(b -> b.title(), b -> b.to("author").expand()));
		assertJson("{'SELECT':{'from':{'ref':['my.bookshop.Books',{'id':'author','where':[{'ref':['name']},'=',{'val':'x'}]}]}}}",
				Select.from(Books.class, b -> b.author(a -> a.name().eq("x"))));
	}

	@Test
	void updateWritesDataEntriesAndWhere() {
		// data(name, value) adds to the data set before
		assertJson("{'UPDATE':{'entity':{'ref':['B']},'data':{'title':'T','stock':3},"
				+ "'where':[{'ref':['ID']},'=',{'val':1},'or',{'ref':['ID']},'in',{'list':[{'val':2},{'val':3}]}]}}",
				Update.entity("B").data(Map.of("title", "T")).data("stock", 3)
						.where(b -> b.get("ID").eq(1).or(b.get("ID").in(2, 3))));
		// entries replaces data: each map is one entry, and a null value is printed as null rather
		// than left out.
		assertJson("{'UPDATE':{'entity':{'ref':['my.bookshop.Books']},'entries':[{'ID':1,'title':null},{'ID':2}],'where':[{'ref':['$key']},'=',{'val':1}]}}",
				Update.entity(Books.class).entries(List.of(m("ID", 1, "title", null), Map.of("ID", 2))).byId(1));
	}

	@Test
	void insertAndUpsertWriteEntries() {
		// entry(map) and entry(key, value) each add one entry, in call order.
		assertJson("{'INSERT':{'into':{'ref':['B']},'entries':[{'ID':1,'title':null},{'ID':2}]}}",
				XsertBuilder.insert(CQL.to("B").asRef()).entry(m("ID", 1, "title", null)).entry("ID", 2));
		// upsert accepts the entity builder directly rather than a ref; a nested map is written as
		// a nested object.
		assertJson("{'UPSERT':{'into':{'ref':['B']},'entries':[{'ID':1},{'author':{'ID':3}}]}}",
				XsertBuilder.upsert(CQL.to("B")).entries(List.of(Map.of("ID", 1), Map.of("author", Map.of("ID", 3)))));
	}

	@Test
	void deleteWritesWhere() {
		assertJson("{'DELETE':{'from':{'ref':['B']},'where':[{'ref':['ID']},'>',{'val':1},'and',{'ref':['title']},'is',{'val':null}]}}",
				DeleteBuilder.from(CQL.to("B").asRef()).where(CQL.get("ID").gt(1).and(CQL.get("title").isNull())));
	}

	@Test
	void copiesWriteTheSameJsonAndDoNotShareHints() {
		Select<?> select = fullSelect().where(CQL.get("a").between(1, 3));
		assertEquals(select.toJson(), Select.copy(select).toJson());
		Update<?> update = Update.entity("B").data("a", 1).where(CQL.get("ID").eq(1));
		assertEquals(update.toJson(), Update.copy(update).toJson());

		// The copy must get its own hint map: a hint added to it must not show up in the original.
		SelectBuilder<?> original = SelectBuilder.from("B");
		original.hint("a", 1);
		SelectBuilder.copy(original).hint("b", 2);
		assertEquals(Map.of("a", 1), original.hints());
	}

	@Test
	void copyOfSelectFromJoinIsRejected() {
		// Select.cqn accepts relaxed JSON with unquoted keys and single-quoted strings.
		Select<?> join = Select.cqn("{SELECT:{from:{join:'inner',args:[{ref:['A']},{ref:['B']}]}}}");
		assertThrows(UnsupportedOperationException.class, () -> Select.copy(join));
	}
}
