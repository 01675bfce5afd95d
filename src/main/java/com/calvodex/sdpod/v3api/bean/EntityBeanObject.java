package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A record of an entity as the API reads and writes it: its fields by name, "id" its key.
 */
public class EntityBeanObject extends JSONObject {
	public EntityBeanObject() {
	}

	public EntityBeanObject(JSONObject source) {
		if (source != null) {
			for (String key : source.keySet()) {
				put(key, source.get(key));
			}
		}
	}

	/** The record's id, or null when it has none (e.g. one given by name). */
	public Long getId() {
		Object id = opt("id");
		return id == null || JSONObject.NULL.equals(id) ? null : Long.valueOf(id.toString());
	}

	public void setId(Long id) {
		put("id", id);
	}
}
