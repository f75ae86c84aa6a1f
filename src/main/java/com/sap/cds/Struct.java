package com.sap.cds;

import com.sap.cds.impl.ProxyCreator;

import java.util.Map;

/**
 * Typed access to data maps through accessor interfaces.
 */
public final class Struct {

	/**
	 * One factory is shared by all Struct instances.
	 */
	private static final ProxyFactory FACTORY = new ProxyCreator();

	private final Map<String, Object> data;

	private Struct(Map<String, Object> data) {
		this.data = data;
	}

	@SuppressWarnings("unchecked")
	public static Struct access(Map<String, ?> data) {
		// Unchecked cast: the map is used as it is, not copied, so proxies write Object values
		// into a map that may be declared with a narrower value type.
		return new Struct((Map<String, Object>) data);
	}

	/**
	 * @return a proxy of the given interface that reads and writes through to the data
	 */
	public <T> T as(Class<T> type) {
		return FACTORY.proxy(data, type);
	}

	public interface ProxyFactory {

		<T> T proxy(Map<String, Object> data, Class<T> proxyInterface);
	}
}
