package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * The input_data of a call: {"entity name": {fields}}, {"plural name": [records]} and list_info.
 */
public class InputData {
	private final JSONObject inputJSON;

	public InputData(JSONObject inputJSON) {
		this.inputJSON = inputJSON == null ? new JSONObject() : inputJSON;
	}

	public JSONObject getInputJSON() {
		return inputJSON;
	}

	public ListInfo getListInfo() {
		return new ListInfo(inputJSON.optJSONObject("list_info"));
	}
}
