package com.sap.cds.impl;

import java.util.AbstractList;
import java.util.List;
import java.util.Map;

/**
 * List view over a list of maps, handing out each item as a proxy of the given interface. Changes
 * write through to the backing list.
 */
public class ProxyList<T> extends AbstractList<T> {

	private final List<Map<String, Object>> list;
	private final Class<T> type;

	public ProxyList(List<Map<String, Object>> list, Class<T> type) {
		this.list = list;
		this.type = type;
	}

	/**
	 * The list holds maps, not proxies; each read wraps the map it finds.
	 */
	private T proxy(Map<String, Object> item) {
		return ProxyCreator.createProxy(item, type);
	}

	@Override
	public T get(int index) {
		return proxy(list.get(index));
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	@SuppressWarnings("unchecked")
	public T set(int index, T element) {
		// The element is cast to Map at run time, so anything that is not a Map fails with
		// ClassCastException. The replaced map is returned as a proxy.
		return proxy(list.set(index, (Map<String, Object>) element));
	}

	@Override
	@SuppressWarnings("unchecked")
	public void add(int index, T element) {
		// Same rule as set: the added element must itself be a Map.
		list.add(index, (Map<String, Object>) element);
	}

	@Override
	public T remove(int index) {
		return proxy(list.remove(index));
	}
}
