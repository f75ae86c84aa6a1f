package com.sap.cds.impl.builder.model;

import com.sap.cds.JSONizable;
import com.sap.cds.ql.CdsName;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnPredicate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Function;

/**
 * Implements a typed structured type interface, e.g. {@code Books extends StructuredType<Books>},
 * on top of a {@link StructuredTypeImpl}: methods returning an {@link ElementRef} reference the
 * element, methods returning a structured type navigate the association (applying a filter
 * function if one is given), and the methods of {@link StructuredType} act on the proxy's path.
 * The element or association name is the method name unless the method is annotated with
 * {@link CdsName}.
 */
public class StructuredTypeProxy implements InvocationHandler {

	/**
	 * The wrapped type that element references and association navigation start from; filter and
	 * the other StructuredType methods are called on it too.
	 */
	private final StructuredTypeImpl type;

	private StructuredTypeProxy(StructuredTypeImpl type) {
		this.type = type;
	}

	/**
	 * A proxy for the entity named by the interface's {@link CdsName} annotation, or else by its
	 * simple name.
	 */
	public static <T extends StructuredType<T>> T create(Class<T> entity) {
		// The entity name follows the same rule as element names: the CdsName value if annotated,
		// else the simple name.
		return create(StructuredTypeImpl.structuredType(entityName(entity)), entity);
	}

	/**
	 * A proxy for the given interface on the path of the given structured type.
	 */
	public static <T> T create(StructuredType<?> ref, Class<T> type) {
		return proxy(StructuredTypeImpl.structuredType(ref.asRef()), type);
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(StructuredTypeImpl type, Class<T> iface) {
		// The typed interface must stay first in this array, because getType reads it back as
		// getInterfaces()[0].
		return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface, JSONizable.class },
				new StructuredTypeProxy(type));
	}

	private static String entityName(Class<?> entity) {
		CdsName cdsName = entity.getAnnotation(CdsName.class);
		return cdsName != null ? cdsName.value() : entity.getSimpleName();
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Class<?> returnType = method.getReturnType();
		// Any method that StructuredTypeImpl itself has goes to the wrapped type. Methods declared
		// only on the typed interface fall through to element and association handling below.
		if (method.getDeclaringClass().isAssignableFrom(StructuredTypeImpl.class)) {
			// methods of StructuredType, Source, JSONizable and Object
			if (method.getName().equals("getType")) {
				// lambdas of a statement see the elements relative to this type
				return proxy(StructuredTypeImpl.relative(), proxy.getClass().getInterfaces()[0]);
			}
			if (method.getName().equals("expand")) {
				// expanded on the proxy, so orderBy functions get the typed interface
				ExpandBuilder expand = ExpandBuilder.expand((StructuredType) proxy);
				// Proxy passes null args for a method without parameters, so that form expands
				// all; otherwise the first argument is the item list.
				return args == null ? expand.all() : expand.items((Iterable) args[0]);
			}
			Object result = call(type, method, args);
			// filter acts on the wrapped type, but the proxy is returned so that the caller keeps
			// the typed interface for further calls.
			if (method.getName().equals("filter")) {
				return proxy;
			}
			return result;
		}
		// Default methods of the typed interface run their own body with the proxy as this.
		if (method.isDefault()) {
			return InvocationHandler.invokeDefault(proxy, method, args);
		}
		CdsName cdsName = method.getAnnotation(CdsName.class);
		String name = cdsName != null ? cdsName.value() : method.getName();
		if (ElementRef.class.isAssignableFrom(returnType)) {
			return type.get(name);
		}
		// Any return type other than ElementRef is taken as a structured type. The association
		// target gets a new proxy of the method's return type, and this proxy's path stays as it
		// is.
		Object target = proxy(type.to(name), returnType);
		// A filter is applied only for exactly one argument that is a Function; any other
		// arguments are ignored.
		if (args != null && args.length == 1 && args[0] instanceof Function) {
			// the filter's elements are relative to the association target
			Object filterType = proxy(StructuredTypeImpl.relative(), returnType);
			((StructuredType<?>) target).filter(((Function<Object, CqnPredicate>) args[0]).apply(filterType));
		}
		return target;
	}

	private static Object call(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Rethrows the exception of the wrapped method itself, so callers never see the
			// reflection wrapper.
			throw e.getCause();
		}
	}
}
