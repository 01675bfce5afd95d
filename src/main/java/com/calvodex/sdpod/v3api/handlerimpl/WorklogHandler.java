/*
 * Adjusts worklog creation. Before a worklog is added, beforeAdd passes the DataObject being built
 * and the new row's CHARGEID to MSPBillingUtil.addBillingStatus, so any rows it adds are stored
 * with the worklog.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityHandler;

/**
 * Worklogs: a new one is not billed yet.
 */
public class WorklogHandler extends EntityHandler {
	public WorklogHandler(Entity entity) {
		super(entity);
	}

	protected void beforeAdd(APIRequest apiRequest, DataObject dataObject, Row row) throws Exception {
		MSPBillingUtil.getInstance().addBillingStatus(dataObject, row.get("CHARGEID"));
	}
}
