package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A request (work order) as the API takes it, e.g. one record of an import.
 */
public class WorkOrder extends EntityBeanObject {
	public WorkOrder(JSONObject source) {
		super(source);
	}
}
