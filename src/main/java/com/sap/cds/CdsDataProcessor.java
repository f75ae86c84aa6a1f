package com.sap.cds;

import com.sap.cds.impl.DataProcessor;
import com.sap.cds.ql.cqn.Path;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;

import java.util.Map;

/**
 * Walks nested data along its structured type, converting, generating and validating element
 * values on every level.
 */
public interface CdsDataProcessor {

	static CdsDataProcessor create() {
		return DataProcessor.create();
	}

	/**
	 * The filter decides per element whether the converter runs; the returned processor allows
	 * chained calls.
	 */
	CdsDataProcessor addConverter(Filter filter, Converter converter);

	CdsDataProcessor addGenerator(Filter filter, Generator generator);

	CdsDataProcessor addValidator(Filter filter, Validator validator);

	void process(Map<String, Object> entry, CdsStructuredType entryType);

	void process(Iterable<? extends Map<String, Object>> entries, CdsStructuredType entryType);

	/**
	 * Selects the elements a converter, generator or validator applies to.
	 */
	@FunctionalInterface
	interface Filter {

		/**
		 * Returning true applies the registered converter, generator or validator to this element.
		 */
		boolean test(Path path, CdsElement element, CdsType type);
	}

	@FunctionalInterface
	interface Converter {

		/**
		 * Returned by a converter to remove the value.
		 */
		Object REMOVE = new Object();

		Object convert(Path path, CdsElement element, Object value);
	}

	@FunctionalInterface
	interface Generator {

		/**
		 * @param isNull true if the value is present with null, false if it is missing
		 */
		Object generate(Path path, CdsElement element, boolean isNull);
	}

	@FunctionalInterface
	interface Validator {

		void validate(Path path, CdsElement element, Object value);
	}
}
