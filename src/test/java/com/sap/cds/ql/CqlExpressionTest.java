/*
 * Checks that values and predicates built with the CQL factory print the expected CQN JSON, that
 * trivial or repeated predicates are folded into simpler ones, and that invalid values throw.
 * Expected strings are written with single quotes and turned into real JSON by q. The helper x
 * wraps a token list in an xpr object. The first test also parses the printed select back and
 * requires exactly the same JSON, so it covers both writing and reading.
 */
package com.sap.cds.ql;

import static com.sap.cds.ql.cqn.CqnMatchPredicate.Quantifier.ALL;
import static com.sap.cds.ql.cqn.CqnMatchPredicate.Quantifier.ANY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.sap.cds.JSONizable;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnContainmentTest.Position;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.reflect.CdsBaseType;

class CqlExpressionTest {

	/**
	 * Shared refs: a dotted name such as "author.name" becomes a ref with two segments, as
	 * REF_NAME shows.
	 */
	private static final ElementRef<Integer> A = CQL.get("a");
	private static final ElementRef<String> NAME = CQL.get("author.name");
	private static final String REF_A = "{\"ref\":[\"a\"]}";
	private static final String REF_NAME = "{\"ref\":[\"author\",\"name\"]}";

	/**
	 * Every single quote becomes a double quote, so an expected value cannot contain a literal
	 * apostrophe.
	 */
	private static String q(String json) {
		return json.replace('\'', '"');
	}

	/**
	 * Example: x("'a'") yields {'xpr':['a']}; quotes are converted later by q.
	 */
	private static String x(String tokens) {
		return "{'xpr':[" + tokens + "]}";
	}

	private static void assertCqn(String expected, JSONizable token) {
		assertEquals(q(expected), token.toJson());
	}

	@Test
	void valuesAndPredicatesWriteCqnThatTheParserReadsBack() {
		// Each predicate is checked against the expected entry with the same index, so both lists
		// must keep the same order.
		List<CqnPredicate> preds = List.of(A.between(1, 5), CQL.in(A, List.of(CQL.param("p").type("cds.Integer"), CQL.constant(3))),
				CQL.containment(Position.ANY, NAME, CQL.constant("x"), true), NAME.startsWith("A").or(NAME.endsWith("z")),
				CQL.not(A.plus(1).times(CQL.get("b")).le(CQL.<Number>func("f", CQL.get("c")).type(CdsBaseType.INTEGER))),
				A.isNotNull(), NAME.toUpper().ne(CQL.constant("X")),
				CQL.exists(Select.from("B").where(CQL.get("x").ge(2))),
				CQL.match(CQL.to("books").asRef(), CQL.get("x").gt(1), ANY),
				CQL.match(CQL.to("books").asRef(), CQL.get("x").gt(1), ALL));
		// Containment with Position.ANY prints as func contains, with the boolean as a third arg.
		// CQL.not wraps its operand in 'not','(' … ')'. EXISTS on a subquery adds columns ['1']. A
		// match with ANY becomes EXISTS on the filtered path; a match with ALL becomes NOT EXISTS
		// with the filter negated.
		String[] expected = { x(REF_A + ",'between',{'val':1},'and',{'val':5}"),
				x(REF_A + ",'in',{'list':[{'ref':['p'],'param':true,'cast':{'type':'cds.Integer'}},{'val':3}]}"),
				"{'func':'contains','args':[" + REF_NAME + ",{'val':'x'},{'val':true}]}",
				x("{'func':'startsWith','args':[" + REF_NAME + ",{'val':'A'}]},'or',{'func':'endsWith','args':["
						+ REF_NAME + ",{'val':'z'}]}"),
				x("'not','(',{'xpr':[{'xpr':[" + REF_A + ",'+',{'val':1}]},'*',{'ref':['b']}]},'<=',"
						+ "{'func':'f','args':[{'ref':['c']}],'cast':{'type':'cds.Integer'}},')'"),
				x(REF_A + ",'is','not',{'val':null}"), x("{'func':'toupper','args':[" + REF_NAME + "]},'<>',{'val':'X'}"),
				x("'EXISTS',{'SELECT':{'from':{'ref':['B']},'columns':['1'],'where':[{'ref':['x']},'>=',{'val':2}]}}"),
				x("'EXISTS',{'ref':[{'id':'books','where':[{'ref':['x']},'>',{'val':1}]}]}"),
				x("'NOT','EXISTS',{'ref':[{'id':'books','where':['not','(',{'ref':['x']},'>',{'val':1},')']}]}") };
		for (int i = 0; i < expected.length; i++) {
			assertCqn(expected[i], preds.get(i));
		}
		// All ten predicates are joined with CQL.and into one where clause, so the parse round
		// trip below covers every token kind above.
		CqnSelect select = Select.from("A").columns(CQL.get("a").type("cds.String").as("x"), A.min().as("mn"), A.average().as("av"),
				A.countDistinct().as("cd"), NAME.toLower().as("lo"), NAME.substring(1, 2).as("s"),
				CQL.expression(A, CqnArithmeticExpression.Operator.SUB, CQL.constant(2)).type("cds.Integer").as("d"),
				CQL.constant(1).type(Long.class).as("one"), CQL.star()).where(CQL.and(preds))
				.orderBy(A.desc());
		String json = select.toJson();
		assertEquals(json, Select.cqn(json).toJson());
		// Only the part before "where" is compared here. countDistinct gets a cds.Integer64 cast,
		// and type(Long.class) is printed as cds.Integer64.
		assertEquals(q("{'SELECT':{'from':{'ref':['A']},'columns':[{'ref':['a'],'cast':{'type':'cds.String'},'as':'x'},"
				+ "{'func':'min','args':[" + REF_A + "],'as':'mn'},{'func':'average','args':[" + REF_A + "],'as':'av'},"
				+ "{'func':'countdistinct','args':[" + REF_A + "],'cast':{'type':'cds.Integer64'},'as':'cd'},"
				+ "{'func':'tolower','args':[" + REF_NAME + "],'as':'lo'},"
				+ "{'func':'substring','args':[" + REF_NAME + ",{'val':1},{'val':2}],'as':'s'},"
				+ "{'xpr':[" + REF_A + ",'-',{'val':2}],'cast':{'type':'cds.Integer'},'as':'d'},{'val':1,'cast':{'type':'cds.Integer64'},'as':'one'},'*'],"),
				json.substring(0, json.indexOf("\"where\"")));
		// orderBy must be the last key of the SELECT object for lastIndexOf to find it.
		assertEquals(q(",'orderBy':[{'ref':['a'],'sort':'desc'}]}}"), json.substring(json.lastIndexOf(",\"orderBy\"")));
	}

	@Test
	void typesAndTrivialPredicatesAreFolded() {
		// Folding rules: an empty and gives true and an empty or gives false. A single-element or
		// and a double not return the same instance. An empty in list gives false. is on two equal
		// constants gives true, and on a null gives false. eq(null) stays '=' rather than becoming
		// 'is'.
		Predicate p = A.eq(1);
		assertCqn("{'val':true}", CQL.and(List.of()));
		assertCqn("{'val':false}", CQL.or(List.of()));
		assertSame(p, CQL.or(List.of(p)));
		assertSame(p, CQL.not(p).not());
		assertCqn("{'val':false}", CQL.in(A, List.of()));
		assertCqn("{'val':true}", CQL.constant("x").is("x"));
		assertCqn("{'val':false}", CQL.constant("x").is((String) null));
		assertCqn("{'xpr':[{'val':'x'},'is',{'val':'y'}]}", CQL.constant("x").is("y"));
		assertCqn("{'xpr':[" + REF_A + ",'=',{'val':null}]}", A.eq((Integer) null));
		assertCqn("{'xpr':[" + REF_A + ",'is',{'val':null}]}", A.isNull());
		// Chained and calls are flattened into one xpr instead of being nested.
		assertCqn("{'xpr':[" + REF_A + ",'=',{'val':1},'and',{'ref':['b']},'=',{'val':2},'and',{'ref':['c']},'=',{'val':3}]}",
				p.and(CQL.get("b").eq(2)).and(CQL.get("c").eq(3)));
		// A cds.Integer cast on an integer constant is dropped, while the cast on plain text below
		// is kept.
		assertCqn("{'val':1}", CQL.constant(1).type("cds.Integer"));
		assertCqn("{'xpr':['x'],'cast':{'type':'cds.String'}}", CQL.plain("x").type("cds.String"));
		Value<?> dec = CQL.param("p").type("cds.Decimal");
		// max keeps the argument's cds.Decimal type as its own cast; sum on the same value prints
		// no cast.
		assertCqn("{'func':'max','args':[{'ref':['p'],'param':true,'cast':{'type':'cds.Decimal'}}],"
				+ "'cast':{'type':'cds.Decimal'}}", dec.max());
		assertCqn("{'func':'sum','args':[{'ref':['p'],'param':true,'cast':{'type':'cds.Decimal'}}]}", dec.sum());
		assertCqn("{'ref':['a'],'sort':'asc'}", A.asc());
		assertCqn(x("'NOT','EXISTS',{'ref':[{'id':'books','where':['not','(',{'ref':['x']},'=',{'val':1},')']}]}"),
				CQL.match(CQL.to("books").asRef(), CQL.get("x").eq(1), ALL));
	}

	@Test
	void invalidValuesAreRejected() {
		// An in list may hold params and constants, as in the first test, but a list holding an
		// element ref throws.
		assertThrows(UnsupportedOperationException.class, () -> CQL.in(A, List.of(CQL.get("b"))));
		// A negative start or a negative length for substring is rejected before any JSON is
		// built.
		assertThrows(IllegalArgumentException.class, () -> NAME.substring(-1));
		assertThrows(IllegalArgumentException.class, () -> NAME.substring(0, -1));
		// An empty path and a constant of an unsupported Java type both fail with a syntax error.
		assertThrows(CqnSyntaxException.class, () -> CQL.get(List.of()));
		assertThrows(CqnSyntaxException.class, () -> CQL.constant(new Object()));
	}
}
