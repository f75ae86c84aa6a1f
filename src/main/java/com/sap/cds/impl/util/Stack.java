package com.sap.cds.impl.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Last-in first-out stack; {@link #pop(int)} takes several items at once.
 */
public class Stack<T> {

	private final List<T> items = new ArrayList<>();

	public void push(T item) {
		items.add(item);
	}

	public T pop() {
		// Popping an empty stack throws IndexOutOfBoundsException.
		return items.remove(items.size() - 1);
	}

	/**
	 * Removes the n top items and returns them in the order they were pushed.
	 */
	public List<T> pop(int n) {
		// For example, after pushing a, b and c, pop(2) gives [b, c] and leaves [a]. n = 0 gives
		// an empty list, and n above the size throws.
		List<T> top = items.subList(items.size() - n, items.size());
		List<T> popped = new ArrayList<>(top);
		// Clearing the sublist view removes these items from the stack.
		top.clear();
		return popped;
	}
}
