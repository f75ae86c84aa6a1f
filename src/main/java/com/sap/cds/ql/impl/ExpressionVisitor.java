/*
 * Copies CQN predicates, values, references, select list items and sort specifications by visiting
 * a token tree and rebuilding each node through a Modifier, which may return a changed node. Each
 * copy call creates a fresh visitor, lets the token accept it, and takes the single remaining
 * stack entry as the result. The visit methods for operators pop the copies of their operands,
 * which must already be on the stack, and push one rebuilt token. Match predicates, inlines,
 * expands and sort specifications instead copy their nested parts through separate nested
 * visitors. Those nested copies use COPY, except the sort item, which uses this visitor's
 * modifier.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.impl.builder.model.ExistsSubQuery;
import com.sap.cds.impl.builder.model.ExpandBuilder;
import com.sap.cds.impl.builder.model.StructuredTypeRefImpl;
import com.sap.cds.impl.builder.model.SubQuery;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.impl.parser.builder.SortSpecBuilder;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.impl.util.Stack;
import com.sap.cds.ql.BooleanFunction;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.RefSegment;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnExpression;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnInPredicate;
import com.sap.cds.ql.cqn.CqnInline;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnMatchPredicate;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnNullValue;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSearchPredicate;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnStar;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnSubQuery;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.Modifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Used to copy a {@link CqnPredicate}, {@link CqnValue} or {@link CqnSelectListItem}. If a
 * {@link Modifier} is given, the copied token is transformed.
 */
public final class ExpressionVisitor implements CqnVisitor {

	/**
	 * Overrides nothing, so every callback keeps Modifier's own behaviour; passing it produces a
	 * copy without changes.
	 */
	protected static final Modifier COPY = new Modifier() {
	};

	/**
	 * Copies a {@link CqnPredicate} without any changes.
	 */
	public static Predicate copy(CqnPredicate pred) {
		return copy(pred, COPY);
	}

	/**
	 * Copies an {@link Optional} {@link CqnPredicate} and applies modifications.
	 */
	public static Predicate copy(Optional<CqnPredicate> pred, Modifier modifier) {
		// An empty Optional becomes null, for which copyToken returns null.
		return (Predicate) copyToken(pred.orElse(null), modifier);
	}

	/**
	 * Copies a {@link CqnPredicate} and applies modifications.
	 */
	public static Predicate copy(CqnPredicate pred, Modifier modifier) {
		return (Predicate) copyToken(pred, modifier);
	}

	/**
	 * Copies a {@link CqnValue} and applies modifications.
	 */
	public static Value<?> copy(CqnValue val, Modifier modifier) {
		return (Value<?>) copyToken(val, modifier);
	}

	/**
	 * Copies a {@link CqnStructuredTypeRef} and applies modifications.
	 */
	public static StructuredTypeRef copy(CqnStructuredTypeRef ref, Modifier modifier) {
		return copyToken(ref, modifier);
	}

	/**
	 * Copies a {@link CqnSelectListItem} and applies modifications.
	 */
	public static <I extends CqnSelectListItem> I copy(I sli, Modifier modifier) {
		return copyToken(sli, modifier);
	}

	/**
	 * Copies a list of {@link CqnSelectListItem}s and applies modifications.
	 */
	public static <I extends CqnSelectListItem> List<I> copy(List<I> items, Modifier modifier) {
		// Each item is copied by its own visitor, and the new list keeps the input order.
		return items.stream().map(i -> copy(i, modifier)).collect(Collectors.toList());
	}

	/**
	 * Copies a {@link CqnSortSpecification} and applies modifications.
	 */
	public static CqnSortSpecification copy(CqnSortSpecification sort, Modifier modifier) {
		return copyToken(sort, modifier);
	}

	/**
	 * Copies a {@link CqnToken} and applies modifications.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends CqnToken, R extends T> R copyToken(T token, Modifier modifier) {
		// A null token yields null without creating a visitor.
		if (token == null) {
			return null;
		}
		// A new visitor per call gives every copy its own empty stack, so nested copies cannot
		// disturb an outer one.
		ExpressionVisitor v = new ExpressionVisitor(modifier);
		token.accept(v);
		// After the whole tree is visited, only the root's copy should remain on the stack; the
		// cast to R is unchecked.
		return (R) v.result();
	}

	/**
	 * Holds copies of subtokens that are already visited until their parent's visit method pops
	 * them.
	 */
	private final Stack<CqnToken> tokens = new Stack<>();
	private final Modifier modifier;

	private ExpressionVisitor(Modifier modifier) {
		this.modifier = modifier;
	}

	public <T extends CqnToken> T result() {
		return pop();
	}

	private void push(CqnToken token) {
		tokens.push(token);
	}

	@SuppressWarnings("unchecked")
	private <T extends CqnToken> T pop() {
		return (T) tokens.pop();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private <T extends CqnToken> List<T> pop(int n) {
		// The double cast through the raw List only adapts the generic type of the popped sublist.
		return (List<T>) (List) tokens.pop(n);
	}

	@Override
	public void visit(CqnStructuredTypeRef ref) {
		// Segments are copied together with their filters, the alias is set again, and only then
		// may modifier.ref replace the reference.
		StructuredTypeRef copy = StructuredTypeRefImpl.typeRef(copySegments(ref.segments()));
		ref.alias().ifPresent(copy::as);
		push(modifier.ref(copy));
	}

	@Override
	public void visit(CqnElementRef ref) {
		ElementRef<?> copy = CQL.get(copySegments(ref.segments()));
		ref.type().ifPresent(copy::type);
		push(modifier.ref(copy));
	}

	/**
	 * Filters are copied through copy(CqnPredicate), which uses COPY, so the caller's modifier is
	 * not applied inside segment filters; segment ids are kept unchanged.
	 */
	private static List<RefSegment> copySegments(List<? extends CqnReference.Segment> segments) {
		List<RefSegment> copies = new ArrayList<>();
		for (CqnReference.Segment seg : segments) {
			// copy filter if any
			CqnPredicate filter = seg.filter().map(ExpressionVisitor::copy).orElse(null);
			// create copy of the segment
			copies.add(RefSegmentImpl.refSegment(seg.id(), filter));
		}
		return copies;
	}

	@Override
	public void visit(CqnExpression expr) {
		// The expression's length tells how many operand tokens were pushed for it, and exactly
		// that many are popped.
		List<CqnToken> ts = pop(((Xpr) expr).length());
		ExpressionBuilder builder = ExpressionBuilder.create(ts);
		// NOTE: Predicate is Expression too
		if (expr instanceof CqnPredicate) {
			push(builder.predicate());
		} else {
			Value<?> v = builder.value();
			// The declared type is carried over only in the value branch.
			expr.type().ifPresent(v::type);
			push(v);
		}
	}

	@Override
	public void visit(CqnArithmeticExpression expr) {
		// The right operand was pushed last, so it is popped first; for a + b the stack holds [a,
		// b], pop yields b, then a.
		Value<Number> right = pop();
		Value<Number> left = pop();
		push(modifier.expression(left, expr.operator(), right, expr.type().orElse(null)));
	}

	@Override
	public void visit(CqnMatchPredicate match) {
		// Reference and predicate are copied by separate visitors with COPY, not taken from this
		// stack.
		StructuredTypeRef ref = copy(match.ref(), COPY);
		Predicate p = copy(match.predicate(), COPY);
		push(modifier.match(ref, p, match.quantifier()));
	}

	@Override
	public void visit(CqnInPredicate in) {
		// The left side was pushed before the values; for x IN (1, 2) the stack holds [x, 1, 2],
		// pop(2) takes the values and the next pop takes x.
		List<Value<?>> values = pop(in.values().size());
		Value<?> lhs = pop();
		push(modifier.in(lhs, values));
	}

	@Override
	public void visit(CqnFunc func) {
		List<Value<?>> args = pop(func.args().size());
		// Boolean functions are rebuilt without a result type; other functions keep theirs, or
		// null if absent.
		if (func instanceof BooleanFunction) {
			push(modifier.booleanFunction(func.func(), args));
		} else {
			push(modifier.function(func.func(), args, func.type().orElse(null)));
		}
	}

	@Override
	public void visit(CqnContainmentTest test) {
		// The substring was pushed after the searched value, so it comes off first.
		CqnValue substring = pop();
		CqnValue value = pop();
		push(modifier.containment(test.position(), value, substring, test.caseInsensitive()));
	}

	@Override
	public void visit(CqnSubQuery query) {
		// The outer reference is read from the source and reattached only when the modifier
		// returns an ExistsSubQuery; the query itself is copied with Select.copy rather than
		// through the modifier.
		Object outer = ((SubQuery) query).getOuter();

		Select<?> copy = Select.copy(query.query());
		Predicate exists = modifier.exists(copy);
		
		if (outer != null && exists instanceof ExistsSubQuery) {
			((ExistsSubQuery) exists).subquery().setOuter(outer);
		}
		
		push(exists);
	}

	@Override
	public void visit(CqnLiteral<?> literal) {
		push(modifier.literal(literal));
	}

	@Override
	public void visit(CqnListValue listValue) {
		// The values stream count is a long and is narrowed to an int for the pop.
		List<Value<?>> args = pop((int) listValue.values().count());
		push(modifier.list(args));
	}

	@Override
	public void visit(CqnComparisonPredicate comparison) {
		Value<?> rhs = pop();
		Value<?> lhs = pop();
		push(modifier.comparison(lhs, comparison.operator(), rhs));
	}

	@Override
	public void visit(CqnConnectivePredicate connective) {
		List<Predicate> predicates = pop(connective.predicates().size());
		push(modifier.connective(connective.operator(), predicates));
	}

	@Override
	public void visit(CqnNegation neg) {
		// A negation consumes exactly one operand from the stack.
		push(modifier.negation(pop()));
	}

	@Override
	public void visit(CqnNullValue nil) {
		// The null value is pushed as the same instance and is not passed to the modifier.
		push(nil);
	}

	@Override
	public void visit(CqnParameter param) {
		push(modifier.parameter(param.name(), param.type().orElse(null)));
	}

	@Override
	public void visit(CqnPlain plain) {
		push(modifier.plain(plain.plain(), plain.type().orElse(null)));
	}

	@Override
	public void visit(CqnSearchPredicate search) {
		// The search term is expected on the stack as a string literal, and only its value is
		// handed to the modifier.
		@SuppressWarnings("unchecked")
		CqnLiteral<String> searchTerm = pop();
		push(modifier.search(searchTerm.value()));
	}

	@Override
	public void visit(CqnSelectListValue sli) {
		Value<?> value = pop();
		push(modifier.selectListItem(value, sli.alias().orElse(null)));
	}

	@Override
	public void visit(CqnStar star) {
		push(modifier.selectAll());
	}

	@Override
	public void visit(CqnInline inline) {
		StructuredTypeRef ref = copy(inline.ref(), COPY);
		// Inline items are copied with COPY, each by its own visitor.
		List<CqnSelectListItem> items = inline.items().stream().map(i -> copy(i, COPY)).collect(Collectors.toList());
		push(modifier.inline(ref, items));
	}

	@Override
	public void visit(CqnExpand expand) {
		StructuredTypeRef ref = copy(expand.ref(), COPY);
		List<CqnSelectListItem> items = expand.items().stream().map(i -> copy(i, COPY)).collect(Collectors.toList());
		List<CqnSortSpecification> orderBy = expand.orderBy().stream().map(o -> copy(o, COPY))
				.collect(Collectors.toList());

		// A missing limit is passed as null.
		CqnSelectListItem copy = modifier.expand(ref, items, orderBy, expand.limit().orElse(null));
		// The lazy flag and alias are not passed through modifier.expand, so they are set on the
		// copy afterwards; this assumes both the source and the result are ExpandBuilder instances.
		if (((ExpandBuilder) expand).lazy()) {
			((ExpandBuilder) copy).lazy(true);
		}
		// The alias is applied to the copy after the lazy flag, and only when the source has one.
		expand.alias().ifPresent(a -> ((ExpandBuilder) copy).as(a));
		push(copy);
	}

	@Override
	public void visit(CqnSortSpecification sortSpec) {
		// The sort item is copied by a new visitor that uses this visitor's modifier, and the sort
		// order is carried over unchanged.
		CqnSelectListValue item = copy(sortSpec.item(), modifier);
		push(SortSpecBuilder.by(item).order(sortSpec.order()).build());
	}
}
