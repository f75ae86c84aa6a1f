/*
 * Tests copying CQN statements and expressions with Modifier hooks and walking them with
 * CqnVisitor. select() builds one shared query with a function taking a parameter, arithmetic, a
 * star, seven predicates joined by and, an order and a limit. NONE overrides no hook, so a copy
 * made through it must print the same JSON as its source. The second test overrides every hook and
 * traces their effects in one expected string. Further tests check visit order, that unfolding an
 * inline leaves it unchanged, and that an absent where stays absent.
 */
package com.sap.cds.ql;

import static com.sap.cds.ql.cqn.CqnMatchPredicate.Quantifier.ALL;
import static com.sap.cds.ql.cqn.CqnMatchPredicate.Quantifier.ANY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnInPredicate;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.DeleteBuilder;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.ql.impl.XsertBuilder;

class CopyAndVisitTest {

	private static final ElementRef<Integer> A = CQL.get("a");
	private static final Modifier NONE = new Modifier() {
	};

	private static Select<?> select() {
		// limit(5, 10) takes 5 rows and skips 10; the modifier test later keeps the skip and sets
		// rows to 7.
		return Select.from("B")
				.columns(CQL.func("f", CQL.get("x"), CQL.param("p")).as("f"), A.plus(1).as("p"), CQL.star())
				.where(CQL.and(List.of(A.between(1, 5), A.in(1, 2), CQL.not(CQL.<String>get("s").contains("x")),
						CQL.match(CQL.to("books").asRef(), CQL.get("y").eq(1), ANY), A.ne(3),
						CQL.booleanFunc("bf", List.of(A)), CQL.exists(Select.from("C")))))
				.orderBy(A.desc()).limit(5, 10);
	}

	@Test
	void copyWithoutModifierEqualsOriginalAndIsIndependent() {
		// groupBy, having and distinct are added so that their copying is covered too.
		Select<?> select = select().groupBy(A).having(A.sum().gt(3)).distinct();
		String json = select.toJson();
		Select<?> copy = Select.copy(select);
		assertEquals(json, copy.toJson());
		assertEquals(json, CQL.copy(select, NONE).toJson());
		((FunctionCall<?>) copy.items().get(0).asValue().value()).args(CQL.get("z"));
		copy.where(A.eq(0)).columns("b");
		assertEquals(json, select.toJson());

		CqnStructuredTypeRef ref = CQL.to("B").asRef().as("b");
		// Covers update, insert, upsert and delete, plus selects parsed from CQN JSON that contain
		// a unary minus and an expand.
		for (CqnStatement statement : List.of(Update.entity("B").data(Map.of("a", 1)).where(A.between(1, 2)),
				XsertBuilder.insert(ref).entry("a", 1), XsertBuilder.upsert(ref).entry("a", 2),
				DeleteBuilder.from(ref).where(A.eq(CQL.param("p")).and(CQL.get("c").type("cds.String").isNull())),
				Select.cqn("{\"SELECT\":{\"from\":{\"ref\":[\"B\"],\"as\":\"b\"},\"where\":[{\"ref\":[\"a\"]},\"=\",\"-\",{\"val\":1}]}}"),
				Select.cqn("{\"SELECT\":{\"from\":{\"ref\":[\"B\"]},\"columns\":[{\"ref\":[\"author\"],\"as\":\"a\",\"expand\":[\"*\"]}]}}"))) {
			assertEquals(statement.toJson(), CQL.copy(statement, NONE).toJson());
		}
	}

	@Test
	void modifierHooksRewriteTheCopy() {
		Modifier modifier = new Modifier() {
			public Value<?> ref(ElementRef<?> ref) {
				// Prefixes element refs, so a becomes _a and x becomes _x.
				return CQL.get("_" + ref.lastSegment());
			}

			public CqnStructuredTypeRef ref(StructuredTypeRef ref) {
				return CQL.to("T").asRef();
			}

			public CqnValue literal(CqnLiteral<?> literal) {
				// Multiplies integer literals by 10, so the 1 of a + 1 becomes 10 and the 3 of a
				// <> 3 becomes 30.
				return literal.value() instanceof Integer ? CQL.constant((Integer) literal.value() * 10) : literal;
			}

			public Value<?> parameter(String name, String cdsType) {
				return CQL.param("q");
			}

			public Value<?> function(String name, List<Value<?>> args, String cdsType) {
				return CQL.func("g", args);
			}

			public Predicate booleanFunction(String name, List<Value<?>> args) {
				return CQL.booleanFunc("bg", args);
			}

			public Value<?> expression(Value<Number> lhs, CqnArithmeticExpression.Operator op, Value<Number> rhs,
					String cdsType) {
				// Swaps the operands and forces MUL, so a + 1 is copied as 10 * _a.
				return CQL.expression(rhs, CqnArithmeticExpression.Operator.MUL, lhs);
			}

			public Predicate comparison(Value<?> lhs, CqnComparisonPredicate.Operator op, Value<?> rhs) {
				return CQL.comparison(lhs, CqnComparisonPredicate.Operator.LT, rhs);
			}

			public Predicate in(Value<?> value, Collection<Value<?>> values) {
				// Keeps only the first value, so in (1, 2) becomes in (10).
				return CQL.in(value, List.of(values.iterator().next()));
			}

			public Predicate containment(CqnContainmentTest.Position position, CqnValue value, CqnValue term,
					boolean caseInsensitive) {
				return CQL.containment(CqnContainmentTest.Position.START, value, term, true);
			}

			public Predicate match(StructuredTypeRef ref, Predicate pred, CqnMatchPredicate.Quantifier quantifier) {
				return CQL.match(ref, pred, ALL);
			}

			public Predicate exists(Select<?> query) {
				return CQL.exists(query.where(CQL.get("c").eq(1)));
			}

			public Predicate negation(Predicate negated) {
				return negated;
			}

			public Predicate connective(CqnConnectivePredicate.Operator op, List<Predicate> args) {
				// Drops the first predicate, between 1 and 5, and joins the rest with or; the
				// where hook then adds and w = 0 around the whole group.
				return CQL.or(args.subList(1, args.size()));
			}

			public CqnSelectListItem selectListItem(Value<?> value, String alias) {
				return value.as(alias.toUpperCase());
			}

			public CqnSelectListItem selectAll() {
				return CQL.get("all");
			}

			public List<CqnSelectListItem> items(List<CqnSelectListItem> items) {
				// Drops the first column, the function f, so only P and all remain.
				return items.subList(1, items.size());
			}

			public Predicate where(Predicate where) {
				return where.and(CQL.get("w").eq(0));
			}

			public List<CqnSortSpecification> orderBy(List<CqnSortSpecification> orderBy) {
				return List.of(CQL.get("o").asc());
			}

			public CqnLimit limit(Limit limit) {
				return limit.limit(7, limit.skip());
			}

			public boolean distinct(boolean distinct) {
				return true;
			}
		};
		Select<?> select = select();
		String json = select.toJson();
		// Traced effects: from becomes T, <> becomes <, contains becomes a case-insensitive
		// startsWith, and not disappears because negation returns its operand. The match keeps
		// books and y = 1, and ALL prints as NOT EXISTS over the negated condition. The exists
		// query gets where c = 1, but the other hooks do not rewrite its values.
		assertEquals(("{'SELECT':{'from':{'ref':['T']},'distinct':true,'columns':[{'xpr':[{'val':10},'*',{'ref':['_a']}],"
				+ "'as':'P'},{'ref':['all']}],'where':['(',{'ref':['_a']},'in',{'list':[{'val':10}]},'or',{'func':'startsWith','args':"
				+ "[{'ref':['_s']},{'val':'x'},{'val':true}]},'or',{'xpr':['NOT','EXISTS',{'ref':[{'id':'books','where':"
				+ "['not','(',{'ref':['y']},'=',{'val':1},')']}]}]},'or',{'ref':['_a']},'<',{'val':30},'or',"
				+ "{'func':'bg','args':[{'ref':['_a']}]},'or','EXISTS',{'SELECT':{'from':{'ref':['C']},'columns':['1'],"
				+ "'where':[{'ref':['c']},'=',{'val':1}]}},')','and',{'ref':['w']},'=',{'val':0}],'orderBy':[{'ref':['o'],"
				+ "'sort':'asc'}],'limit':{'rows':{'val':7},'offset':{'val':10}}}}").replace('\'', '"'),
				CQL.copy(select, modifier).toJson());
		// Copying the function alone shows the function and parameter hooks: f(x, :p) becomes
		// g(_x, :q).
		assertEquals("{\"func\":\"g\",\"args\":[{\"ref\":[\"_x\"]},{\"ref\":[\"q\"],\"param\":true}]}",
				ExpressionVisitor.copy(select.items().get(0).asValue().value(), modifier).toJson());
		// Copying with hooks leaves the source statement unchanged.
		assertEquals(json, select.toJson());
	}

	@Test
	void visitorSeesOperandsBeforeTheirNode() {
		List<String> seen = new ArrayList<>();
		select().accept(new CqnVisitor() {
			public void visit(CqnSelect select) {
				seen.add("SELECT");
			}

			public void visit(CqnStructuredTypeRef ref) {
				seen.add("from " + ref.lastSegment());
			}

			public void visit(CqnElementRef ref) {
				seen.add(ref.lastSegment());
			}

			public void visit(CqnLiteral<?> literal) {
				seen.add(String.valueOf(literal.value()));
			}

			public void visit(CqnPlain plain) {
				seen.add("'" + plain.plain() + "'");
			}

			public void visit(CqnSelectListValue slv) {
				seen.add("as " + slv.displayName());
			}

			public void visit(CqnFunc func) {
				seen.add(func.func() + "()");
			}

			public void visit(CqnArithmeticExpression expr) {
				seen.add(expr.operator().symbol());
			}

			public void visit(CqnExpression expr) {
				seen.add("xpr");
			}

			public void visit(CqnInPredicate in) {
				seen.add("in");
			}

			public void visit(CqnContainmentTest test) {
				seen.add(test.position().toString());
			}

			public void visit(CqnNegation negation) {
				seen.add("not");
			}

			public void visit(CqnMatchPredicate match) {
				seen.add("match");
			}

			public void visit(CqnComparisonPredicate comparison) {
				seen.add(comparison.operator().symbol());
			}

			public void visit(CqnConnectivePredicate connective) {
				seen.add(connective.operator().toString());
			}

			public void visit(CqnSortSpecification sort) {
				seen.add("sort");
			}
		});
		// Operands come before their node, e.g. x before f() and a, 1 before +, and the select
		// itself comes last. between yields its plain tokens, and the containment reports position
		// ANY. The match's condition, the exists query, the parameter, the star and the sort's ref
		// add no entries.
		assertEquals("[from B, x, f(), as f, a, 1, +, as p, a, 'between', 1, 'and', 5, xpr, a, 1, 2, in, s, x, ANY,"
				+ " not, match, a, 3, <>, a, bf(), and, sort, SELECT]", seen.toString());
	}

	@Test
	void unfoldingAnInlineLeavesItUnchanged() {
		CqnSelectListItem inline = CQL.to("author")
				.inline(List.of(CQL.func("upper", CQL.get("name")).as("n"), CQL.get("id")));
		String json = inline.toJson();
		String unfolded = "[{\"func\":\"upper\",\"args\":[{\"ref\":[\"author\",\"name\"]}],\"as\":\"n\"},"
				+ " {\"ref\":[\"author\",\"id\"]}]";
		// Runs twice because unfolding must not alter the inline: the second unfold and the JSON
		// match the first, and unfolded refs are prefixed with the path author.
		for (int i = 0; i < 2; i++) {
			assertEquals(unfolded, inline.unfold(p -> Stream.empty()).collect(Collectors.toList()).toString());
			assertEquals(json, inline.toJson());
		}
	}

	@Test
	void absentPredicatesStayAbsent() {
		// Copying an absent predicate returns null rather than an empty Optional, and a copied
		// select without a where still has none.
		assertNull(ExpressionVisitor.copy(Optional.empty(), NONE));
		assertNull(Select.copy(Select.from("B")).where().orElse(null));
	}
}
