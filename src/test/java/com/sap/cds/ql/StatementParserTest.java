/*
 * Parses CQN JSON back into statements and predicates and checks the result prints what was
 * parsed. Round trips go from builder to text, through the parser, and back to text. Lenient input
 * is checked too: unquoted keys, lowercase function names and keywords, and param keys in either
 * order, all normalised when printed. Casts must survive parsing, and broken input must fail with
 * a CqnSyntaxException.
 */
package com.sap.cds.ql;

import static com.sap.cds.ql.StatementBuilderTest.assertJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import com.sap.cds.impl.parser.DeleteParser;
import com.sap.cds.impl.parser.ExpressionParser;
import com.sap.cds.impl.parser.XsertParser;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.impl.DeleteBuilder;
import com.sap.cds.ql.impl.XsertBuilder;

class StatementParserTest {

	/**
	 * The two strings must match exactly, so any change in key order or token form fails the round
	 * trip.
	 */
	static void assertRoundTrip(Object statement, Function<String, Object> parser) {
		String json = statement.toString();
		assertEquals(json, parser.apply(json).toString());
	}

	@Test
	void parsedSelectWritesTheJsonItWasBuiltFrom() {
		assertRoundTrip(StatementBuilderTest.fullSelect(), Select::cqn);
		// A subquery source with expand, limit, orderBy and lock checks that nested select clauses
		// survive parsing.
		assertRoundTrip(Select.from(Select.from("B").columns(b -> b.to("author").expand(List.of(CQL.get("name")))
				.limit(3, 1).orderBy("name"))).lock(), Select::cqn);
		// In an aliased expand, 'as' is written before 'expand'.
		String aliasedExpand = "{\"SELECT\":{\"from\":{\"ref\":[\"B\"]},\"columns\":[{\"ref\":[\"author\"],\"as\":\"a\",\"expand\":[\"*\"]}]}}";
		assertEquals(aliasedExpand, Select.cqn(aliasedExpand).toJson());
	}

	@Test
	void parsedUpdateInsertUpsertAndDeleteWriteTheJsonTheyWereBuiltFrom() {
		// Covers both forms of update: one data map plus a where, and several entries plus byId.
		assertRoundTrip(Update.entity("B").data("a", 1).data("b", "x").where(CQL.get("ID").in(1, 2)), Update::cqn);
		assertRoundTrip(Update.entity("B").entries(List.of(Map.of("a", 1), Map.of("a", 2))).byId(3), Update::cqn);
		assertRoundTrip(XsertBuilder.insert(CQL.to("B")).entry("a", 1).entry(Map.of("b", Map.of("c", 2))),
				XsertParser::parseInsert);
		assertRoundTrip(XsertBuilder.upsert(CQL.to("B")).entry("a", 1).entry("a", 2), XsertParser::parseUpsert);
		assertRoundTrip(DeleteBuilder.from(CQL.to("B").asRef()).where(CQL.get("a").eq(1).or(CQL.get("b").isNotNull())),
				DeleteParser::parse);
	}

	@Test
	void lenientSelectWithEveryKindOfToken() {
		// The expected output shows the normalisation: startswith becomes startsWith, endswith
		// becomes endsWith, exists becomes EXISTS, and ref comes before param. An EXISTS subquery
		// with no columns gets columns ['1'] added.
		assertJson("{'SELECT':{'from':{'join':'left','args':[{'ref':['A'],'as':'a'},{'ref':['B'],'as':'b'}],"
				+ "'on':[{'ref':['a','id']},'=',{'ref':['b','id']}]},"
				+ "'where':[{'ref':['a',{'id':'author','where':[{'ref':['name']},'=',{'ref':['p'],'param':true}]}]},'=',"
				+ "{'val':'2020-01-01','literal':'date'},'and',{'val':1,'cast':{'type':'cds.String'}},'in',{'list':[{'val':'1'}]},"
				+ "'and',{'xpr':[{'ref':['x']},'*',{'val':2}]},'<',{'val':3},"
				+ "'and',{'func':'startsWith','args':[{'ref':['t']},{'val':'x'},{'val':true}]},"
				+ "'and',{'func':'endsWith','args':[{'ref':['t']},{'val':'y'},{'val':true}]},"
				+ "'and','EXISTS',{'SELECT':{'from':{'ref':['C']},'columns':['1']}},'and',{'func':'f','args':[{'ref':['t']}]}]}}",
				Select.cqn("{SELECT:{from:{join:'left',args:[{ref:['A'],as:'a'},{ref:['B'],as:'b'}],on:[{ref:['a','id']},'=',{ref:['b','id']}]},"
						+ "where:[{ref:['a',{id:'author',where:[{ref:['name']},'=',{param:true,ref:['p']}]}]},'=',{val:'2020-01-01',literal:'date'},"
						+ "'and',{val:1,cast:{type:'cds.String'}},'in',{list:[{val:'1'}]},'and',{xpr:[{ref:['x']},'*',{val:2}]},'<',{val:3},"
						+ "'and',{func:'startswith',args:[{ref:['t']},{val:'x'},{val:true}]},"
						+ "'and',{func:'endswith',args:[{ref:['t']},{val:'y'},{val:true}]},"
						+ "'and','exists',{SELECT:{from:{ref:['C']}}},'and',{func:'f',args:[{ref:['t']}]}]}}"));
	}

	@Test
	void castsAreKeptAndLeaveTheSharedConstantsUntyped() {
		// Casts on an xpr, on a null value and on a true value are all kept after parsing.
		assertJson("{'SELECT':{'from':{'ref':['B']},'where':[{'xpr':[{'ref':['price']},'*',{'val':2}],'cast':{'type':'cds.Decimal'}},'>',"
				+ "{'val':30},'and',{'ref':['a']},'=',{'val':null,'cast':{'type':'cds.Date'}},'and',{'val':true,'cast':{'type':'cds.String'}}]}}",
				Select.cqn("{SELECT:{from:{ref:['B']},where:[{xpr:[{ref:['price']},'*',{val:2}],cast:{type:'cds.Decimal'}},'>',{val:30},"
						+ "'and',{ref:['a']},'=',{val:null,cast:{type:'cds.Date'}},'and',{val:true,cast:{type:'cds.String'}}]}}"));
		// After parsing cast null and true values, newly built predicates still print untyped null
		// and true, so the casts were not written into shared constant objects.
		assertJson("{'xpr':[{'ref':['b']},'is',{'val':null}]}", CQL.get("b").isNull());
		assertJson("{'val':true}", CQL.and(List.of()));
		// A typed plain column must keep its type through the round trip, as read through
		// items().get(0).
		Select<?> today = Select.from("B").columns(CQL.plain("current_date").type("cds.Date").as("today"));
		assertRoundTrip(today, Select::cqn);
		assertEquals(Optional.of("cds.Date"), Select.cqn(today.toJson()).items().get(0).asValue().value().type());
	}

	@Test
	void predicateWithConnectivesAndOperators() {
		// The leading 'not' binds only to a = 1. Since the and group sits between or operators, it
		// is printed inside '(' … ')'. The source's explicit parentheses stay as '(' … ')'. A '('
		// … ',' … ')' after 'in' becomes a list object, the bare word 'null' becomes {'val':null},
		// and 'exists' becomes an xpr starting with EXISTS.
		assertJson("{'xpr':['(','not','(',{'ref':['a']},'=',{'val':1},')','and','(',{'ref':['b']},'in',{'list':[{'val':1},{'val':2}]},"
				+ "'or',{'ref':['c']},'between',{'val':1},'and',{'val':5},')',')','or',{'ref':['d']},'is','not',{'val':null},"
				+ "'or',{'xpr':['EXISTS',{'ref':['e',{'id':'f','where':[{'ref':['g']},'<',{'val':2}]}]}]}]}",
				ExpressionParser.parsePredicate("['not',{ref:['a']},'=',{val:1},'and','(',{ref:['b']},'in','(',{val:1},',',{val:2},')',"
						+ "'or',{ref:['c']},'between',{val:1},'and',{val:5},')','or',{ref:['d']},'is','not','null',"
						+ "'or','exists',{ref:['e',{id:'f',where:[{ref:['g']},'<',{val:2}]}]}]"));
	}

	@Test
	void brokenInputFailsWithSyntaxError() {
		String json = "{SELECT:{from:{ref:['B']}";
		// The error message must include the rejected input text.
		assertTrue(assertThrows(CqnSyntaxException.class, () -> Select.cqn(json)).getMessage().contains(json));
		assertTrue(assertThrows(CqnSyntaxException.class, () -> ExpressionParser.parsePredicate("[{ref:['a']},'=']"))
				.getMessage().contains("[{ref:['a']},'=']"));
		// Rejected inputs: two values with no operator between them, a numeric value marked as a
		// string literal, a limit with an offset but no rows, a search holding a ref, and an
		// insert with an empty entries list.
		assertThrows(CqnSyntaxException.class, () -> ExpressionParser.parsePredicate("[{ref:['a']},'=',{val:1},{val:2}]"));
		assertThrows(CqnSyntaxException.class, () -> ExpressionParser.parseTokens("[{val:5,literal:'string'}]"));
		assertThrows(CqnSyntaxException.class, () -> Select.cqn("{SELECT:{from:{ref:['B']},limit:{offset:{val:1}}}}"));
		assertThrows(CqnSyntaxException.class, () -> Select.cqn("{SELECT:{from:{ref:['B']},search:{xpr:[{ref:['x']}]}}}"));
		assertThrows(CqnSyntaxException.class, () -> XsertParser.parseInsert("{INSERT:{into:{ref:['B']},entries:[]}}"));
	}
}
