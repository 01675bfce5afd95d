package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.servicedesk.helpdesk.util.MSPProjectHistoryUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.calvodex.sdpod.v3api.SDPAPIException;

import org.json.JSONArray;

/**
 * The filters of the histories of projects and tasks. Each map names stored history operations:
 * "operations" by operation (add, edit, delete), "showonly" by module (the record itself or its
 * worklogs), "operationsandshowonly" by module and operation ("worklog_add").
 */
public class ProjectHistoryUtil {
	public ProjectHistoryUtil() {
	}

	/** The MSP edition's filters. */
	public static ProjectHistoryUtil getInstance() {
		return MSPProjectHistoryUtil.getInstance();
	}

	private static ArrayList<String> list(String... operations) {
		return new ArrayList<String>(Arrays.asList(operations));
	}

	/** A new, changeable map of the entity's filter; empty for an entity without filters. */
	public Map<String, ArrayList> getOperationsMap(String entityName, String map) {
		Map<String, ArrayList> operations = new LinkedHashMap<String, ArrayList>();
		Map<String, ArrayList> byOperation = new LinkedHashMap<String, ArrayList>();
		Map<String, ArrayList> byModule = new LinkedHashMap<String, ArrayList>();
		if ("request_task".equals(entityName)) {
			byOperation.put("add", list("CREATE", "worklog_add"));
			byOperation.put("edit", list("EDIT", "worklog_edit"));
			byOperation.put("delete", list("worklog_delete"));
			byModule.put("task", list("CREATE", "EDIT"));
			byModule.put("worklog", list("worklog_add", "worklog_edit", "worklog_delete"));
		} else if ("project".equals(entityName)) {
			byOperation.put("add", list("CREATE"));
			byOperation.put("edit", list("EDIT"));
			byModule.put("project", list("CREATE", "EDIT"));
		}
		if ("operations".equals(map)) {
			return byOperation;
		} else if ("showonly".equals(map)) {
			return byModule;
		}
		for (Map.Entry<String, ArrayList> module : byModule.entrySet()) {
			for (Map.Entry<String, ArrayList> operation : byOperation.entrySet()) {
				ArrayList both = new ArrayList(operation.getValue());
				both.retainAll(module.getValue());
				operations.put(module.getKey() + "_" + operation.getKey(), both);
			}
		}
		return operations;
	}

	/**
	 * The stored operations to show: those of each operation in each module when both filters are
	 * given, else those of the operations, else those of the modules.
	 */
	protected JSONArray getSearchCriteria(JSONArray operationsData, JSONArray showOnlyData, String entityName) {
		JSONArray searchCriteria = new JSONArray();
		if (!operationsData.isEmpty() && !showOnlyData.isEmpty()) {
			Map<String, ArrayList> operations = getOperationsMap(entityName, "operationsandshowonly");
			for (Object operation : operationsData) {
				for (Object module : showOnlyData) {
					searchCriteria.putAll(operations.getOrDefault(module + "_" + operation, new ArrayList()));
				}
			}
		} else {
			boolean byOperation = !operationsData.isEmpty();
			Map<String, ArrayList> operations = getOperationsMap(entityName, byOperation ? "operations" : "showonly");
			for (Object value : byOperation ? operationsData : showOnlyData) {
				searchCriteria.putAll(operations.getOrDefault(String.valueOf(value), new ArrayList()));
			}
		}
		return searchCriteria;
	}

	/**
	 * The stored operations that a history filtered by the operations and show_only values holds;
	 * refuses a value that the entity's filters do not have.
	 */
	public JSONArray getFilterOperations(String entityName, JSONArray operationsData, JSONArray showOnlyData) throws SDPAPIException {
		checkFilter(getOperationsMap(entityName, "operations"), operationsData, "operations");
		checkFilter(getOperationsMap(entityName, "showonly"), showOnlyData, "show_only");
		return getSearchCriteria(operationsData, showOnlyData, entityName);
	}

	private static void checkFilter(Map<String, ArrayList> allowed, JSONArray values, String name) throws SDPAPIException {
		for (Object value : values) {
			if (!allowed.containsKey(String.valueOf(value))) {
				throw new SDPAPIException("sdp.api.invalid.value", 4001, name);
			}
		}
	}
}
