package com.sap.cds.reflect;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

public interface CdsAnnotatable {

	Stream<CdsAnnotation<?>> annotations();

	/**
	 * Returns the annotation with the given name, which has no leading "@".
	 */
	<T> Optional<CdsAnnotation<T>> findAnnotation(String name);

	default <T> T getAnnotationValue(String name, T defaultValue) {
		// Falls back to the default also when the annotation is present but its value is null.
		return this.<T>findAnnotation(name).map(CdsAnnotation::getValue).orElse(defaultValue);
	}

	/**
	 * Matches whatever carries the annotation with the given name, regardless of its value.
	 */
	static Predicate<CdsAnnotatable> byAnnotation(String name) {
		return a -> a.findAnnotation(name).isPresent();
	}

}
