package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.util.Map;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.DataObject;

/**
 * Requests (work orders): access checks and history.
 */
public class WorkOrderUtil {
	private static WorkOrderUtil util;

	protected WorkOrderUtil() {
	}

	public static synchronized WorkOrderUtil getInstance() {
		if (util == null) {
			util = new WorkOrderUtil();
		}
		return util;
	}

	/** The table's rows that are not deleted, id to name. */
	private Map definitions(String table, String idColumn, String nameColumn) throws Exception {
		return ServiceDeskUtil.getInstance().getAsHashtable(DataAccessUtil.getInstance().get(table,
				new Criteria(Column.getColumn(table, "ISDELETED"), false, QueryConstants.EQUAL)), table, idColumn, nameColumn);
	}

	/** Every category, id to name. */
	public Map categoryDefinition() throws Exception {
		return definitions("CategoryDefinition", "CATEGORYID", "CATEGORYNAME");
	}

	/** Every subcategory, id to name. */
	public Map popupSubCategoryDefinition() throws Exception {
		return definitions("SubCategoryDefinition", "SUBCATEGORYID", "NAME");
	}

	/** Every item, id to name. */
	public Map popupItemDefinition() throws Exception {
		return definitions("ItemDefinition", "ITEMID", "NAME");
	}

	/**
	 * Whether the signed-in user may see and update the request: a requester his own requests, a
	 * technician the requests of his accounts, and those of no account with SDAdmin or
	 * ViewRequestsNotInAnySite.
	 */
	public boolean checkUserAccessPersmission(Long woId) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long userId = sdUtil.getUserId();
		Row workOrder = DataAccessUtil.getInstance().get("WorkOrder",
				new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL)).getRow("WorkOrder");
		if (workOrder == null || userId == null) {
			return false;
		}
		if (!sdUtil.isTechnicianCheck(userId)) {
			return userId.equals(workOrder.get("REQUESTERID"));
		}
		Long accountId = MSPDeskUtil.getInstance().getWOAccountId(woId);
		if (accountId == null) {
			return sdUtil.isUserContainsRole("SDAdmin") || sdUtil.isUserContainsRole("ViewRequestsNotInAnySite");
		}
		return AccountUtil.getInstance().isUserPermittedForAccount(accountId, userId);
	}

	/** Adds a history entry of the request by the user; the returned WorkOrderHistory row holds its HISTORYID. */
	public DataObject addWOHistory(Long userId, long woId, String operation) throws Exception {
		DataObject history = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("WorkOrderHistory");
		row.set("WORKORDERID", woId);
		row.set("OPERATION", operation);
		row.set("OPERATIONOWNERID", userId);
		row.set("OPERATIONTIME", System.currentTimeMillis());
		history.addRow(row);
		return ResourcesUtil.getInstance().add(history);
	}

	/** Adds the field's value to the history entry. */
	public void addWOHistoryDiff(Long historyId, String field, String value) throws Exception {
		DataObject diff = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("WorkOrderHistoryDiff");
		row.set("HISTORYID", historyId);
		row.set("COLUMNNAME", field);
		row.set("CURRENT_VALUE", value);
		diff.addRow(row);
		ResourcesUtil.getInstance().add(diff);
	}
}
