package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field of an entity: the column that holds it (in the entity's table, or in a table keyed by
 * the entity's id), and the entity it refers to when it is a relationship ({"id", "name"}).
 */
public class Field {
	private final Entity entity;
	private final String name;
	private final String column;
	private final String table;
	private final String relatedEntityName;

	Field(Entity entity, String name, Object config) {
		this.entity = entity;
		this.name = name;
		JSONObject json = config instanceof JSONObject ? (JSONObject) config : new JSONObject().put("column", config);
		this.column = json.getString("column");
		this.table = json.optString("table", null);
		this.relatedEntityName = json.optString("entity", null);
	}

	public String getName() {
		return name;
	}

	public Entity getEntity() {
		return entity;
	}

	public String getColumn() {
		return column;
	}

	/** The table holding the column: the entity's own, or a side table keyed by the entity's id. */
	public String getTableName() {
		return table == null ? entity.getTableName() : table;
	}

	public boolean isInSideTable() {
		return table != null;
	}

	public boolean isRelationship() {
		return relatedEntityName != null;
	}

	public Entity getRelatedEntity() {
		return relatedEntityName == null ? null : Entity.getByName(relatedEntityName);
	}
}
