package com.sap.cds.reflect.impl.reader.issuecollector;

import org.slf4j.Logger;

/**
 * Reports issues found while reading a model without stopping the reading.
 */
public class IssueCollector {

	private final Logger logger;

	IssueCollector(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Reports a property that the reader does not know.
	 *
	 * @param path
	 *            the path to the definition or element that has the property
	 * @param format
	 *            the message, a {@link String#format(String, Object...)} format
	 * @param args
	 *            the arguments of the format
	 */
	public void unrecognized(String path, String format, Object... args) {
		// The guard keeps the message from being formatted when debug is off, so a bad format only
		// fails when debug logging is enabled.
		if (logger.isDebugEnabled()) {
			// Logged as "path: message".
			logger.debug("{}: {}", path, String.format(format, args));
		}
	}
}
