package com.sap.cds.ql.cqn;

import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Map;

/**
 * Holds segment information for a {@link CqnReference} after the model has been applied.
 * 
 */
public interface ResolvedSegment {

	/**
	 * Gets the related <tt>segment</tt>.
	 * 
	 * @return the segment
	 */
	CqnReference.Segment segment();

	/**
	 * Gets the type of the segment as entity.
	 * 
	 * @return the entity
	 */
	default CdsEntity entity() {
		// Casts the segment type to an entity; if the type is no entity, the cast behaviour is
		// that of as(), shown nowhere here.
		return type().as(CdsEntity.class);
	}

	/**
	 * Gets the structured type for the segment.
	 * 
	 * @return the type
	 */
	CdsStructuredType type();

	/**
	 * Gets the keys for the segment.
	 * 
	 * @return the keys
	 */
	Map<String, Object> keys();

	/**
	 * Gets the key values for the segment.
	 * 
	 * @return the key values
	 */
	Map<String, Object> keyValues();

	/**
	 * Gets the values for the segment.
	 *
	 * @return the values
	 */
	Map<String, Object> values();

}
