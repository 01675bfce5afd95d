package com.calvodex.sdpod.v3api.entity;

/**
 * Look-ups across the fields of entities.
 */
public class EntityFields {
	private EntityFields() {
	}

	/** The field of the entity that refers to the related entity, or null. */
	public static Field getRelationshipField(Entity entity, Entity related) {
		for (Field field : entity.getFields()) {
			if (related != null && related.equals(field.getRelatedEntity())) {
				return field;
			}
		}
		return null;
	}
}
