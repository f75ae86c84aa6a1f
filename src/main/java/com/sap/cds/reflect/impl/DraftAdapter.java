package com.sap.cds.reflect.impl;

import java.util.Set;

/**
 * Knows the elements that draft enablement adds to an entity.
 */
public class DraftAdapter {

	private static final Set<String> DRAFT_ELEMENTS = Set.of("IsActiveEntity", "HasActiveEntity", "HasDraftEntity",
			"DraftAdministrativeData", "DraftAdministrativeData_DraftUUID", "SiblingEntity");

	private DraftAdapter() {
	}

	public static boolean isDraftElement(String elementName) {
		// Exact, case-sensitive match: "isActiveEntity" is not a draft element.
		return DRAFT_ELEMENTS.contains(elementName);
	}
}
