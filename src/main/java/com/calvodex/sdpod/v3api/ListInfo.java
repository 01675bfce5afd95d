package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * The list_info of a call's input: row_count and start_index of a list, and the operations and
 * show_only filters of a history.
 */
public class ListInfo {
	private final JSONObject listInfo;

	public ListInfo(JSONObject listInfo) {
		this.listInfo = listInfo == null ? new JSONObject() : listInfo;
	}

	public JSONObject getListInfo() {
		return listInfo;
	}

	public int getRowCount() {
		return listInfo.optInt("row_count", 100);
	}

	public int getStartIndex() {
		return listInfo.optInt("start_index", 1);
	}
}
