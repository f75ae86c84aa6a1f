/*
 * Kind reported by a definition. Arrayed types report TYPE.
 */
package com.sap.cds.reflect;

public enum CdsKind {
	ENTITY, TYPE, ASPECT
}
