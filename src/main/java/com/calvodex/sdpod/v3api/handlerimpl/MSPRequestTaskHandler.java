/*
 * Adjusts the task history for the MSP edition by hooking several history steps of
 * RequestTaskHandler. When a child operation on worklog additional cost items is diffed, "id" is
 * dropped and any "InternalReference" value is kept out of the inherited diff and added back as
 * its own entry. Operation names for cost items pass through unchanged, and bill rule history
 * names become "billrulehistory_edit". transformHistoryJson matches on these names to set
 * localized display names. Empty or "consumeallowance" entries are dropped from the history, and
 * some diff rows are hidden by returning null.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSPRequestTaskHandler extends RequestTaskHandler {
	public MSPRequestTaskHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
		// Only cost-item children that come with a partial object are rewritten; every other case
		// goes straight to the superclass at the end.
		if ("worklog_additional_cost_items".equals(entityObj.getName()) && partialObj != null) {
			// Removing "id" before delegating means the superclass never diffs it.
			partialObj.remove("id");
			if (partialObj.has("InternalReference")) {
				// The value is saved and removed so the inherited diff runs without it, then
				// appended with an empty string as the other value; the list returned by the
				// superclass must therefore accept add.
				Object value = partialObj.get("InternalReference");
				partialObj.remove("InternalReference");
				List<FieldDiff> historyDiffValues = super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
				historyDiffValues.add(new FieldDiff("InternalReference", "", value));
				return historyDiffValues;
			}
		}
		return super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
	}
	
	@Override
	protected String transformOperationName(String operationName, DataObject historyDiffDO) {
		// This check runs first, so a name such as "worklog_additional_cost_items_add" keeps the
		// exact form that transformHistoryJson compares against.
		if (operationName.contains("worklog_additional_cost_items")) {
			return operationName;
		}
		// Any name containing "BillRuleHistory" collapses to the single value matched in
		// transformHistoryJson.
		if (operationName.contains("BillRuleHistory")) {
			return "billrulehistory_edit";
		}
		return super.transformOperationName(operationName, historyDiffDO);
	}
	
	@Override
	protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
		JSONArray history = super.getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
		// Keeps allowance consumption entries out of the task history.
		JSONArray updatedHistory = new JSONArray();
		JSONObject historyObject;
		// Elements must be JSON objects or getJSONObject throws; empty objects are dropped, and
		// entries with no "operation" key are kept.
		for (int count = 0;count < history.length();count++) {
			if (!history.getJSONObject(count).isEmpty()) {
				historyObject = history.getJSONObject(count);
				if (!historyObject.has("operation") || !historyObject.get("operation").equals("consumeallowance")) {
					updatedHistory.put(history.getJSONObject(count));
				}
			}
		}
		return updatedHistory;
	}
	
	@Override
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
		// The superclass edits historyJson in place and its return value is ignored; every entry
		// must then carry "operation" and "diff", or a JSONException is thrown, even for
		// operations that never use the diff.
		super.transformHistoryJson(historyJson, rowData);
		String operation = historyJson.getString("operation");
		JSONArray diff = historyJson.getJSONArray("diff");
		JSONObject curDiff, field;
		int diffLength = diff.length();
		if ("billrulehistory_edit".equals(operation)) {
			for(int index = 0; diffLength > index; index++) {
				curDiff = diff.getJSONObject(index);
				field = curDiff.getJSONObject("field");
				// Each diff entry needs a "field" object with a "name", or the lookup throws.
				if (field.get("name").equals("BillRuleHistory")) {
					field.put("display_name", SDPAPIUtil.getI18NString("sdp.msp.billreport.details"));
				}
			}
			historyJson.put("display_operation_name", SDPAPIUtil.getI18NString("msp.billrulesp.contract.details"));
		} else if ("worklog_additional_cost_items_add".equals(operation)) {
			historyJson.put("display_operation_name", SDPAPIUtil.getI18NString("sdp.msp.worklog.addCost.added"));
		} else if ("worklog_additional_cost_items_edit".equals(operation)) {
			historyJson.put("display_operation_name", SDPAPIUtil.getI18NString("sdp.msp.worklog.addCost.updated"));
		} else if ("worklog_additional_cost_items_delete".equals(operation)) {
			historyJson.put("display_operation_name", SDPAPIUtil.getI18NString("sdp.msp.worklog.addCost.deleted"));
		}
		return historyJson;
	}
	
	@Override
	protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
		Object transformedObj = super.transformHistoryDiffRow(rowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
		// A row is hidden when a worklog operation touches Total_charge or Tech_charge and the
		// user may not view total cost, or when the field is InternalReference under any
		// operation. For example, "worklog_edit" with "Tech_charge" is hidden for such a user,
		// while the same field under another operation is kept. The superclass transform still
		// runs first, even when its result is then discarded.
		if ((operationName.contains("worklog")) && (("Total_charge".equals(fieldOrColumnName) || "Tech_charge".equals(fieldOrColumnName)) && !MSPBillingUtil.getInstance().isAllowedToViewTotalCost())
				||
				("InternalReference".equals(fieldOrColumnName))) {
			return null;
		}
		return transformedObj;
	}
	
}
