/*
 * Extends the project history utility so request-task history can also select worklog
 * additional-cost-item and bill-rule entries. getOperationsMap patches the three maps the parent
 * builds for "request_task": operations, showonly and operationsandshowonly. getSearchCriteria
 * then uses the operationsandshowonly map to add the cost-item operations to the parent's
 * criteria. A single shared instance comes from getInstance through a lazily loaded holder class.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.calvodex.sdpod.v3api.utils.project.ProjectHistoryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class MSPProjectHistoryUtil extends ProjectHistoryUtil {

	private static final Logger LOGGER = Logger.getLogger(MSPProjectHistoryUtil.class.getName());

	/**
	 * The nested class is loaded only on the first getInstance call, so the instance is built
	 * lazily and without locking; if the constructor throws, the error is logged and instance
	 * stays null.
	 */
	private static class ObjectHolder {
		public static MSPProjectHistoryUtil instance = null;

		static {
			try {
				instance = new MSPProjectHistoryUtil();
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Unable to instantiate class for MSPProjectHistoryUtil:", ex);
			}
		}
	}

	public static MSPProjectHistoryUtil getInstance() {
		return ObjectHolder.instance;
	}

	@Override
	protected JSONArray getSearchCriteria(JSONArray operationsData, JSONArray showOnlyData, String entityName) {
		// The parent's criteria are kept, and cost-item entries are only appended to them.
		JSONArray newSearchCriteria = super.getSearchCriteria(operationsData, showOnlyData, entityName);
		Map<String, ArrayList> operationsMap = getOperationsMap(entityName, "operationsandshowonly");
		// For each selected operation, each "worklog" entry in the show-only list appends that
		// operation's cost-item list. For example, operations ["add"] with show-only ["worklog"]
		// adds the list stored under "worklog_additional_cost_items_add" by getOperationsMap.
		if ("request_task".equals(entityName) && operationsData.length() != 0 && showOnlyData.length() != 0) {
			for (Object value : operationsData) {
				for (Object module : showOnlyData) {
					if ("worklog".equals(module)) {
						newSearchCriteria.putAll(operationsMap.get("worklog_additional_cost_items_" + value));
					}
				}
			}
		}
		return newSearchCriteria;
	}

	@Override
	public Map<String, ArrayList> getOperationsMap(String entityName, String map) {
		// The map returned by the parent is changed in place and then returned.
		Map<String, ArrayList> operations = super.getOperationsMap(entityName, map);
		if ("request_task".equals(entityName)) {
			if (map.equals("operations")) {
				// computeIfPresent only extends operations that the parent already defined, so a
				// missing "add", "edit" or "delete" key stays missing.
				operations.computeIfPresent("add", (key, value) -> {
					value.add("worklog_additional_cost_items_add");
					return value;
				});
				operations.computeIfPresent("edit", (key, value) -> {
					value.add("worklog_additional_cost_items_edit");
					return value;
				});
				operations.computeIfPresent("delete", (key, value) -> {
					value.add("worklog_additional_cost_items_delete");
					return value;
				});
			}else if (map.equals("showonly")) {
				ArrayList worklogBasicOp = operations.get("worklog");
				worklogBasicOp.add("worklog_additional_cost_items_add");
				worklogBasicOp.add("worklog_additional_cost_items_edit");
				worklogBasicOp.add("worklog_additional_cost_items_delete");
				worklogBasicOp.add("BillRuleHistory");
				operations.put("worklog", worklogBasicOp);
			} else if (map.equals("operationsandshowonly")) {
				// Each new key maps to a one-element list holding its own name, which is the
				// lookup getSearchCriteria performs.
				operations.put("worklog_additional_cost_items_add", new ArrayList<>(Arrays.asList("worklog_additional_cost_items_add")));
				operations.put("worklog_additional_cost_items_edit", new ArrayList<>(Arrays.asList("worklog_additional_cost_items_edit")));
				operations.put("worklog_additional_cost_items_delete", new ArrayList<>(Arrays.asList("worklog_additional_cost_items_delete")));
				operations.put("BillRuleHistory", new ArrayList<>(Arrays.asList("BillRuleHistory")));
			}
		}
		return operations;
	}
}
