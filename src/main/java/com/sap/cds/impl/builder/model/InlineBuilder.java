package com.sap.cds.impl.builder.model;

import com.google.common.collect.Lists;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.FunctionCall;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnInline;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelectList;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.SelectListValueBuilder;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Inline select-list item; unfold() flattens it into plain items whose paths carry the inline ref
 * as a prefix.
 */
public class InlineBuilder extends SelectList implements CqnInline {

	private InlineBuilder(CqnStructuredTypeRef ref) {
		super(ref, Type.INLINE);
	}

	public static InlineBuilder inline(CqnStructuredTypeRef ref) {
		return new InlineBuilder(ref);
	}

	@Override
	public Stream<CqnSelectListItem> unfold(
			Function<List<? extends CqnReference.Segment>, Stream<String>> prefixToAllElements) {
		return new Unfolder(prefixToAllElements).unfolded();
	}

	@Override
	public void accept(CqnVisitor visitor) {
		CqnInline.super.accept(visitor);
	}

	private final class Unfolder {
		Function<List<? extends CqnReference.Segment>, Stream<String>> prefixToAllElements;
		List<CqnSelectListItem> unfoldedList = Lists.newArrayList();

		Unfolder(Function<List<? extends CqnReference.Segment>, Stream<String>> prefixToAllElements) {
			this.prefixToAllElements = prefixToAllElements;
		}

		/**
		 * Unfolds all items recursively and adds them to the {@link #unfoldedList}.
		 *
		 * @param items all items to be unfolded
		 * @param root all segments of the reference root this is considered to be
		 *          called from
		 */
		private void unfoldItems(List<CqnSelectListItem> items,
				List<? extends CqnReference.Segment> root) {
			// No items, or a single star, means every element under the root.
			if (items.isEmpty() || (items.size() == 1 && items.get(0).isStar())) {
				unfoldAll(root);
				return;
			}

			for (CqnSelectListItem item : items) {
				if (item.isStar()) {
					unfoldAll(root);
					continue;
				}

				if (item.isSelectList()) {
					CqnSelectList selectList = item.asSelectList();
					// locally adjust the copied root (locally deeper in expand/inline)
					List<CqnReference.Segment> refObjects = Lists.newArrayList(root);
					if (selectList.isInline()) {
						refObjects.addAll(selectList.asInline().ref().segments());
						unfoldItems(selectList.items(), refObjects);
					} else if (selectList.isExpand()) {
						// path expressions in expand don't need be expanded but an path prefix must be applied.
						refObjects.addAll(selectList.asExpand().ref().segments());
						// Nested expands are not unfolded further; only their ref is given the
						// accumulated prefix.
						unfoldedList.add(ExpandBuilder.expand(StructuredTypeRefImpl.typeRef(refObjects)).items(selectList.items()));
					}
					continue;
				}

				if (item.isValue()) {
					CqnSelectListValue slv = item.asValue();
					CqnValue value = slv.value();
					if (value.isRef()) {
						// Refs are rebuilt under the root prefix, and the original alias is kept
						// when present.
						ElementRef<?> elementRef = ElementRefImpl.element(root, value.asRef());
						item = sli(elementRef, slv.alias());
					}
					if (value.isFunction()) {
						FunctionCall<?> func = (FunctionCall<?>) value;
						// A new call whose element-ref arguments are prefixed; the original is
						// left unchanged, as are other arguments.
						item = SelectListValueBuilder.select(ScalarFunctionCall.create(func.func(), prefixRefs(func.args(), root))
								.type(func.type().orElse(null))).as(slv.alias().orElse(null)).build();
					}
				}
				unfoldedList.add(item);
			}
		}

		private CqnValue[] prefixRefs(List<CqnValue> args, List<? extends CqnReference.Segment> prefix) {
			return args.stream().map(a -> (a instanceof CqnElementRef) ? ElementRefImpl.element(prefix,(CqnElementRef) a) : a)
												 .toArray(CqnValue[]::new);
		}

		private CqnSelectListItem sli(CqnElementRef ref, Optional<String> alias) {
			if( alias.isPresent() ) {
				SelectListValueBuilder builder = SelectListValueBuilder.select(ref);
				builder.as(alias.get());
				return builder.build();
			}
			else{
				return ref;
			}
		}

		/**
		 * Adds all elements as {@link ElementRef}s to {@link #unfoldedList} by
		 * applying {@link #prefixToAllElements} on {@code prefix}.
		 *
		 * @param prefix the segments the element names are appended to
		 */
		private void unfoldAll(List<? extends CqnReference.Segment> prefix) {
			// The callback supplies element names for the prefix; each name becomes prefix plus
			// one segment.
			prefixToAllElements.apply(prefix).forEach(e -> {
				List<CqnReference.Segment> refObjects = Lists.newArrayList(prefix);
				refObjects.add(RefSegmentImpl.refSegment(e));
				unfoldedList.add(ElementRefImpl.element(refObjects));
			});
		}

		/**
		 * Each call adds to the same list, so repeated calls on one Unfolder would duplicate the
		 * items.
		 */
		private Stream<CqnSelectListItem> unfolded() {
			unfoldItems(items(), ref().segments());
			return unfoldedList.stream();
		}
	}

}
