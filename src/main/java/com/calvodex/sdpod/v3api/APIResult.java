package com.calvodex.sdpod.v3api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The outcome of a call: the record (under the entity name) or the records (under the plural
 * name), and the status messages of the reply.
 */
public class APIResult {
	private final String key;
	private final Object data;
	private final JSONArray messages = new JSONArray();
	private boolean failed;

	public APIResult(String key, Object data) {
		this.key = key;
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public boolean isFailed() {
		return failed;
	}

	public void addMessage(int statusCode, String message, String field, Object id, boolean failure) {
		JSONObject entry = new JSONObject().put("status_code", statusCode).put("type", failure ? "failed" : "success").put("message", message);
		entry.putOpt("field", field).putOpt("id", id);
		messages.put(entry);
		failed |= failure;
	}

	/** Takes the other result's messages (e.g. of one record of a bulk operation) into this one. */
	public void addMessages(APIResult other) {
		messages.putAll(other.messages);
		failed |= other.failed;
	}

	/** The reply: the data (none for a delete) and "response_status". */
	public JSONObject getResultJSON(EntityOperation operation) {
		JSONObject json = new JSONObject();
		if (data != null && operation != EntityOperation.DELETE) {
			json.put(key, data);
		}
		JSONObject status = new JSONObject().put("status_code", failed ? 4000 : 2000).put("status", failed ? "failed" : "success");
		if (!messages.isEmpty()) {
			status.put("messages", messages);
		}
		return json.put("response_status", status);
	}
}
