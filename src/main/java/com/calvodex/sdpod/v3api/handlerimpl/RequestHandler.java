/*
 * Adapts request creation and adds two extra operations. Before a request is added, beforeAdd
 * stamps the caller and the current time as creator, fills in the requester when it is absent, and
 * puts a WorkOrderStates row with status id 1 into the same DataObject. That way the state row is
 * written together with the request. add first checks any given template against the request's
 * account, then defers to the inherited add. The history and import operations are routed through
 * invokeConvenienceOperation.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.RequestHistoryUtils;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import org.json.JSONArray;
import com.adventnet.mspdesk.util.RequestTemplateUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import org.json.JSONObject;

/**
 * Requests: a new one is open and created by the caller (its requester unless another is given);
 * GET .../requests/{id}/history is the request's history and POST .../requests/import adds the
 * requests of {"requests": [...]}.
 */
public class RequestHandler extends EntityHandler {
	public RequestHandler(Entity entity) {
		super(entity);
	}

	protected void beforeAdd(APIRequest apiRequest, DataObject dataObject, Row row) throws Exception {
		// The creator is always the caller, overwriting any value the input set; the requester is
		// only a default.
		row.set("CREATEDBYID", apiRequest.userId);
		row.set("CREATEDTIME", System.currentTimeMillis());
		if (row.get("REQUESTERID") == null) {
			row.set("REQUESTERID", apiRequest.userId);
		}
		Row states = new Row("WorkOrderStates");
		// The state row takes whatever WORKORDERID the new row holds at this point, linking the
		// two rows in the one DataObject.
		states.set("WORKORDERID", row.get("WORKORDERID"));
		states.set("STATUSID", 1L);
		dataObject.addRow(states);
	}

	protected APIResult invokeConvenienceOperation(APIRequest apiRequest) throws Exception {
		// history needs a GET with a request id. fetch runs first so the request must be reachable
		// by the path before its history is read.
		if ("history".equals(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.GET && apiRequest.entityId != null) {
			fetch(apiRequest.navigationInfo);
			return new APIResult("history", RequestHistoryUtils.getInstance().getHistory(apiRequest.entityId, new SDRequestWrapper(apiRequest.httpRequest)));
		}
		if ("import".equals(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.ADD && apiRequest.entityId == null) {
			// optJSONArray also returns null when the key holds something other than an array, so
			// that case gets the same 4012 error naming the plural key.
			JSONArray requests = apiRequest.inputData.getInputJSON().optJSONArray(entity.getPluralName());
			if (requests == null) {
				throw new SDPAPIException("sdp.api.input.missing", 4012, entity.getPluralName());
			}
			return new APIResult(entity.getPluralName(), WorkOrderOperationUtil.getInstance().importRequests(requests));
		}
		return super.invokeConvenienceOperation(apiRequest);
	}

	/** A template given (by id or name) must serve the request's account, or all accounts. */
	public EntityBeanObject add(APIRequest apiRequest, EntityBeanObject input) throws Exception {
		JSONObject template = input.optJSONObject("template");
		if (template != null) {
			JSONObject account = input.optJSONObject("account");
			EntityBeanObject bean = new EntityBeanObject(template);
			// The account id is null when the input has no account object. The same bean passed to
			// validation replaces the raw template, so super.add gets the object the check saw.
			RequestTemplateUtil.getInstance().validateAccountAndTemplate(account == null ? null : new EntityBeanObject(account).getId(), bean, entity);
			input.put("template", bean);
		}
		return super.add(apiRequest, input);
	}
}
