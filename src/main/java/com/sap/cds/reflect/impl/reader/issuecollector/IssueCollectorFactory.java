package com.sap.cds.reflect.impl.reader.issuecollector;

import org.slf4j.LoggerFactory;

public class IssueCollectorFactory {

	private IssueCollectorFactory() {
	}

	/**
	 * Returns a collector that reports through the logger of the given class.
	 */
	public static IssueCollector getIssueCollector(Class<?> clazz) {
		// Each call creates a new collector; the logger is chosen by the class.
		return new IssueCollector(LoggerFactory.getLogger(clazz));
	}
}
