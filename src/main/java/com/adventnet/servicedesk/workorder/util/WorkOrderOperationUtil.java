package com.adventnet.servicedesk.workorder.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Operations on many requests, such as an import.
 */
public class WorkOrderOperationUtil {
	protected WorkOrderOperationUtil() {
	}

	/** The MSP edition's operations. */
	public static WorkOrderOperationUtil getInstance() {
		return MSPWorkOrderOperationUtil.getInstance();
	}

	/** Adds each imported request (all or none, in the caller's transaction); returns them as added. */
	public JSONArray importRequests(JSONArray requests) throws Exception {
		JSONArray added = new JSONArray();
		for (int i = 0; i < requests.length(); i++) {
			WorkOrder woBean = new WorkOrder(requests.getJSONObject(i));
			preHandleImportBean(woBean);
			APIRequest call = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.ADD, new JSONObject().put("request", woBean), null, null, null,
					false, false, false, null, false, null, true);
			added.put(call.result.getData());
		}
		return added;
	}

	/** An imported request gets a new id; a relationship given as text names its record ({"name"}). */
	protected void preHandleImportBean(WorkOrder woBean) throws Exception {
		woBean.remove("id");
		for (Field field : Entity.getByName("request").getFields()) {
			if (field.isRelationship() && woBean.opt(field.getName()) instanceof String) {
				woBean.put(field.getName(), new JSONObject().put("name", woBean.getString(field.getName())));
			}
		}
	}
}
