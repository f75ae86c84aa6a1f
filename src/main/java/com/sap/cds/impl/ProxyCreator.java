/*
 * Implements typed accessor interfaces over data maps using java.lang.reflect.Proxy. For each
 * interface, a table from Method to Delegate is built once and cached. Each proxy wraps the map as
 * a Row, and its MapProxy handler either dispatches to a delegate or invokes the method on the Row
 * itself. Getters read the entry stored under the name from @CdsName, or the method name without
 * its get/set prefix. Setters write that entry and return the proxy. Nested maps and lists of maps
 * are returned wrapped as proxies as well.
 */
package com.sap.cds.impl;

import com.google.common.collect.ImmutableMap;
import com.sap.cds.CdsException;
import com.sap.cds.JSONizable;
import com.sap.cds.Row;
import com.sap.cds.Struct;
import com.sap.cds.impl.builder.model.StructuredTypeProxy;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CdsName;
import com.sap.cds.ql.StructuredType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

/**
 * Creates dynamic proxies based on Java interfaces.
 */
public class ProxyCreator implements Struct.ProxyFactory {

	/**
	 * Per-method cache of generic return types, shared by all threads.
	 */
	private static final ConcurrentMap<Method, Type> GENERIC_RETURN_TYPE = new ConcurrentHashMap<>();

	/**
	 * Per-interface delegate table. It is built once for each interface and shared by all its
	 * proxies.
	 */
	private static final ConcurrentMap<Class<?>, ImmutableMap<Method, Delegate>> CLASS_MAPPING = new ConcurrentHashMap<>();

	/**
	 * Reads the map first and computes only on a miss. Concurrent misses may each compute a value,
	 * but putIfAbsent keeps the first one stored, and every caller returns that one.
	 */
	private static <K, V> V createIfAbsentPreferGet(ConcurrentMap<K,V> map, K key, Function<? super K, ? extends V> provider) {
		V res = map.get(key);
		if (res == null) {
			V r = provider.apply(key);
			res = map.putIfAbsent(key, r);
			if (res == null) {
				res = r;
			}
		}
		return res;
	}

	private static final Method JSONIZABLE_TO_JSON;

	private static final Method EQUALS;

	private static Type getGenericReturnType(Method method) {
		return createIfAbsentPreferGet(GENERIC_RETURN_TYPE, method, m -> m.getGenericReturnType());
	}

	static {
		try {
			JSONIZABLE_TO_JSON = JSONizable.class.getDeclaredMethod("toJson");
			EQUALS = Object.class.getDeclaredMethod("equals", Object.class);
		} catch (NoSuchMethodException | SecurityException e) {
			throw new AssertionError("JSONizable::toJson must exist", e);
		}
	}

	@Override
	public <T> T proxy(Map<String, Object> data, Class<T> proxyInterface) {
		return createProxy(data, proxyInterface);
	}

	static <T> T createProxy(Map<String, Object> data, Class<T> proxyInterface) {
		return createProxy(data, proxyInterface, createIfAbsentPreferGet(CLASS_MAPPING, proxyInterface, ProxyCreator::createMapping));
	}

	static <T> T createProxy(Map<String, Object> data, Class<T> proxyInterface, Map<Method, Delegate> mapping) {
		// Data that is already a Row is reused; any other map is wrapped with RowImpl.row.
		Row row = (data instanceof Row) ? (Row) data : RowImpl.row(data);
		return (T) Proxy.newProxyInstance(
				MapProxy.class.getClassLoader(),
				new Class[] { proxyInterface },
				new MapProxy(row, mapping));
	}

	static ImmutableMap<Method, Delegate> createMapping(Class<?> type) {
		ImmutableMap.Builder<Method, Delegate> delegates = Arrays
				.stream(type.getMethods())
				// inherited accessors too, but not the methods of Map and the other Row supertypes
				.filter(m -> !m.getDeclaringClass().isAssignableFrom(Row.class))
				.collect(ImmutableMap::builder, (builder, method) -> {
					// Methods for which delegate returns null are left out of the table, so
					// MapProxy passes them on to the Row.
					Delegate delegate = delegate(method);
					if (delegate != null) {
						builder.put(method, delegate);
					}
				}, (b1, b2) -> {
					b1.putAll(b2.build());
				});
		// toJson and equals are added after the accessor scan. equals is added for every
		// interface, and toJson only for JSONizable ones.
		registerToJson(type, delegates);
		registerEquals(delegates);
		return delegates.build();
	}

	private static void registerToJson(Class<?> type, ImmutableMap.Builder<Method, Delegate> delegates) {
		if (JSONizable.class.isAssignableFrom(type)) {
			delegates.put(JSONIZABLE_TO_JSON, (data, args, proxy) -> Jsonizer.json(data));
		}
	}

	private static void registerEquals(ImmutableMap.Builder<Method, Delegate> delegates) {
		delegates.put(EQUALS, (data, args, proxy) -> {
			Object other = args[0];
			// The identity check comes first. Otherwise the result is the Row's equals with the
			// other object.
			if (proxy == other) {
				return true;
			}
			return data.equals(other);
		});
	}

	@FunctionalInterface
	interface Delegate {
		Object invoke(Row data, Object[] args, Object proxy);
	}

	/**
	 * The checks run in this order: a zero-argument `ref`, then getters, then setters. Example:
	 * `getTitle()` with no annotation reads the key "title".
	 */
	private static Delegate delegate(Method method) {
		CdsName nameAnnotation = method.getAnnotation(CdsName.class);
		String cdsName = nameAnnotation != null ? nameAnnotation.value() : propertyName(method);
		if ("ref".equals(method.getName()) && method.getParameterCount() == 0) {
			return (row, args, proxy) -> {
				@SuppressWarnings("unchecked")
				Class<StructuredType> type = (Class<StructuredType>) method.getReturnType();
				// The return type declared by the interface becomes the type of the StructuredType
				// proxy built over the row's ref.
				return StructuredTypeProxy.create(row.ref(), type);
			};
		} else if (isGetter(method)) {
			Class<?> type = method.getReturnType();
			// A return type that is a Map subtype gets a nested proxy. A return type of Map itself
			// gets the raw value.
			if (Map.class.isAssignableFrom(type) && Map.class != type) {
				return proxyMap(cdsName, type);
			} else if (Collection.class.isAssignableFrom(type)) {
				return proxyList(method, cdsName);
			}
			// Default getter implementation just extracts the value from the
			// underlying map.
			return (data, args, proxy) -> data.get(cdsName);
		} else if (isSetter(method)) {
			// Returning the proxy lets a setter declared with the interface as its return type be
			// chained. For void setters, the value is ignored.
			return (data, args, proxy) -> {
				data.put(cdsName, args[0]);
				return proxy;
			};
		}
		// this is no cds property and we do not want to implement 
		// it in Java, so just return a null delegate
		return null;
	}

	private static Delegate proxyMap(String cdsName, Class<?> type) {
		return (data, args, proxy) -> {
			Object value = data.get(cdsName);
			// A proxy that is already stored is returned as it is. Otherwise every call builds a
			// new proxy, and nothing is written back to the data.
			if (value != null && !(value instanceof Proxy)) {
				return createProxy((Map<String, Object>) value, type);
			} else {
				return value;
			}
		};
	}

	private static Delegate proxyList(Method method, String cdsName) {
		Type returnType = getGenericReturnType(method);
		// The check is made when the table is built, so a raw Collection return type fails at
		// mapping time. For `List<Map<String, Object>>`, the type argument is a ParameterizedType
		// and not a Class, so the raw list is returned.
		if (returnType instanceof ParameterizedType) {
			Type type = ((ParameterizedType) returnType).getActualTypeArguments()[0];
			if (type instanceof Class && Map.class.isAssignableFrom((Class<?>) type)) {
				return (data, args, proxy) -> {
					Object list = data.get(cdsName);
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> mapList = (List<Map<String, Object>>) list;
					// A missing list stays null rather than becoming an empty ProxyList.
					return list == null ? null : new ProxyList<>(mapList, (Class) type);
				};
			} else {
				return (data, args, proxy) -> data.get(cdsName);
			}
		} else {
			throw new CdsException("Return type of accessor interface method " + method.getName()
					+ " must be parameterized");
		}
	}

	private static String propertyName(Method method) {
		String key = method.getName();
		// Only the get and set prefixes are stripped, so `isActive` keeps its full name as the
		// key.
		if (key.startsWith("set") || key.startsWith("get")) {
			key = withoutAccessorPrefix(key);
		}
		return key;
	}

	private static String withoutAccessorPrefix(String s) {
		char[] c = s.toCharArray();
		// Example: "getFooBar" becomes "fooBar".
		c[3] = Character.toLowerCase(c[3]);
		return new String(c, 3, s.length() - 3);
	}

	private static boolean isGetter(Method method) {
		// Any zero-argument method that returns a value counts as a getter, so `title()` reads the
		// key "title".
		return method.getParameterCount() == 0 && !method.getReturnType().equals(void.class);
	}

	private static boolean isSetter(Method method) {
		// A setter takes one argument and returns either void or the interface that declares it.
		return method.getParameterCount() == 1 && (
				(method.getReturnType().equals(void.class)) ||
				(method.getReturnType().equals(method.getDeclaringClass())));
	}

	private static class MapProxy implements InvocationHandler {

		private final Row row;
		private final Map<Method, Delegate> delegates;

		protected MapProxy(Row row, Map<Method, Delegate> delegates) {
			this.row = row;
			this.delegates = delegates;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Delegates are looked up by the exact Method. Methods without a delegate are invoked
			// reflectively on the Row, and reflection failures are rethrown as CdsException.
			Delegate delegate = delegates.get(method);
			if (delegate != null) {
				return delegate.invoke(row, args, proxy);
			} else {
				try {
					return method.invoke(row, args);
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					throw new CdsException("Failed to invoke method " + method.getName(), e);
				}
			}
		}

	}

}
