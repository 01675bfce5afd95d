package com.calvodex.sdpod.v3api;

/**
 * The operations of the v3 API: GET of one record, GET_ALL of a list, ADD (POST), UPDATE (PUT),
 * DELETE. The history name is the suffix of a parent's history entry for a child's operation.
 */
public enum EntityOperation {
	GET("get"), GET_ALL("get"), ADD("add"), UPDATE("edit"), DELETE("delete");

	private final String historyName;

	EntityOperation(String historyName) {
		this.historyName = historyName;
	}

	public String getHistoryName() {
		return historyName;
	}

	/** The operation of an HTTP method; GET without a record id lists. */
	public static EntityOperation forMethod(String method, boolean hasId) {
		switch (method) {
			case "POST":
				return ADD;
			case "PUT":
				return UPDATE;
			case "DELETE":
				return DELETE;
			default:
				return hasId ? GET : GET_ALL;
		}
	}
}
