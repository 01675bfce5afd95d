package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The history of a request (WorkOrderHistory and its WorkOrderHistoryDiff rows) as its entries are
 * shown: each entry's label, icon and changed fields, for the entries the user may see.
 */
public class RequestHistoryUtils {
	protected RequestHistoryUtils() {
	}

	/** The MSP edition's history. */
	public static RequestHistoryUtils getInstance() {
		return MSPRequestHistoryUtils.getInstance();
	}

	/** The request's history, oldest first. */
	public JSONArray getHistory(Long workOrderId, SDRequestWrapper request) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("WorkOrderHistory"));
		query.addJoin(new Join("WorkOrderHistory", "WorkOrderHistoryDiff", new String[] {"HISTORYID"}, new String[] {"HISTORYID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("WorkOrderHistory", "*"));
		query.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff", "*"));
		query.setCriteria(new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory", "OPERATIONTIME"), true));
		query.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory", "HISTORYID"), true));
		DataObject historyDO = DataAccessUtil.getInstance().get(query);
		Row woRow = DataAccessUtil.getInstance().get("WorkOrder",
				new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)).getRow("WorkOrder");
		JSONArray history = new JSONArray();
		for (Iterator rows = historyDO.getRows("WorkOrderHistory"); rows.hasNext();) {
			Row row = (Row) rows.next();
			if (!isTechnician(bnd, row)) {
				continue;
			}
			Iterator diffRows = historyDO.getRows("WorkOrderHistoryDiff",
					new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), row.get("HISTORYID"), QueryConstants.EQUAL));
			JSONObject entry = createHistoryObject(row, getHistoryDiff(diffRows, row, bnd, request, new HashSet(), null, woRow), bnd);
			if (entry != null) {
				history.put(entry);
			}
		}
		return history;
	}

	/** Whether the user may see the entry: technicians all, requesters those not about worklogs. */
	public boolean isTechnician(SDResourceBundle bnd, Row row) throws Exception {
		return ServiceDeskUtil.getInstance().isTechnician() || !String.valueOf(row.get("OPERATION")).toLowerCase().contains("worklog");
	}

	private static String message(SDResourceBundle bnd, String key, String defaultValue) {
		try {
			return bnd.getString(key);
		} catch (MissingResourceException e) {
			return defaultValue;
		}
	}

	/** The label of the entry's operation (sdp.request.history.<operation>), else the operation. */
	public String getOperationName(Row row) throws Exception {
		String operation = (String) row.get("OPERATION");
		return message(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()), "sdp.request.history." + operation.toLowerCase().replace(' ', '_'), operation);
	}

	/** The icon of the entry. */
	public String getClassName(Row row) throws Exception {
		return "cspr " + row.get("OPERATION").toString().toLowerCase().replace(' ', '-') + " icon-sm";
	}

	public JSONObject createHistoryObject(Row row, JSONArray diffArray, SDResourceBundle bnd) throws Exception {
		JSONObject historyObject = new JSONObject();
		historyObject.put("id", row.get("HISTORYID"));
		historyObject.put("operation", row.get("OPERATION"));
		historyObject.put("operation_name", getOperationName(row));
		historyObject.put("class_name", getClassName(row));
		Object ownerId = row.get("OPERATIONOWNERID");
		historyObject.put("by", ownerId == null ? JSONObject.NULL : DBUtilities.getInstance().getResultObject("AaaUser",
				new Criteria(Column.getColumn("AaaUser", "USER_ID"), ownerId, QueryConstants.EQUAL), "FIRST_NAME"));
		historyObject.put("time", row.get("OPERATIONTIME") == null ? JSONObject.NULL : row.get("OPERATIONTIME"));
		historyObject.putOpt("description", row.get("DESCRIPTION"));
		historyObject.put("diff", diffArray);
		return historyObject;
	}

	/**
	 * The diff entries of one history row, leaving out the columns the user may not see and the
	 * empty entries. The template fields, user-defined fields and request row are the hook's
	 * context for overriding classes.
	 */
	protected JSONArray getHistoryDiff(Iterator itr1, Row historyRow, SDResourceBundle bnd, SDRequestWrapper request, Set templateFieldSet, DataObject udfDO, Row woRow)
			throws Exception {
		JSONArray diffs = new JSONArray();
		while (itr1.hasNext()) {
			Row row = (Row) itr1.next();
			if (!checkMSPBillingFieldsViewPermission((String) historyRow.get("OPERATION"), (String) row.get("COLUMNNAME"))) {
				continue;
			}
			JSONObject diff = createDiffObject(bnd, row, historyRow);
			if (diff != null && !diff.isEmpty()) {
				diffs.put(diff);
			}
		}
		return diffs;
	}

	/** Whether the user may see the column in an entry of the operation. */
	public Boolean checkMSPBillingFieldsViewPermission(String operation, String columnName) throws Exception {
		return true;
	}

	/** The label of the column (sdp.request.history.field.<column>), else the column name. */
	public String getFieldName(SDResourceBundle bundle, String columnName, Long serviceTemplateId) throws Exception {
		return columnName == null ? null : message(bundle, "sdp.request.history.field." + columnName.toLowerCase(), columnName);
	}

	protected JSONObject createDiffObject(SDResourceBundle bnd, Row row, Row historyRow) throws Exception {
		JSONObject diff = new JSONObject();
		diff.put("field", getFieldName(bnd, (String) row.get("COLUMNNAME"), null));
		diff.put("filter_entity", message(bnd, "sdp.request.history.filter.request", "Request"));
		diff.put("prev_value", row.get("PREV_VALUE") == null ? JSONObject.NULL : row.get("PREV_VALUE"));
		diff.put("current_value", row.get("CURRENT_VALUE") == null ? JSONObject.NULL : row.get("CURRENT_VALUE"));
		return diff;
	}
}
