package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.EntityHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity of the v3 API, configured in v3-entities.properties (name = JSON): its plural (the
 * path segment), table, id and name columns, handler class, allowed operations, fields, parents
 * (the entities it is reached under: a column of its table, or a link table keyed by its id),
 * mandatory fields and history tables.
 */
public class Entity {
	private static final Map<String, Entity> ENTITIES = new LinkedHashMap<String, Entity>();

	static {
		Properties config = new Properties();
		try (InputStream in = Entity.class.getResourceAsStream("/v3-entities.properties")) {
			config.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read v3-entities.properties", e);
		}
		for (String name : config.stringPropertyNames()) {
			ENTITIES.put(name, new Entity(name, new JSONObject(config.getProperty(name))));
		}
	}

	private final String name;
	private final JSONObject config;
	private final Map<String, Field> fields = new LinkedHashMap<String, Field>();

	private Entity(String name, JSONObject config) {
		this.name = name;
		this.config = config;
		JSONObject fieldConfig = config.optJSONObject("fields", new JSONObject());
		for (String field : fieldConfig.keySet()) {
			fields.put(field, new Field(this, field, fieldConfig.get(field)));
		}
	}

	public static Entity getByName(String name) {
		return name == null ? null : ENTITIES.get(name);
	}

	public static Entity getByPluralName(String pluralName) {
		for (Entity entity : ENTITIES.values()) {
			if (entity.getPluralName().equals(pluralName)) {
				return entity;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public String getPluralName() {
		return config.getString("plural");
	}

	public String getTableName() {
		return config.getString("table");
	}

	public String getIdColumn() {
		return config.getString("id");
	}

	/** The column holding the record's name, or null. */
	public String getNameColumn() {
		return config.optString("name", null);
	}

	/** Entities the application defines at run time; those configured here are not. */
	public boolean isDynamicEntity() {
		return config.optBoolean("dynamic");
	}

	public Collection<Field> getFields() {
		return fields.values();
	}

	public Field getField(String fieldName) {
		return fields.get(fieldName);
	}

	public List<String> getMandatoryFields() {
		List<String> names = new ArrayList<String>();
		for (Object field : config.optJSONArray("mandatory", new JSONArray())) {
			names.add(field.toString());
		}
		return names;
	}

	public boolean isOperationAllowed(EntityOperation operation) {
		JSONArray operations = config.optJSONArray("operations");
		return operations == null || operations.toList().contains(operation.name().toLowerCase());
	}

	/** {"column"} of the entity's table, or {"table", "column"} of a link table, or null. */
	public JSONObject getParentLink(Entity parent) {
		JSONObject parents = config.optJSONObject("parents");
		return parents == null || parent == null ? null : parents.optJSONObject(parent.getName());
	}

	public boolean hasParents() {
		return config.has("parents");
	}

	public List<Entity> getChildEntities() {
		List<Entity> children = new ArrayList<Entity>();
		for (Entity entity : ENTITIES.values()) {
			if (entity.getParentLink(this) != null) {
				children.add(entity);
			}
		}
		return children;
	}

	/** {"table", "diff", "column"} of the history tables, or null for an entity without history. */
	public JSONObject getHistoryConfig() {
		return config.optJSONObject("history");
	}

	public EntityHandler getHandler() throws ReflectiveOperationException {
		String type = config.optString("handler", EntityHandler.class.getName());
		return (EntityHandler) Class.forName(type).getConstructor(Entity.class).newInstance(this);
	}

	public String toString() {
		return name;
	}
}
