package com.sap.cds.impl.parser.token;

import com.sap.cds.JSONizable;

/**
 * Base for JSONizable types whose string form is their JSON.
 */
public abstract class AbstractJSONizable implements JSONizable {

	@Override
	public String toString() {
		// Subclasses only implement toJson, so the string form always equals the JSON.
		return toJson();
	}
}
