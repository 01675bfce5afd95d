package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityHandler;

/**
 * The tasks of a request. Their history holds their own changes and those of their worklogs and
 * the worklogs' additional cost items.
 */
public class RequestTaskHandler extends EntityHandler {
	public RequestTaskHandler(Entity entity) {
		super(entity);
	}

	protected void beforeAdd(APIRequest apiRequest, DataObject dataObject, Row row) throws Exception {
		row.set("CREATEDBYID", apiRequest.userId);
		row.set("CREATEDTIME", System.currentTimeMillis());
	}
}
